/*
 * Starts OpenID Connect sign-in through the AppAuth library, either in a browser Custom Tab or as
 * a direct token request. configure or setScopeAndTenant must run first, because every start
 * method builds its endpoint URLs from the stored authority. startAuthorization picks the path.
 * With a non-empty client id it calls startCredentialAuthorization, which either exchanges a given
 * code or refresh token and reports through the callback, or opens the browser asking for a code.
 * Without one it opens the browser flow under a fixed client id. Each start replaces the shared
 * AuthorizationService, which dispose releases.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import androidx.browser.customtabs.CustomTabColorSchemeParams;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserDenyList;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.browser.Browsers;
import net.openid.appauth.browser.VersionRange;
import net.openid.appauth.browser.VersionedBrowserMatcher;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AuthorizationManager {

    private String authority;

    private String tenant;

    private String scope;

    private String clientSecret;

    private String redirectScheme;

    private AuthorizationService authService;

    private final BrowserMatcher browserMatcher = AnyBrowserMatcher.INSTANCE;

    private String clientId;

    /**
     * Dispatches on clientId alone. For example, clientId "abc" runs the credential path with the
     * given code, verifier and refresh token, while null or "" opens the browser flow and ignores
     * those arguments and the callback.
     */
    public void startAuthorization(Context ctx, Class<?> mainClass, Class<?> errorClass, String authorizationCode, String codeVerifier, String refreshToken, AuthorizationService.TokenResponseCallback callback) {
        if (clientId != null && !clientId.isEmpty()) {
            startCredentialAuthorization(ctx, mainClass, errorClass, authorizationCode, codeVerifier, refreshToken, callback);
        } else {
            startAuthorizationFlow(ctx, mainClass, errorClass);
        }
    }

    /**
     * Builds an implicit request for an access token and an ID token and launches it in a Custom
     * Tab. The nonce and the tenant acr_values travel in the authorization endpoint's own query
     * string, not in AppAuth's request fields.
     */
    public void startAuthorizationFlow(Context ctx, Class<?> mainClass, Class<?> errorClass) {
        Uri authUri = Uri.parse(appendQuery(authorizeUrl(), buildAuthParams()));
        Uri tokenUri = Uri.parse(tokenUrl());
        AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authUri, tokenUri, null);
        resetAuthService(ctx);
        // When no client id is configured, the request is sent under the literal client id
        // native_client_implicit.
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                serviceConfig,
                clientId == null || clientId.isEmpty() ? "native_client_implicit" : this.clientId,
                responseTypeToken(),
                Uri.parse(redirectUri()))
                .setScope(openidScope());
        Intent successIntent = new Intent(ctx, mainClass);
        Intent errorIntent = createFailureIntent(ctx, errorClass);
        CustomTabColorSchemeParams colorScheme = new CustomTabColorSchemeParams.Builder()
                .setToolbarColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.grey120))
                .setSecondaryToolbarColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.black))
                .build();
        // From Android 12 every PendingIntent must state its mutability; FLAG_MUTABLE lets AppAuth
        // add the authorization response to the intent it completes, while older versions pass no
        // flag.
        int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        // setNonce(null) keeps AppAuth from adding its own nonce, so the only nonce sent is the
        // one buildAuthParams already placed in the authorization URI.
        authService.performAuthorizationRequest(
                builder.setNonce(null).build(),
                PendingIntent.getActivity(ctx, 0, successIntent, intentFlags),
                PendingIntent.getActivity(ctx, 0, errorIntent, intentFlags),
                authService.createCustomTabsIntentBuilder(new Uri[0]).setDefaultColorSchemeParams(colorScheme).build());
    }

    /**
     * A non-empty authorizationCode skips the browser: the code, or a refresh token if one is
     * given, is posted to the token endpoint and the result reaches the callback. Otherwise a
     * browser request asks for a code, an access token and an ID token with offline_access, and
     * the callback is not used.
     */
    public void startCredentialAuthorization(Context ctx, Class<?> mainClass, Class<?> errorClass, String authorizationCode, String codeVerifier, String refreshToken, AuthorizationService.TokenResponseCallback callback) {
        resetAuthService(ctx);
        if (authorizationCode != null && !authorizationCode.isEmpty()) {
            // The token request never visits the authorization endpoint, so no nonce or tenant is
            // added; with an empty map appendQuery still appends a bare question mark.
            Uri authUri = Uri.parse(appendQuery(authorizeUrl(), new HashMap<>()));
            Uri tokenUri = Uri.parse(tokenUrl());
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authUri, tokenUri, null);
            AuthState authState = new AuthState(serviceConfig);
            performTokenExchange(authorizationCode, codeVerifier, refreshToken, callback, serviceConfig, authState);
        } else {
            Uri authUri = Uri.parse(appendQuery(authorizeUrl(), buildAuthParams()));
            Uri tokenUri = Uri.parse(tokenUrl());
            AuthorizationServiceConfiguration serviceConfig = new AuthorizationServiceConfiguration(authUri, tokenUri, null);
            AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(
                    serviceConfig,
                    clientId,
                    responseTypeCodeToken(),
                    Uri.parse(redirectUri()))
                    .setScope(offlineScope());
            Intent successIntent = new Intent(ctx, mainClass);
            Intent errorIntent = createFailureIntent(ctx, errorClass);
            CustomTabColorSchemeParams colorScheme = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.grey120))
                    .setSecondaryToolbarColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.black))
                    .build();
            int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            authService.performAuthorizationRequest(
                    builder.setNonce(null).build(),
                    PendingIntent.getActivity(ctx, 0, successIntent, intentFlags),
                    PendingIntent.getActivity(ctx, 0, errorIntent, intentFlags),
                    authService.createCustomTabsIntentBuilder(new Uri[0]).setDefaultColorSchemeParams(colorScheme).build());
        }

    }

    public void configure(String authority, String tenant, String scope, String clientId, String clientSecret, String redirectScheme) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        setScopeAndTenant(authority, tenant, scope, redirectScheme);
    }

    public void setScopeAndTenant(String authority, String tenant, String scope, String redirectScheme) {
        this.authority = authority;
        this.tenant = tenant;
        this.scope = scope;
        this.redirectScheme = redirectScheme;
    }

    public void dispose() {
        if (authService != null) {
            authService.dispose();
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the error activity to the top,
     * closing activities above it, instead of stacking another copy.
     */
    private Intent createFailureIntent(Context ctx, Class<?> activityClass) {
        Intent failureIntent = new Intent(ctx, activityClass);
        failureIntent.putExtra("failed", true);
        failureIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return failureIntent;
    }
    /**
     * Builds the extra authorization query: a fresh random UUID nonce on each call, and acr_values
     * such as tenant:t1 for tenant t1.
     */
    private Map<String, String> buildAuthParams() {
        Map<String, String> map = new HashMap<>();
        map.put("nonce", generateNonce());
        map.put("acr_values", tenantAcrValues());
        return map;
    }

    private static String generateNonce() {
        return UUID.randomUUID().toString();
    }

    private String authorizeUrl() {
        // Writes the trailing slash back into the field, so authority a becomes a/ and the result
        // a/connect/authorize. Unicode format characters such as zero-width spaces are stripped
        // here but not in tokenUrl.
        authority = authority.endsWith("/") ? authority : authority.concat("/");
        return String.format("%s%s", authority.replaceAll("[\\p{Cf}]", ""), "connect/authorize");
    }
    private String tokenUrl() {
        authority = authority.endsWith("/") ? authority : authority.concat("/");
        return String.format("%s%s", authority, "connect/token");
    }

    private String redirectUri() {
        return String.format("%s://%s", redirectScheme, "oauth-callback/unit4ids");
    }

    private String openidScope() {
        return String.format("%s %s", "openid", scope);
    }

    /**
     * offline_access asks for a refresh token in the browser code flow; scope profile gives openid
     * offline_access profile, while openidScope gives openid profile.
     */
    private String offlineScope() {
        return String.format("%s %s %s", "openid", "offline_access", scope);
    }

    private String tenantAcrValues() {
        return String.format("%s:%s", "tenant", tenant);
    }

    /**
     * Disposes any previous service before creating a new one, so each start uses a service built
     * from the current context.
     */
    private void resetAuthService(Context ctx) {
        dispose();
        authService = createAuthService(ctx);
    }

    /**
     * Joins key=value& pairs without URL encoding, in HashMap iteration order, leaving a trailing
     * ampersand. {nonce=n, acr_values=tenant:t1} yields base?nonce=n&acr_values=tenant:t1& or the
     * reverse order. A null map adds nothing.
     */
    private static String appendQuery(String baseUrl, Map<String, String> queryMap) {
        StringBuilder queryBuilder = new StringBuilder();
        if (queryMap != null) {
            Set<String> keys = queryMap.keySet();
            queryBuilder.append("?");
            for (Object key : keys) {
                queryBuilder.append(String.format("%s=%s&", key, queryMap.get(key)));
            }
        }
        return baseUrl + queryBuilder;
    }

    private AuthorizationService createAuthService(Context ctx) {
        AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
        builder.setBrowserMatcher(browserMatcher);
        builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
        // The deny list keeps the browser identified by this package name and signature set, in
        // any version, from hosting the sign-in tab.
        BrowserDenyList browserDenyList = new BrowserDenyList(new VersionedBrowserMatcher("com.sec.android.app.sbrowser", Browsers.SBrowser.SIGNATURE_SET, true, VersionRange.ANY_VERSION));
        return new AuthorizationService(ctx, builder.setBrowserMatcher(browserDenyList).build());
    }

    /**
     * A non-empty refreshToken switches the grant from authorization_code to refresh_token. The
     * client secret goes as an extra client_secret form parameter. If AppAuth cannot give a client
     * authentication, nothing is sent and authCallback is never called.
     */
    private void performTokenExchange(String authorizationCode, String codeVerifier, String refreshToken, final AuthorizationService.TokenResponseCallback authCallback, AuthorizationServiceConfiguration serviceConfig, AuthState authState) {
        TokenRequest.Builder builder = new TokenRequest.Builder(
                serviceConfig,
                clientId);
        String grantType = "authorization_code";
        if (refreshToken != null && !refreshToken.isEmpty()) {
            grantType = "refresh_token";
            builder.setRefreshToken(refreshToken);
        }
        ClientAuthentication clientAuth;
        try {
            clientAuth = authState.getClientAuthentication();
        } catch (ClientAuthentication.UnsupportedAuthenticationMethod clientAuthError) {
            // No client authentication available, the token request is not sent
            return;
        }
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("client_secret", clientSecret);
        TokenRequest tokenRequest = builder
                .setGrantType(grantType)
                .setRedirectUri(Uri.parse(redirectUri()))
                .setCodeVerifier(codeVerifier)
                .setAuthorizationCode(authorizationCode)
                .setAdditionalParameters(extraParams)
                .build();

        authService.performTokenRequest(tokenRequest, clientAuth, authCallback);
    }

    private String responseTypeToken() {
        return "token id_token";
    }

    private String responseTypeCodeToken() {
        return "code token id_token";
    }
}
