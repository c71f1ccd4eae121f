package unnamed;

/**
 * The identity server settings of an account: whether OpenID sign-in is on, the issuer's base
 * URL, tenant, scope and native client id.
 */
public class IdsParameters {
    public final String enabled;
    public final String baseUrl;
    public final String tenantId;
    public final String scopeName;
    public final String clientId;

    public IdsParameters(String enabled, String baseUrl, String tenantId, String scopeName, String clientId) {
        this.enabled = enabled;
        this.baseUrl = baseUrl;
        this.tenantId = tenantId;
        this.scopeName = scopeName;
        this.clientId = clientId;
    }
}
