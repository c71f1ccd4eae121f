package unnamed;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * A process-wide singleton that runs the authorization flow and reports its result once to its
 * current observers.
 */
public class AuthManager extends Observable implements net.openid.appauth.AuthorizationService.TokenResponseCallback {

    private AuthorizationManager authFlow;
    private String redirectUri;
    private Class<?> loginActivityClass;
    private Class<?> mainActivityClass;
    private AccountAuthenticator callback;
    private static AuthManager instance;

    private AuthManager() {

    }

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public void initialize(Context context, Class<?> loginActivityClass, Class<?> mainActivityClass, String redirectUri, AccountAuthenticator callback, boolean useDefaultFlow) {
        this.loginActivityClass = loginActivityClass;
        this.mainActivityClass = mainActivityClass;
        this.redirectUri = redirectUri;
        this.callback = callback;
        if (useDefaultFlow) {
            authFlow = new DefaultAuthFlow();
        } else {
            authFlow = new AuthorizationManager();
        }
        // Configuration reads the IDS parameters and client secret at this moment, so later
        // preference changes need another initialize call.
        authFlow = configureFlow(context, authFlow);
    }

    public void authorize(Context context, String appId, String deviceId) {
        // deviceId is passed in the packageName position, and type is null.
        startAuthorization(context, appId, null, deviceId, this);
    }

    public void startAuthorization(Context context, String appId, String type, String packageName, net.openid.appauth.AuthorizationService.TokenResponseCallback appAuthListener) {
        // Replaces the process-wide default HTTPS socket factory on every start. If TLS setup
        // fails, null is passed.
        HttpsURLConnection.setDefaultSSLSocketFactory(createTlsSocketFactory());
        authFlow.startAuthorization(context, loginActivityClass, mainActivityClass, appId, type, packageName, appAuthListener);
    }

    public void cancelAuthorization() {
        if (this.authFlow != null) {
            this.authFlow.dispose();
        }
    }

    public boolean hasEmptyParams(String baseUrl, String tenantId, String clientId) {
        return baseUrl == null || baseUrl.isEmpty() ||
                tenantId == null || tenantId.isEmpty() ||
                clientId == null || clientId.isEmpty();
    }

    /**
     * Token callback. Empty token strings are turned into null before they are saved.
     */
    @Override
    public void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse, net.openid.appauth.AuthorizationException error) {
        if (tokenResponse != null) {
            String idToken = tokenResponse.refreshToken != null && !tokenResponse.refreshToken.isEmpty() ?  tokenResponse.refreshToken : null;
            String accessToken = tokenResponse.accessToken != null && !tokenResponse.accessToken.isEmpty() ? tokenResponse.accessToken : null;
            this.callback.saveTokens(callback.getAppTitle(), idToken, accessToken);
            setChanged();
            notifyObservers();
            // Observers are removed after a single notification, so each listener receives only
            // one result and must register again for the next attempt.
            deleteObservers();
            clearChanged();
        } else if (error != null) {
            setChanged();
            notifyObservers(error);
            deleteObservers();
            clearChanged();
        }


    }

    private AuthorizationManager configureFlow(Context context, AuthorizationManager authFlow) {
        IdsParameters idsParameters = AppPreferences.getIdsParameters(context);
        ValueHolder clientSecretValueHolder = AppPreferences.getClientSecret(context);

        authFlow.configure(
                idsParameters.baseUrl,
                idsParameters.tenantId,
                idsParameters.scopeName,
                idsParameters.clientId,
                clientSecretValueHolder.value,
                redirectUri);
        return authFlow;
    }

    private SSLSocketFactory createTlsSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments use the platform default key managers, trust managers and random
            // source.
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
        return null;
    }

}
