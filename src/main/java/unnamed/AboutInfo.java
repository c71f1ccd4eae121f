package unnamed;

/**
 * The server's mobile diagnostics flags (About): whether rooted devices, revoked or untrusted
 * server certificates and tampered builds are allowed.
 */
public class AboutInfo {
    public final boolean allowRootedDevice;
    public final boolean allowRevokedCertificate;
    public final boolean allowTampering;

    public AboutInfo(boolean allowRootedDevice, boolean allowRevokedCertificate, boolean allowTampering) {
        this.allowRootedDevice = allowRootedDevice;
        this.allowRevokedCertificate = allowRevokedCertificate;
        this.allowTampering = allowTampering;
    }
}
