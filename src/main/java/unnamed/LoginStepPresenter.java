package unnamed;

import android.app.Activity;
import android.view.View;

/**
 * Credentials step of account setup: the entered username, client and password are stored in the
 * account and checked with the server (step 1). Success opens the main screen; a failure shows the
 * server's message and keeps the form; so does a refusal of a rooted device.
 */
public class LoginStepPresenter extends CredentialsFormPresenter {

    public LoginStepPresenter(Activity activity, View rootView, AccountConfig config, TaskCallback navigator, boolean rememberMe,
                              String username, int userImageRes, int tabletImageRes, int logoImageRes, BaseAppComponent module,
                              String redirectScheme) {
        super(activity, rootView, config, userImageRes, tabletImageRes, logoImageRes);
        this.moduleFactory = module;
        this.redirectScheme = redirectScheme;
        this.webserviceVersion = AppPreferences.getWebserviceVersion(activity);
        if (username != null) usernameValue = username;
    }

    /** Stores the entered credentials, then checks them instead of finishing the activity. */
    @Override
    public void saveAccount() {
        String title = accountHelper.getAppTitle();
        if (accountHelper.findAccount(title) != null) {
            accountHelper.updateAccount(title, webserviceUrl, usernameValue, clientValue, passwordValue, "userTypeStandard");
        } else {
            accountHelper.registerAccount(title, webserviceUrl, usernameValue, clientValue, passwordValue, "userTypeStandard");
        }
        startCredentialsCheck();
    }

    /** Runs the step 1 check (GetEnvironment) with the stored credentials. */
    @Override
    public void startCredentialsCheck() {
        String title = accountHelper.getAppTitle();
        apiRequest = moduleFactory.createWebservice(activity, accountHelper.getWebserviceUrl(title), moduleFactory.getNamespace(activity), "");
        apiRequest.setCredentials(usernameValue, clientValue, passwordValue);
        authInProgress = true;
        StepCheckTask check = moduleFactory.createStepTask(activity, this, 1, false, ++requestId);
        if (check != null)
            check.execute();
    }

    /**
     * Result of the step 1 check. As LoginFormScreen.resolveAction, a rooted device is refused
     * when the server's diagnostics forbid it.
     */
    @Override
    public void onStepStatus(String status) {
        if (statusCodeOf(status) == 0 && SslPinning.mobileDiagnostics != null && !SslPinning.mobileDiagnostics.allowRootedDevice
                && RootDetector.isRooted(activity.getApplicationContext())) {
            showDialog(LocalizedStrings.getString(activity, 128), SnackbarHelper.SnackbarStyle.NEGATIVE);
        } else if (statusCodeOf(status) == 0) {
            markServerStepsPassed();
            markCredentialsStepPassed();
            finishSession();
            restartMainActivity();
        } else {
            handleError(status);
        }
    }

    @Override
    public void onIdsParametersResult(Object result) {
    }

    @Override
    public void requestHybridFlowSettings(boolean hasAccessToken) {
    }

    @Override
    public void onServerChecked() {
    }

    @Override
    public void clearTokens() {
    }

    @Override
    public void onHybridFlowSettingsResult(Object response) {
    }
}
