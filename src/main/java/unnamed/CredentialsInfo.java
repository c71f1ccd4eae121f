package unnamed;

/**
 * Login settings supplied by the device management: server URL, username, client and the
 * auto-login flag.
 */
public class CredentialsInfo {
    public final String serverUrl;
    public final String username;
    public final String client;
    public final String autoLogin;

    public CredentialsInfo(String serverUrl, String username, String client, String autoLogin) {
        this.serverUrl = serverUrl;
        this.username = username;
        this.client = client;
        this.autoLogin = autoLogin;
    }
}
