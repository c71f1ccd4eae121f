/*
 * Reports an account manager request back to its caller. onCreate takes the authenticator response
 * from the launching intent and marks it continued, and setAccountAuthenticatorResult records the
 * account. finish sends that account, or a canceled error when none was recorded. Without a
 * response in the intent, finish simply closes the activity.
 */
package unnamed;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AuthenticatorActivity extends AppCompatActivity {
    private AccountAuthenticatorResponse accountAuthenticatorResponse = null;
    private Bundle resultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        accountAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (accountAuthenticatorResponse != null) {
            accountAuthenticatorResponse.onRequestContinued();
        }
    }

    /** The account this activity added or updated; finish() reports it to the caller. */
    public final void setAccountAuthenticatorResult(String accountName, String accountType) {
        resultBundle = new Bundle();
        resultBundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountName);
        resultBundle.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
    }

    @Override
    public void finish() {
        if (accountAuthenticatorResponse != null) {
            if (resultBundle != null) {
                accountAuthenticatorResponse.onResult(resultBundle);
            } else {
                accountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            // Cleared so a repeated finish call does not report to the same response twice.
            accountAuthenticatorResponse = null;
        }

        super.finish();
    }
}
