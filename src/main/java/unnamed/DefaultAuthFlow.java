package unnamed;

import android.content.Context;

public class DefaultAuthFlow extends AuthorizationManager {

    /**
     * Ignores the code, code verifier, refresh token and listener arguments and goes straight to
     * the base class flow.
     */
    @Override
    public void startAuthorization(Context context, Class<?> loginActivityClass, Class<?> mainActivityClass, String authorizationCode, String codeVerifier, String refreshToken, net.openid.appauth.AuthorizationService.TokenResponseCallback appAuthListener) {
        startAuthorizationFlow(context, loginActivityClass, mainActivityClass);
    }
}
