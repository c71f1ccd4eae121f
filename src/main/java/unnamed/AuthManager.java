/*
 * Keeps one process-wide authorization coordinator that picks and configures a flow object, runs
 * token requests through it and reports the outcome to registered observers. initialize must run
 * before authorize or startAuthorization, because it creates the flow and stores the activity
 * classes and redirect scheme those calls pass on. Token results come back through
 * onTokenRequestCompleted, which saves tokens through the account authenticator and then notifies
 * and removes every observer, so an observer hears about one attempt only and must register again
 * for the next.
 */
package unnamed;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Observable;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class AuthManager extends Observable implements net.openid.appauth.AuthorizationService.TokenResponseCallback {

    private AuthorizationManager authFlow;
    private String redirectScheme;
    private Class<?> loginActivityClass;
    private Class<?> mainActivityClass;
    private AccountAuthenticator accountAuthenticator;
    private static AuthManager instance;

    private AuthManager() {

    }

    /**
     * The synchronized check keeps concurrent first calls from building two instances.
     */
    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public void initialize(Context context, Class<?> loginActivityClass, Class<?> mainActivityClass, String redirectScheme, AccountAuthenticator accountAuthenticator, boolean useDefaultFlow) {
        this.loginActivityClass = loginActivityClass;
        this.mainActivityClass = mainActivityClass;
        this.redirectScheme = redirectScheme;
        this.accountAuthenticator = accountAuthenticator;
        // The default flow ignores the code, verifier, refresh token and listener and only opens
        // the activity-based flow; the base flow receives every argument.
        if (useDefaultFlow) {
            authFlow = new DefaultAuthFlow();
        } else {
            authFlow = new AuthorizationManager();
        }
        // Settings are read from stored preferences here, so changed identity parameters or client
        // secret take effect only after initialize runs again.
        authFlow = configureFlow(context, authFlow);
    }

    public void authorize(Context context, String authorizationCode, String refreshToken) {
        // No code verifier is passed.
        startAuthorization(context, authorizationCode, null, refreshToken, this);
    }

    public void startAuthorization(Context context, String authorizationCode, String codeVerifier, String refreshToken, net.openid.appauth.AuthorizationService.TokenResponseCallback appAuthListener) {
        // Before every attempt this installs a new TLS socket factory as the default for all
        // HttpsURLConnection use in the process.
        HttpsURLConnection.setDefaultSSLSocketFactory(createTlsSocketFactory());
        authFlow.startAuthorization(context, loginActivityClass, mainActivityClass, authorizationCode, codeVerifier, refreshToken, appAuthListener);
    }

    public void cancelAuthorization() {
        // Does nothing if initialize has not run yet.
        if (this.authFlow != null) {
            this.authFlow.dispose();
        }
    }

    public boolean hasEmptyParams(String code, String clientSecret, String refreshToken) {
        return code == null || code.isEmpty() ||
                clientSecret == null || clientSecret.isEmpty() ||
                refreshToken == null || refreshToken.isEmpty();
    }

    @Override
    public void onTokenRequestCompleted(net.openid.appauth.TokenResponse tokenResponse, net.openid.appauth.AuthorizationException error) {
        if (tokenResponse != null) {
            // Empty token strings are stored as null, the same as missing ones.
            String refreshToken = tokenResponse.refreshToken != null && !tokenResponse.refreshToken.isEmpty() ?  tokenResponse.refreshToken : null;
            String accessToken = tokenResponse.accessToken != null && !tokenResponse.accessToken.isEmpty() ? tokenResponse.accessToken : null;
            this.accountAuthenticator.saveTokens(accountAuthenticator.getAppTitle(), refreshToken, accessToken);
            setChanged();
            notifyObservers();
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
                redirectScheme);
        return authFlow;
    }

    private SSLSocketFactory createTlsSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            sslContext.init(null, null, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
        return null;
    }

}
