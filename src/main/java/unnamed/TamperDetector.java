/*
 * Reports whether the running package is signed by an expected certificate. check collects the
 * package's signer certificates, hashes each with SHA-1, Base64-encodes the digest and compares it
 * with a fixed string. It returns true on the first match, and false when nothing matches or any
 * error occurs.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

public class TamperDetector implements Checker {

    /**
     * Base64.DEFAULT ends its output with a newline, so the constant must keep its trailing
     * newline to match.
     */
    private static final String PRIVATE_CRT = "n1YlrKxOtaZD1FgI+RtAk5fehwY=\n";

    @Override
    public boolean check(Context context) {
        try {
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);

                // With several signers the current content signers are compared; otherwise the
                // signing history is used, so a matching certificate from before a key rotation
                // also passes.
                if (packageInfo.signingInfo.hasMultipleSigners()) {
                    signatures = packageInfo.signingInfo.getApkContentsSigners();
                } else {
                    signatures = packageInfo.signingInfo.getSigningCertificateHistory();
                }
            } else {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            for (Signature signature: signatures) {
                byte[] signatureBytes = signature.toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signatureBytes);
                String currentSignature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                if (PRIVATE_CRT.equals(currentSignature)) {
                    return true;
                }
            }
        } catch (Exception e) {
            DebugLog.logDebug("TamperDetector", e.toString());
        }
        return false;
    }
}
