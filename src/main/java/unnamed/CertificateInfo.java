/*
 * Holds the subject and issuer names and the validity dates of a certificate as plain strings,
 * unparsed, ready for display.
 */
package unnamed;

/**
 * Subject, issuer and validity of a server certificate, as shown in the certificate dialog.
 */
public class CertificateInfo {
    public final String commonName;
    public final String organizationalUnit;
    public final String organization;
    public final String issuerCommonName;
    public final String issuerOrganizationalUnit;
    public final String issuerOrganization;
    public final String expiresOn;
    public final String validFrom;
    /**
     * This is the only mutable field, and the constructor does not set it, so it stays false until
     * whoever built the object marks the certificate as not trusted.
     */
    public boolean untrusted;

    public CertificateInfo(String commonName, String organizationalUnit, String organization,
                           String issuerCommonName, String issuerOrganizationalUnit,
                           String issuerOrganization, String expiresOn, String validFrom) {
        this.commonName = commonName;
        this.organizationalUnit = organizationalUnit;
        this.organization = organization;
        this.issuerCommonName = issuerCommonName;
        this.issuerOrganizationalUnit = issuerOrganizationalUnit;
        this.issuerOrganization = issuerOrganization;
        this.expiresOn = expiresOn;
        this.validFrom = validFrom;
    }
}
