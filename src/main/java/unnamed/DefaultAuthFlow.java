package unnamed;

import android.content.Context;

public class DefaultAuthFlow extends AuthorizationManager {

    /**
     * Ignores the app, type, package and listener arguments and goes straight to the base class
     * flow.
     */
    @Override
    public void startAuthorization(Context context, Class<?> loginActivityClass, Class<?> mainActivityClass, String appId, String type, String packageName, net.openid.appauth.AuthorizationService.TokenResponseCallback appAuthListener) {
        startAuthorizationFlow(context, loginActivityClass, mainActivityClass);
    }
}
