/*
 * Base login screen. On resume it either resumes an existing session by starting the parent screen
 * for a result, or lets the parent launch when due and then starts the verification flow.
 * Verification is skipped while a pass lock is due, and resumes when a result arrives back from
 * the pass-lock screen. An "shouldExecuteVerification" intent extra records whether verification
 * should run. Any pending authorization is cancelled at the end of every resume.
 */
package com.pelbefen.preference.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import unnamed.AccountConfig;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.AuthManager;
import unnamed.BaseToolbarActivity;
import unnamed.LoginFlowController;
import unnamed.ManagedConfig;
import com.pelbefen.tasks.coda.R;

public abstract class AbstractLoginActivity extends BaseToolbarActivity {
    private LoginFlowController verifier;
    public AppPreferences passLockHelper;

    @Override
    protected int getToolbarMenuId() {
        return R.layout.login;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Must be called before any content is set, which is why it precedes super.onCreate.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        super.onCreate(savedInstanceState);

        final AccountConfig loginConfig = createLoginConfig();
        // The lock icon comes from the subclass's AccountConfig, and it can only be set after the
        // window feature was requested above.
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, loginConfig.getLockIconRes());

        // Sets the content explicitly, after the icon, even though the same layout is also
        // returned as the toolbar menu id.
        setContentView(R.layout.login);

        passLockHelper = new AppPreferences(this);
        // verifier is created here and used by startVerification and onBackPressed.
        verifier = createVerifier();
        // Loads managed configuration once per creation, using the application context.
        ManagedConfig.load(getApplicationContext());
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent parentIntent = new Intent(this, getParentClass());
        // The flag lets the parent screen know it was opened from login.
        parentIntent.putExtra("isCommingFromLoginActivity", true);
        // The session shortcut applies only when the intent has no extras, a session exists and no
        // forced logout is pending; otherwise the normal path below runs.
        if (getIntent().getExtras() == null && AppUtils.hasSession(this) && !AppPreferences.isForceLogout(getApplicationContext()) ) {
            AppUtils.startForResult(this, parentIntent);
            // Putting the extra makes getExtras non-null, so later resumes take the else branch.
            getIntent().putExtra("shouldExecuteVerification", false);
        }
        else {
            AppUtils.launchWhenDue(this, parentIntent);
            // While the pass lock is due, verification is deferred and flagged off.
            if (!AppUtils.isPassLockDue(this)) {
                startVerification();
            } else {
                getIntent().putExtra("shouldExecuteVerification", false);
            }
        }

        // Runs on both branches of the resume logic.
        AuthManager.getInstance().cancelAuthorization();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a result whose extras contain "cameFromPasslockActivity" restarts verification.
        if (data != null && data.getExtras() != null && data.getExtras().get("cameFromPasslockActivity") != null) {
            getIntent().putExtra("shouldExecuteVerification", true);
            startVerification();
        }
    }

    @Override
    public void onBackPressed() {
       // Back is handed to the flow controller rather than finishing the activity.
       if(verifier != null){
           verifier.goBack();
       }
    }

    protected AccountConfig createLoginConfig() {
        return new AccountConfig(getPackageName());
    }

    private void startVerification() {
        // Always restarts the flow at step 0.
        verifier.showStep(0);
    }

    protected abstract LoginFlowController createVerifier();
}
