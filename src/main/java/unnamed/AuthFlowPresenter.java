/*
 * Drives an OAuth-style login on Android through AppAuth and keeps the state each step needs:
 * tokens, the authorization code and its PKCE verifier, a progress dialog and a 30-second
 * countdown. startAuthorizationFlow saves the account and opens the authorization request, with
 * this object as the token callback. When the activity comes back, startFromIntent reads the
 * response from the intent and then either starts the credentials check or asks for hybrid-flow
 * settings. onTokenRequestCompleted stores any new tokens, saves the account and starts the
 * credentials check. resetAuthState tears down the dialog and timer. readFields, saveAccount,
 * showDialog and the step callbacks are left to subclasses.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.CountDownTimer;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Date;

/**
 * Shared state and helpers for a login flow. It also receives AppAuth callbacks through
 * onTokenRequestCompleted.
 */
public abstract class AuthFlowPresenter implements PresenterView, net.openid.appauth.AuthorizationService.TokenResponseCallback {

    protected Activity activity;

    public View rootView;

    public AppPreferences preferences;

    protected AccountAuthenticator accountHelper;

    protected BaseAppComponent moduleFactory;

    public int webserviceVersion;

    /**
     * Reset to 0 by CredentialsFormPresenter.initialize().
     */
    public int requestId;

    /**
     * Built by initColorStates(); null until that runs.
     */
    protected ColorStateList errorTint;

    protected ColorStateList focusTint;

    protected String redirectScheme;

    protected StepCheckTask refreshTask;

    public String statusMessage;

    public boolean authInProgress;

    public ApiRequest apiRequest;

    public ApiRequest altApiRequest;

    protected boolean pendingReveal;

    protected String accessToken;

    protected String authCode;

    protected String refreshToken;

    protected String codeVerifier;

    /**
     * Replaced on each showProgress() call; the earlier dialog is dismissed first.
     */
    private ProgressDialogWrapper progressDialog;

    /**
     * Set by startTimeout() and set back to null by cancelTimeout(), which lets cancelTimeout()
     * run a second time without effect.
     */
    private CountDownTimer timeoutTimer;

    public void hideKeyboard(EditText view) {
        InputMethodManager inputMethodManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showProgress() {
        // Only one progress dialog is kept; without this dismiss, the old one would stay on screen
        // with nothing left to reach it.
        if (progressDialog != null) progressDialog.getDialog().dismiss();
        progressDialog = UiUtils.createProgressDialog(
                activity,
                LocalizedStrings.getString(activity, 43),
                false
        );
        progressDialog.show();
    }

    /**
     * Moves an already shown dialog into its waiting phase: progress 0, no cancel, then a fresh
     * countdown. Does nothing if showProgress() never ran.
     */
    public void updateProgress() {
        if (progressDialog != null) {
            progressDialog.getProgressBar().setProgress(0);
            if (progressDialog.getDialog() != null)
                progressDialog.getDialog().setCancelable(false);
            String msg = LocalizedStrings.getString(activity, 44);
            progressDialog.setMessage(msg);
            // Cancelling first makes the timer field point at the only running countdown.
            // Otherwise the previous timer would keep ticking and still fire its onFinish.
            cancelTimeout();
            startTimeout();
        }
    }

    public void startTimeout() {
        long totalTimeMs = 30000;
        long intervalMs = 1000;
        String format = "%s (%s s)";
        // Ticks every 1000 ms for 30000 ms. A tick with 29999 ms left shows "<localized string 44>
        // (29 s)", because the division truncates.
        timeoutTimer = new CountDownTimer(totalTimeMs, intervalMs) {

            @Override
            public void onTick(long millisUntilFinished) {
                if (progressDialog != null) {
                    progressDialog.setMessage(
                            String.format(
                                    format,
                                    LocalizedStrings.getString(activity, 44),
                                    (int) (millisUntilFinished / 1000)
                            )
                    );
                }
            }

            @Override
            public void onFinish() {
                // When time runs out, the step is marked failed and reported through onStepStatus,
                // then the dialog is closed if it is still showing.
                try {
                    // refreshTask may be null at this point. The NullPointerException is caught and
                    // only logged.
                    refreshTask.stepStatus = "NOT OK: " + LocalizedStrings.getString(activity, 17);
                    onStepStatus(refreshTask.stepStatus);
                } catch (NullPointerException e) {
                    DebugLog.logDebug(getClass().getName(), e.toString());
                }
                if (progressDialog != null && progressDialog.getDialog() != null && progressDialog.getDialog().isShowing()) {
                    try {
                        progressDialog.getDialog().dismiss();
                    } catch (Exception exc) {
                        DebugLog.logDebug(getClass().getName(), exc.toString());
                    }

                }
            }
        };
        timeoutTimer.start();
    }

    public void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    @Override
    public void onTokenRequestCompleted(net.openid.appauth.TokenResponse response, net.openid.appauth.AuthorizationException error) {

        // A token is taken only when it is non-empty. A response without a refresh token therefore
        // keeps the one stored earlier.
        if (response != null) {

            if (response.refreshToken != null && !response.refreshToken.isEmpty()) {
                refreshToken = response.refreshToken;
            }

            if (response.accessToken != null && !response.accessToken.isEmpty()) {
                accessToken = response.accessToken;
            }

            // The tokens are saved before the credentials check starts, so the check sees them.
            saveAccount();

            SslPinning.init(activity);

            resetAuthState();
            startCredentialsCheck();

        } else {
            // With neither a response nor an error, nothing changes and any dialog stays open.
            if (error != null) {
                resetAuthState();
                showDialog(error.error, SnackbarHelper.SnackbarStyle.NEGATIVE);
            }
        }
    }

    protected void initColorStates() {
        // An empty state array matches every state, so errorTint is red in every state.
        errorTint = new ColorStateList(
                new int[][]{new int[0]},
                new int[]{UiUtils.getColorCompat(activity, R.color.red)}
        );
        // ColorStateList uses the first spec that matches, so the focused entry must come before
        // the catch-all empty one. In the other order, grey would always win.
        focusTint = new ColorStateList(
                new int[][]{new int[]{android.R.attr.state_focused}, new int[0]},
                new int[]{
                        UiUtils.getColorCompat(activity, R.color.blue),
                        UiUtils.getColorCompat(activity, R.color.grey34)
                }
        );
    }

    protected boolean isCertError(String error) {
        // Both tests are substring checks on the message text, such as a wrapped exception's
        // toString().
        return error.contains("CertPathValidatorException") || error.contains("was not verified");
    }

    /**
     * Certificate and SSL errors are never shown here, and neither are strings of 8 characters or
     * fewer.
     */
    protected void handleError(String error) {

        if (isReportableError(error)) {

            String errorMessage = parseErrorMessage(error);
            showDialog(errorMessage, SnackbarHelper.SnackbarStyle.NEGATIVE);

        }
    }

    protected boolean isSslError(String error) {
        // Matches either the exception's name or the decimal text of the forbidden-connection
        // number anywhere in the string.
        return error.contains(AuthUtils.SSL_PROTOCOL_EXCEPTION.errorName) || error.contains(Integer.toString(AuthUtils.CONNECTION_FORBIDDEN.errorNumber));
    }

    protected String parseErrorMessage(String errorMessage) {
        // Strips the "NOT OK: " status prefix
        if (errorMessage.length() > 8 && errorMessage.contains("NOT OK")) {
            // Example: "NOT OK: timeout" has 15 characters and becomes "timeout", because "NOT OK:
            // " is 8 characters.
            errorMessage = errorMessage.substring(8);
        }
        if (errorMessage.contains(AuthUtils.AUTHENTICATION_ERROR.errorName)) {
            errorMessage = LocalizedStrings.getString(activity, 39);
        }
        return errorMessage;
    }

    // 0 = OK, 1 = NOT OK, 2 = anything else
    protected int statusCodeOf(String status) {
        // Example: "OK" gives 0, "NOT OK: x" gives 1, and "" or "ok" gives 2, since compareTo is
        // case-sensitive.
        int statusCode = 2;
        if (status.compareTo("OK") == 0) {
            statusCode = 0;
        }
        if (status.startsWith("NOT OK")) {
            statusCode = 1;
        }
        return statusCode;
    }

    /**
     * Refreshes the stored last-change date, then records status 0 for steps -1 and 0. With no
     * preferences, neither happens.
     */
    protected void markServerStepsPassed() {
        updateLastChangeDate();
        if (preferences != null) {
            preferences.setStepStatus(-1, 0);
            preferences.setStepStatus(0, 0);
        }
    }

    protected void markCredentialsStepPassed() {
        updateLastChangeDate();
        if (preferences != null)
            preferences.setStepStatus(1, 0);
    }

    protected void finishSession() {
        // moduleFactory must already be set; it is dereferenced with no check.
        AppPreferences recorder = moduleFactory.createAccountRecorder(activity);

        if (recorder != null) recorder.saveCurrentAccount(accountHelper.getAppTitle());

        // A negative webserviceVersion means no webservice version is stored.
        if (webserviceVersion >= 0) {
            AppPreferences.setWebserviceVersion(activity, webserviceVersion);
        }

        // The pinned key is copied only when SslPinning holds a non-empty hex value.
        savePublicKey();

        // The webservice is bound last, after the account, version and key have been stored.
        moduleFactory.bindWebservice(activity, apiRequest);
    }

    protected void startFromIntent() {
        // Must come first: verifyIfRequested() chooses its branch from the authCode that this call
        // sets.
        readAuthorizationResponse();
        verifyIfRequested();
    }

    protected void restartMainActivity() {
        Intent restartIntent = new Intent(activity, moduleFactory.getActivityClass(activity));

        // CLEAR_TOP removes activities above the target if it is already in the task. Otherwise a
        // new instance is stacked on top.
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The force-logout flag is cleared before the restart, so the new activity does not see it
        // still set.
        AppPreferences.setForceLogout(activity.getApplicationContext(), false);
        activity.startActivity(restartIntent);
        activity.finish();
    }

    protected void startAuthorizationFlow() {
        showProgress();
        // accessToken is cleared and the account is stored before authorization starts. Note that
        // saveAccount() may finish the activity here.
        accessToken = null;
        readFields();
        saveAccount();

        final AuthManager authManager = AuthManager.getInstance();

        // The current activity class is passed for both class parameters.
        authManager.initialize(
                activity,
                activity.getClass(),
                activity.getClass(),
                redirectScheme,
                accountHelper,
                moduleFactory.usesDefaultAuthFlow()
        );

        try {
            authManager.startAuthorization(activity, authCode, codeVerifier, refreshToken, this);
        } catch (ActivityNotFoundException ex) {
            DebugLog.logDebug(getClass().getName(), "No suitable browser is available to perform the authorization flow");
            resetAuthState();
        }
    }

    protected boolean hasClientCertificate() {
        return (preferences != null
                && preferences.getClientCertificate() != null
                && !preferences.getClientCertificate().isEmpty()
        );
    }

    protected boolean hasAccessTokenInIntent() {
        // Only checks that the URI fragment contains the text. For example,
        // "#access_token=x&state=y" matches, while a null URI or a URI with no fragment gives
        // false.
        return activity.getIntent().getData() != null
                && activity.getIntent().getData().getFragment() != null
                && activity.getIntent().getData().getFragment().contains("access_token");
    }

    protected boolean hasIdTokenInIntent() {
        return activity.getIntent().getData() != null
                && activity.getIntent().getData().getFragment() != null
                && activity.getIntent().getData().getFragment().contains("id_token");
    }

    protected boolean isManagedAutoLogin() {
        // parseBoolean is true only for "true", in any letter case. "yes" or "1" count as false.
        return ManagedConfig.isLoaded(activity)
                && ManagedConfig.getSettings(activity) != null
                && ManagedConfig.getSettings(activity).autoLogin != null
                && Boolean.parseBoolean(ManagedConfig.getSettings(activity).autoLogin);
    }

    private boolean isReportableError(String error) {
        return !isCertError(error) && !isSslError(error) && error.length() > 8;
    }

    private void verifyIfRequested() {
        // The branch runs when the extra is true, or when the intent, its extras or the extra
        // itself is absent. It is skipped only when the extra is present and false.
        if ((activity.getIntent() != null && activity.getIntent().getExtras() != null
                && activity.getIntent().getExtras().get("shouldExecuteVerification") != null
                && activity.getIntent().getExtras().getBoolean("shouldExecuteVerification")
        ) || (activity.getIntent() == null
                || activity.getIntent().getExtras() == null
                || activity.getIntent().getExtras().get("shouldExecuteVerification") == null)) {
            // Without an authorization code, the flow goes straight to the credentials check. With
            // one, the form is read and hybrid-flow settings are requested, passing whether an
            // access token is held.
            if (authCode == null || authCode.isEmpty()) {
                startCredentialsCheck();
            } else {
                readFields();
                requestHybridFlowSettings(accessToken != null && !accessToken.isEmpty());
            }
            clearVerificationRequest();
        }
    }

    private void clearVerificationRequest() {
        // After this, hasAccessTokenInIntent() and hasIdTokenInIntent() return false, because the
        // intent no longer has data.
        activity.getIntent().removeExtra("shouldExecuteVerification");
        activity.getIntent().setData(null);
    }

    private void updateLastChangeDate() {
        Date accountModificationDate = accountHelper.getLastChangeDate(accountHelper.getAppTitle());
        if (preferences != null && accountModificationDate != null) {
            preferences.setCurrentAccountLastChangeDate(accountModificationDate);
        }
    }

    private void savePublicKey() {
        if (SslPinning.publicKeyHex != null && !SslPinning.publicKeyHex.isEmpty())
            AppPreferences.setPublicKeyServerCertificate(activity, SslPinning.publicKeyHex);
    }

    private void readAuthorizationResponse() {
        // Clearing these first means a stale code from an earlier pass cannot survive a response
        // that carries none. accessToken, however, is kept when there is no response.
        authCode = null;
        codeVerifier = null;

        net.openid.appauth.AuthorizationResponse response = net.openid.appauth.AuthorizationResponse.fromIntent(activity.getIntent());

        if (response != null) {
            // In restricted mode the token is the id token, otherwise the access token.
            if (moduleFactory.isRestricted()) {
                accessToken = response.idToken;
            } else {
                accessToken = response.accessToken;
            }

            // codeVerifier is set only together with a non-empty authCode. Both start as null.
            if (response.authorizationCode != null && !response.authorizationCode.isEmpty()) {
                authCode = response.authorizationCode;
                codeVerifier = response.request.codeVerifier;
            }
        }
    }

    public void dismissAuth() {
        resetAuthState();
    }

    public void resetAuthState() {
        // Safe to call repeatedly: the flag is a plain assignment, and cancelTimeout() and the
        // isShowing() check do nothing on a second call.
        authInProgress = false;
        cancelTimeout();
        if (progressDialog != null && progressDialog.getDialog().isShowing())
            try {
                progressDialog.getDialog().dismiss();
            } catch (IllegalArgumentException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
            }
    }

}
