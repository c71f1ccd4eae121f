/*
 * Base screen that turns app-scoped broadcasts into actions: security diagnostics that can close
 * the task or show a warning, data processing, title and setup refreshes, re-authentication,
 * login, error display and data reset. onCreate registers one receiver in two ways. It takes most
 * actions through the not-exported system registration, and FRIDA_DETECTED only through the
 * in-process LocalBroadcastManager. onDestroy removes it from both. Re-authentication goes through
 * AuthManager with stored credentials and falls back to openLogin. Subclasses supply the login
 * screen, auth scope, next activity and data processing.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public abstract class BaseActivity extends BaseNavigationActivity implements ErrorListener
{
    /**
     * Null when the layout has no coordinatorLayout view; onError then falls back to a Toast.
     */
    private CoordinatorLayout coordinatorLayout;
    private BroadcastReceiver actionReceiver;

    /**
     * Reset to false on every resume; while true, RENEW_AUTHENTICATION and OPEN_LOGIN broadcasts
     * are ignored.
     */
    protected boolean isBusy;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        // Registered after super.onCreate, so BaseNavigationActivity's own screen-capture receiver
        // is already in place.
        registerReceivers();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.applySecureFlag(this);
        isBusy = false;

        SslPinning.init(this);
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();

        AppPreferences preferences = new AppPreferences(this);
        // One-shot request: the flag is cleared before renewing, so a later resume renews again
        // only if something sets it anew.
        if (preferences.isRequestPassword()) {
            preferences.setRequestPassword(false);
            renewAuthentication();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The same receiver was registered with both the context and LocalBroadcastManager, so it
        // has to be removed from both.
        unregisterReceiver(actionReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        super.onDestroy();
    }

    /**
     * Compares the action to package-prefixed names from buildActionName and runs the matching
     * branch; unmatched actions do nothing. Both this class's receiver and
     * BaseNavigationActivity's receiver land here, since handleBroadcast is virtual.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent)
    {
        if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.CHECK_MOBILE_DIAGNOSTICS")) == 0) {
            AboutInfo aboutInfo = AppPreferences.getMobileDiagnostics(context);

            TamperGuard tamperGuard = new TamperGuard(context, new TamperDetector());

            // Detected tampering closes the whole task at once with no dialog; the root and
            // certificate checks run only when that does not happen.
            if (!aboutInfo.allowTampering && tamperGuard.isTampered()) {
                finishAndRemoveTask();
            }
            else {
                // -1 means no warning; the root check takes precedence over the certificate check,
                // and a dialog appears only when one of them set a positive string id.
                int title = -1;
                int message = -1;
                if (!aboutInfo.allowRootedDevice && RootDetector.isRooted(context)) {
                    title = 103;
                    message = 128;
                }
                else if (AppPreferences.getServerCertificateInfo(context).untrusted && !aboutInfo.allowRevokedCertificate) {
                    // Before warning, an untrusted server certificate also drops remembered
                    // hostnames and turns off acceptance of untrusted certificates.
                    AppPreferences.clearVerifiedHostnames(context);
                    new AppPreferences(context).setAllowUntrustedCertificates(false);
                    title = 114;
                    message = 129;
                }

                if (title > 0) {
                    // The dialog's single button goes to onDialogActionClicked, which resets step
                    // statuses and renews authentication.
                    UiUtils.createDialog(this, LocalizedStrings.getString(context, title), LocalizedStrings.getString(context, message),
                        null, null, LocalizedStrings.getString(context, 20), null,
                        view -> onDialogActionClicked(context, view)).show();
                }
            }
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.START_DATA_PROCESS")) == 0) {
            startDataProcess();
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.UPDATE_TITLES")) == 0) {
            onTitlesUpdated();
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.UPDATE_APP_SETUP")) == 0) {
            onAppSetupUpdated();
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.RENEW_AUTHENTICATION")) == 0) {
            if (!isBusy) { renewAuthentication(); }
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.OPEN_LOGIN")) == 0) {
            if (!isBusy) { openLogin(); }
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.DISPLAY_ERROR_MESSAGE")) == 0) {
            // The message travels in an extra keyed by the same prefixed action name; a missing or
            // empty message shows nothing.
            if (intent.getStringExtra(buildActionName(context, "com.pelbefen.DISPLAY_ERROR_MESSAGE")) != null) {
                if (!intent.getStringExtra(buildActionName(context, "com.pelbefen.DISPLAY_ERROR_MESSAGE")).isEmpty()) {
                    onError(intent.getStringExtra(buildActionName(context, "com.pelbefen.DISPLAY_ERROR_MESSAGE")));
                }
            }
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.RESET_DATA")) == 0) {
            // Acts only when this boolean extra is present and true; when absent it defaults to
            // false and the reset is skipped.
            if (intent.getBooleanExtra(buildActionName(context, "com.pelbefen.UPDATE_ACCOUNTS.IS_DEFAULT"), false)) {
                onDataReset(context);
            }
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.FRIDA_DETECTED")) == 0) {
            // This action arrives only through LocalBroadcastManager, as registered in
            // registerReceivers.
            finishAndRemoveTask();
        }
        else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.ENABLE_SCREEN_CAPTURE")) == 0) {
            AppUtils.applySecureFlag(this);
        }
    }

    protected void onAppSetupUpdated() {}

    protected void onTitlesUpdated() {}

    /**
     * Clears step statuses in AppPreferences before renewing, unlike the retry listener, which
     * renews without a reset.
     */
    private void onDialogActionClicked(Context context, View view)
    {
        AppPreferences appPreferences = new AppPreferences(context);
        appPreferences.resetStepStatuses();
        renewAuthentication();
    }

    private void onNextClicked(View view)
    {
        openNextActivity();
    }

    @Override
    protected View.OnClickListener getNavigationListener()
    {
        return view -> onNextClicked(view);
    }

    protected abstract void openLogin();

    protected abstract String getAuthScope();

    protected abstract Class<?> getNextActivityClass();

    /**
     * Starts the activity from getNextActivityClass without finishing this one, so this screen
     * stays on the back stack.
     */
    protected void openNextActivity()
    {
        startActivity(new Intent(BaseActivity.this, getNextActivityClass()));
    }

    @Override
    protected abstract boolean shouldShowTitle();

    @Override
    protected abstract int getToolbarMenuId();

    /**
     * AuthManager is a shared instance, initialized with this activity's class for both class
     * arguments and with the subclass's auth scope. The code, client secret and refresh token are
     * read for the app title. If hasEmptyParams returns true the user is sent to openLogin;
     * otherwise authorize runs.
     */
    protected void renewAuthentication()
    {
        AuthManager authManager = AuthManager.getInstance();
        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(BaseActivity.this, getAppConfig());
        String title = accountAuthenticator.getAppTitle();

        authManager.initialize(BaseActivity.this, getClass(), getClass(), getAuthScope(), accountAuthenticator, false);

        String code = accountAuthenticator.getCode(title);
        String secret = AppPreferences.getClientSecret(this).value;
        String token = accountAuthenticator.getRefreshToken(title);

        if (authManager.hasEmptyParams(code, secret, token)) {
            openLogin();
        }
        else {
            authManager.authorize(BaseActivity.this, accountAuthenticator.getCode(title), accountAuthenticator.getRefreshToken(title));
        }
    }

    /**
     * Overridable hook for the shared filter; an override that skips this call loses these default
     * actions. Each name gets the package prefix so it matches what handleBroadcast compares
     * against.
     */
    protected void registerActions(IntentFilter intentFilter)
    {
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.CHECK_MOBILE_DIAGNOSTICS"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.START_DATA_PROCESS"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.UPDATE_APP_SETUP"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.RESET_DATA"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.RENEW_AUTHENTICATION"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.OPEN_LOGIN"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.DISPLAY_ERROR_MESSAGE"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.ENABLE_SCREEN_CAPTURE"));
    }

    private void registerReceivers()
    {
        actionReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleBroadcast(context, intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        // UPDATE_ACCOUNTS and UPDATE_TITLES are always added, even when a subclass replaces
        // registerActions.
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.UPDATE_ACCOUNTS"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.UPDATE_TITLES"));
        registerActions(intentFilter);

        registerNotExportedReceiver(actionReceiver, intentFilter);

        // FRIDA_DETECTED is accepted only from the in-process LocalBroadcastManager, not from the
        // system registration above.
        LocalBroadcastManager.getInstance(this).registerReceiver(actionReceiver, new IntentFilter(buildActionName(getBaseContext(), "com.pelbefen.FRIDA_DETECTED")));
    }

    protected AccountConfig getAppConfig()
    {
        return new AccountConfig(getPackageName());
    }

    protected void onDataReset(Context context) {}

    protected abstract void startDataProcess();

    private void onRetryClicked(View view)
    {
        renewAuthentication();
    }

    /**
     * Retry buttons built from this listener re-run renewAuthentication with no state reset.
     */
    protected View.OnClickListener createRetryListener()
    {
        return view -> onRetryClicked(view);
    }

    /**
     * Uses a negative-styled Snackbar on the coordinator layout when one was found, otherwise a
     * long Toast.
     */
    @Override
    public void onError(String message)
    {
        if (coordinatorLayout != null) {
            SnackbarHelper.createSnackbar(coordinatorLayout, message, false, SnackbarHelper.SnackbarStyle.NEGATIVE).show();
        }
        else {
            Toast.makeText(BaseActivity.this, message, Toast.LENGTH_LONG).show();
        }
    }

    public Fragment findFragment(String tag)
    {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }
}
