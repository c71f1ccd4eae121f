/*
 * Installs process-wide HTTPS defaults. The socket factory's trust manager checks the server chain
 * against the system trust store, then compares the leaf certificate's public key with a key
 * stored in preferences. When untrusted certificates are allowed, a hostname verifier is installed
 * as well, and it falls back to a stored list of hostnames. init runs this setup on a background
 * thread, and both installers depend on the settings and appContext fields that init assigns.
 * Static flags keep the outcome of the latest checks for other code to read.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.parser.X509CertificateParser;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslPinning {

    public static boolean hostTrusted = false;
    public static boolean hostnameBypass = false;
    public static boolean clientTrusted = false;
    public static boolean skipCheck = false;
    public static boolean enforcePinning = true;
    public static boolean keyMatches = false;
    public static String publicKeyHex;
    public static CertificateInfo serverCert = null;
    public static AboutInfo mobileDiagnostics = null;

    public static void init(Context context) {
        if(context == null)
        {
            return;
        }
        appContext = context;
        settings = new AppPreferences(appContext);
        mobileDiagnostics = AppPreferences.getMobileDiagnostics(context);
        // Reads as false from here until the background thread has installed both defaults.
        AppPreferences.setSslConfigured(context, false);
        Thread initThread = new Thread() {
            @Override
            public void run() {
                applyHostnameVerifier(context);
                applyDefaultSocketFactory();
                AppPreferences.setSslConfigured(context, true);
            }
        };
        initThread.start();
    }

    public static void applyDefaultSocketFactory()
    {
        SSLSocketFactory sslSocketFactory = createSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
    }

    private static HostnameVerifier defaultVerifier;
    public static void applyHostnameVerifier(Context context) {
        // The platform default verifier is captured only once, so repeated calls keep the original
        // verifier rather than wrapping the custom one.
        if(settings.isAllowUntrustedCertificates()){
            if(defaultVerifier == null)
            {
                defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            }
            HostnameVerifier hostnameVerifier = createHostnameVerifier(context);
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        }
    }

    /**
     * Assigned by init and read by the trust manager and verifier on TLS threads; settings is used
     * without a null check, so init must run with a non-null context first.
     */
    protected static Context appContext;
    protected static AppPreferences settings;

    private static SSLSocketFactory createSocketFactory() {
        SSLSocketFactory factory = null;
        TrustManager[] trustManagers = createTrustManagers();
        KeyManager[] keyManagers = createKeyManagers();

        try {
            // Key managers are null when the client certificate cannot be loaded, and
            // SSLContext.init then falls back to its default key management.
            SSLContext sc = SSLContext.getInstance("TLSv1");
            sc.init(keyManagers, trustManagers, new SecureRandom());
            factory = new TamperSocketFactoryHolder(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            DebugLog.logDebug("SSLUtilities", e.toString());
        }
        return factory;
    }

    private static TrustManager[] createTrustManagers() {
        return new TrustManager[]{createTrustManager()};
    }

    private static X509TrustManager createTrustManager() {
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] certificates, String authType) {
                clientTrusted = true;
            }

            @Override
            public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
                if (skipCheck) {
                    return;
                }
                if (certificates == null) {
                    throw new CertificateException("CheckServerTrusted: X509Certificate array is null");
                }
                if (certificates.length <= 0) {
                    throw new CertificateException("CheckServerTrusted: X509Certificate is empty");
                }
                // The leaf certificate is parsed before the trust check, so the finally block
                // stores its details even when that check throws.
                serverCert = X509CertificateParser.parseX509Certificate(certificates[0]);
                try {
                    checkSystemTrust(certificates, authType);
                } finally {
                    AppPreferences.setServerCertificateInfo(appContext, serverCert);
                }
                // crashlytics certificates are not pinned
                if (!serverCert.commonName.equals("*.crashlytics.com")) {
                    checkPublicKey(certificates);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }

    private static void checkSystemTrust(X509Certificate[] certificates, String authType) throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
            factory.init((KeyStore) null);
            TrustManager[] trustManagers = factory.getTrustManagers();
            for (TrustManager manager : trustManagers) {
                ((X509TrustManager) manager).checkServerTrusted(certificates, authType);
            }
        } catch (Exception e) {
            // Marks the certificate untrusted, which the caller's finally block saves. When
            // untrusted certificates are allowed, execution goes on to key pinning.
            serverCert.untrusted = true;
            // untrusted certificates are only rejected when the user has not allowed them
            if (!settings.isAllowUntrustedCertificates()) {
                throw new CertificateException(e);
            }
        }
    }

    private static void checkPublicKey(X509Certificate[] certificates) throws CertificateException {
        publicKeyHex = getPublicKeyHex(certificates);
        // With enforcePinning off, keyMatches is true without reading preferences; otherwise the
        // hex key must equal the stored key, ignoring case.
        keyMatches = !enforcePinning || isPinnedKey(appContext, publicKeyHex);
        if (enforcePinning && !keyMatches) {
            throw new CertificateException("CheckServerTrusted: Incorrect public key");
        }
    }

    private static HostnameVerifier createHostnameVerifier(Context context) {
        return (host, session) -> verifyHost(context, host, session);
    }

    private static boolean verifyHost(Context context, String host, SSLSession session) {
        if (!hostnameBypass) {
            HostnameVerifier verifier = defaultVerifier;
            // The captured default verifier decides first; the custom checks below apply only when
            // it is missing or rejects the host.
            if (verifier == null || !verifier.verify(host, session)) {
                AboutInfo config = mobileDiagnostics;
                // The wildcard check is skipped when diagnostics are missing or allow revoked
                // certificates, leaving only the stored host list.
                if (config != null && !config.allowRevokedCertificate) {
                    CertificateInfo cert = serverCert;
                    if (cert != null) {
                        // every part of the certificate name around the wildcards must occur in the host
                        String[] parts = cert.commonName.split("\\*");
                        for (String part : parts) {
                            if (!host.contains(part)) {
                                return false;
                            }
                        }
                    }
                }
                // Even after the wildcard check, the host must be among the stored verified
                // hostnames; hostTrusted keeps the latest answer.
                hostTrusted = AppPreferences.getVerifiedHostnames(context).contains(host);
                return hostTrusted;
            }
        }
        // Reached when hostnameBypass is set or the default verifier accepts the host.
        return true;
    }

    private static KeyManager[] createKeyManagers() {
        String certificate = settings.getClientCertificate();
        try {
            return ClientCertificates.getKeyManagers(appContext, certificate);
        } catch (Exception e) {
            DebugLog.logDebug("SSLUtilities", e.toString());
            return null;
        }
    }

    private static String getPublicKeyHex(X509Certificate[] certificates) {
        PublicKey publicKey = certificates[0].getPublicKey();
        // The encoded key is read as a positive number, so leading zero nibbles drop; the stored
        // key must be in the same form to match.
        return publicKey != null ? new BigInteger(1, publicKey.getEncoded()).toString(16) : null;
    }

    private static boolean isPinnedKey(Context context, String keyHex) {
        return AppPreferences.getPublicKeyServerCertificate(context).equalsIgnoreCase(keyHex);
    }
}
