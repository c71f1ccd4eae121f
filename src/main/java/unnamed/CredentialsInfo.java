package unnamed;

/**
 * Login settings supplied by the device management. Named as the login screen reads them:
 * companyCode holds the username, username holds the client and policies the auto-login flag.
 */
public class CredentialsInfo {
    public final String serverUrl;
    public final String companyCode;
    public final String username;
    public final String policies;

    public CredentialsInfo(String serverUrl, String username, String client, String autoLogin) {
        this.serverUrl = serverUrl;
        this.companyCode = username;
        this.username = client;
        this.policies = autoLogin;
    }
}
