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

import net.openid.appauth.aa;
import net.openid.appauth.b;
import net.openid.appauth.d;
import net.openid.appauth.i;
import net.openid.appauth.k;
import net.openid.appauth.l;
import net.openid.appauth.n;

public class AuthorizationManager {

    private String authority;

    private String tenant;

    private String scope;

    private String clientSecret;

    private String redirectScheme;

    private k authService;

    private final ata authConfig = asx.a;

    private String clientId;

    public void startAuthorization(Context ctx, Class<?> mainClass, Class<?> errorClass, String authorizationCode, String codeVerifier, String refreshToken, k.b callback) {
        if (clientId != null && !clientId.isEmpty()) {
            startCredentialAuthorization(ctx, mainClass, errorClass, authorizationCode, codeVerifier, refreshToken, callback);
        } else {
            startAuthorizationFlow(ctx, mainClass, errorClass);
        }
    }

    public void startAuthorizationFlow(Context ctx, Class<?> mainClass, Class<?> errorClass) {
        Uri authUri = Uri.parse(appendQuery(authorizeUrl(), buildAuthParams()));
        Uri tokenUri = Uri.parse(tokenUrl());
        l serviceConfig = new l(authUri, tokenUri, null);
        resetAuthService(ctx);
        i.a builder = new i.a(
                serviceConfig,
                clientId == null || clientId.isEmpty() ? "native_client_implicit" : this.clientId,
                token(),
                Uri.parse(redirectUri()))
                .c(openidScope());
        Intent successIntent = new Intent(ctx, mainClass);
        Intent errorIntent = createFailureIntent(ctx, errorClass);
        ag customTabsIntent = new ag.a()
                .a(androidx.core.content.a.c(ctx, R.color.grey120))
                .b(androidx.core.content.a.c(ctx, R.color.black))
                .a();
        int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        authService.a(
                builder.e(null).a(),
                PendingIntent.getActivity(ctx, 0, successIntent, intentFlags),
                PendingIntent.getActivity(ctx, 0, errorIntent, intentFlags),
                authService.a(new Uri[0]).a(customTabsIntent).a());
    }

    public void startCredentialAuthorization(Context ctx, Class<?> mainClass, Class<?> errorClass, String authorizationCode, String codeVerifier, String refreshToken, k.b callback) {
        resetAuthService(ctx);
        if (authorizationCode != null && !authorizationCode.isEmpty()) {
            Uri authUri = Uri.parse(appendQuery(authorizeUrl(), new HashMap<>()));
            Uri tokenUri = Uri.parse(tokenUrl());
            l serviceConfig = new l(authUri, tokenUri, null);
            d clientAuthentication = new d(serviceConfig);
            performTokenExchange(authorizationCode, codeVerifier, refreshToken, callback, serviceConfig, clientAuthentication);
        } else {
            Uri authUri = Uri.parse(appendQuery(authorizeUrl(), buildAuthParams()));
            Uri tokenUri = Uri.parse(tokenUrl());
            l serviceConfig = new l(authUri, tokenUri, null);
            i.a builder = new i.a(
                    serviceConfig,
                    clientId,
                    responseTypeCodeToken(),
                    Uri.parse(redirectUri()))
                    .c(offlineScope());
            Intent successIntent = new Intent(ctx, mainClass);
            Intent errorIntent = createFailureIntent(ctx, errorClass);
            ag customTabsIntent = new ag.a()
                    .a(androidx.core.content.a.c(ctx, R.color.grey120))
                    .b(androidx.core.content.a.c(ctx, R.color.black))
                    .a();
            int intentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            authService.a(
                    builder.e(null).a(),
                    PendingIntent.getActivity(ctx, 0, successIntent, intentFlags),
                    PendingIntent.getActivity(ctx, 0, errorIntent, intentFlags),
                    authService.a(new Uri[0]).a(customTabsIntent).a());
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
            authService.a();
        }
    }

    private Intent createFailureIntent(Context ctx, Class<?> activityClass) {
        Intent mainActivityIntent = new Intent(ctx, activityClass);
        mainActivityIntent.putExtra("failed", true);
        mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return mainActivityIntent;
    }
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

    private String offlineScope() {
        return String.format("%s %s %s", "openid", "offline_access", scope);
    }

    private String tenantAcrValues() {
        return String.format("%s:%s", "tenant", tenant);
    }

    private void resetAuthService(Context ctx) {
        dispose();
        authService = createAuthService(ctx);
    }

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

    private k createAuthService(Context ctx) {
        b.a builder = new b.a();
        builder.a(authConfig);
        builder.a(ati.a);
        asy browserMatcher = new asy(new atg("com.sec.android.app.sbrowser", atc.c.a, true, atf.a));
        return new k(ctx, new b.a().a(browserMatcher).a());
    }

    private void performTokenExchange(String authorizationCode, String codeVerifier, String refreshToken, final k.b authCallback, l serviceConfig, d clientAuthentication) {
        aa.a builder = new aa.a(
                serviceConfig,
                clientId);
        String grantType = "authorization_code";
        if (refreshToken != null && !refreshToken.isEmpty()) {
            grantType = "refresh_token";
            builder.d(refreshToken);
        }
        n clientAuth;
        try {
            clientAuth = clientAuthentication.b();
        } catch (n.a clientAuthError) {
            // No client authentication available, the token request is not sent
            return;
        }
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("client_secret", clientSecret);
        aa tokenRequest = builder
                .b(grantType)
                .a(Uri.parse(redirectUri()))
                .e(codeVerifier)
                .c(authorizationCode)
                .a(extraParams)
                .a();

        authService.a(tokenRequest, clientAuth, authCallback);
    }

    private String token() {
        return "token id_token";
    }

    private String responseTypeCodeToken() {
        return "code token id_token";
    }
}
