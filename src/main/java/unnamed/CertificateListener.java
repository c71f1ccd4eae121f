package unnamed;

/**
 * Told when the stored client certificate was cleared, so a new one can be requested.
 */
public interface CertificateListener {
    void onCertificateCleared();
}
