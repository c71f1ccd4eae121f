package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;

/**
 * Lets the user pick a client certificate from the system key store and returns its alias in the
 * extra "CertificateRequester.alias" (null when none was picked).
 */
public class CertificateRequester extends Activity implements KeyChainAliasCallback {
    public static final String EXTRA_ALIAS = "CertificateRequester.alias";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyChain.choosePrivateKeyAlias(this, this, null, null, null, -1, new AppPreferences(this).getClientCertificate());
    }

    @Override
    public void alias(final String alias) {
        // KeyChain calls back on a binder thread.
        runOnUiThread(() -> {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_ALIAS, alias));
            finish();
        });
    }
}
