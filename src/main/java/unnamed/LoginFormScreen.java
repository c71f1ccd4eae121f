/*
 * Handles the server URL step of account setup on top of BaseAccountSetup. initialize picks one of
 * three paths: the navigator's auto login, tokens carried in the launch intent, or a
 * managed-configuration login. saveAndContinue checks the URL, reads its client and autologin
 * parameters, requires HTTPS and calls startLogin, which either jumps to onServerChecked or starts
 * a step task. Step results pass through onStepStatus, resolveAction and onStatusChanged; status 0
 * saves the account and restarts the main activity. url, username, client and the tokens are
 * shared state that saveAccount and saveClient write to the account.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import java.net.MalformedURLException;
import java.net.URL;

/*
 * Login view for entering the server URL, with support for selecting
 * a client certificate.
 */

public class LoginFormScreen extends BaseAccountSetup {
	/**
	 * When true, initialize skips all intent handling and only calls navigator.onStart.
	 */
	private final boolean autoLogin;

	private final CertificateListener certificateListener;
	/**
	 * One slot for every dialog this class shows; dismissDialog cancels whichever was stored last.
	 */
	private BaseDialog dialog;
	/**
	 * Client parameter read from the URL; loadSettings resets it to null, and
	 * onIdsParametersResult saves an empty client while it is null or empty.
	 */
	private String clientParam;
	/**
	 * Together with client, starts empty; empty values make saveAccount keep what the stored
	 * account already has.
	 */
	private String username;
	private String client;
	private String appTitle;
	/**
	 * Set after the first initialize, so a later call does not run the managed auto login again.
	 */
	private boolean initialized;

	private StepCheckTask loadTask;

	/**
	 * Set by onIdsParametersResult so that onStatusChanged skips the shake and the tint;
	 * saveAndContinue clears it for each manual attempt.
	 */
	private boolean skipFeedback;

	public LoginFormScreen(Activity activity, View root, AccountConfig config,
			final CertificateListener certificateListener, BaseAppComponent module, TaskCallback navigator, int imageResId,
			int tabletImageResId, int logoResId, boolean autoLogin, String redirectScheme) {
		super(activity, root, config, navigator, imageResId, tabletImageResId, logoResId);

		this.redirectScheme = redirectScheme;
		this.certificateListener = certificateListener;
		this.moduleFactory = module;
		this.autoLogin = autoLogin;
		this.username = "";
		this.client = "";
		this.appTitle = this.accountHelper.getAppTitle();
	}

	@Override
	public void initialize() {
		super.initialize();

		webserviceVersion = AppPreferences.getWebserviceVersion(activity);

		if (!autoLogin) {
			startFromIntent();

			// Tokens in the launch intent take precedence. Otherwise the managed auto login runs
			// only on the first initialize and not right after a logout.
			if (this.hasAccessTokenInIntent() || this.hasIdTokenInIntent()) {
				startWithStoredCredentials();
			} else if (!initialized) {
				if (!this.isAfterLogout()) {
					if (isManagedAutoLogin()) {
						saveAndContinue();
					}
				}
			}
		} else {
			navigator.onStart();
		}

		initialized = true;
	}

	/**
	 * Reload the managed configuration and recreate the webservice clients.
	 */
	@Override
	public void loadSettings() {
		super.loadSettings();

		CredentialsInfo settings = ManagedConfig.getSettings(activity.getApplicationContext());
		// Only non-empty managed values that differ from the current ones count as a change. They
		// replace url, username and client and show a notice, before the webservices are rebuilt
		// with that url.
		if (hasChanged(settings)) {
			this.url = settings.serverUrl;
			this.username = settings.username;
			this.client = settings.client;
			dialog = UiUtils.createHtmlDialog(activity, "", LocalizedStrings.getString(activity, 158));
			dialog.show();
		}

		if (moduleFactory != null) {
			this.apiRequest = moduleFactory.createWebservice(activity, url, moduleFactory.getNamespace(activity), "");
			this.altApiRequest = moduleFactory.createWebservice2(activity, url, moduleFactory.getNamespace(activity), "");
		}

		if (urlEditText != null)
			urlEditText.setText(url);

		// The request counter restarts at zero and the URL client is forgotten whenever settings
		// are reloaded.
		this.requestId = 0;
		this.preferences = new AppPreferences(activity);
		this.clientParam = null;
	}

	/**
	 * Hides and disables the back button in landscape.
	 */
	@Override
	public void bindViews() {
		super.bindViews();

		ImageButton backButton = activity.findViewById(R.id.backButton);
		if (backButton != null && UiUtils.isLandscape(activity)) {
			backButton.setVisibility(View.INVISIBLE);
			backButton.setEnabled(false);
		}
	}

	@Override
	public void setContinueListener() {
		if (continueButton != null)
			continueButton.setOnClickListener(view -> onContinueClick(view));
	}

	private void onContinueClick(final View view) {
		saveAndContinue();
	}

	/** Validate the entered URL and continue with the login. */
	@Override
	public void saveAndContinue() {
		this.hideKeyboard(this.urlEditText);
		skipFeedback = false;

		this.dismissSnackbar();

		if (urlEditText != null) {
			this.url = urlEditText.getText().toString();

			if (ApiRequest.isValidUrl(this.url)) {
				// The client and autologin parameters are read from the URL before readFields, so
				// apiRequest already carries the client.
				this.readClientFromUrl(this.url);
				this.readAutoLogin(this.url);
				AppPreferences.addLatestUrl(activity, this.url);
				this.readFields();

				SslPinning.serverCert = null;
				if (this.url.startsWith("https://")) {
					this.startLogin();
				} else {
					// Only HTTPS connections are allowed.
					this.dialog = UiUtils.createHtmlDialog(
							this.activity,
							LocalizedStrings.getString(activity, 116),
							this.activity.getResources().getString(R.string.connection_not_allowed));
					dialog.show();
				}
			} else {
				// If not accepted URL, display message.
				showDialog(LocalizedStrings.getString(activity, 40), SnackbarHelper.SnackbarStyle.NEGATIVE);
			}
		}
	}

	public void getContinueLabel() {
		this.dismissDialog();
	}

	public void bindImageView() {
		this.dismissDialog();
	}

	@Override
	public void onStepStatus(String status) {
		// statusCodeOf turns the message into a code, and resolveAction may change a 0 into 1
		// before the UI reacts.
		onStatusChanged(resolveAction(status, statusCodeOf(status)));
	}

	/** Re-enable the continue button. */
	@Override
	public void dismissAuth() {
		super.dismissAuth();

		if (continueButton != null)
			continueButton.setEnabled(true);
	}

	@Override
	public void readFields() {
		super.readFields();

		// Both webservices get the URL just read, because they were built with the URL from
		// loadSettings.
		if (apiRequest != null)
			apiRequest.setUrl(this.url);
		if (altApiRequest != null)
			altApiRequest.setUrl(this.url);
	}

	@Override
	public void onServerChecked() {
		// The account is saved and the server steps are marked before the refresh handler runs;
		// the module may return no handler, in which case nothing else starts.
		this.saveAccount();
		this.markServerStepsPassed();

		WebserviceRefreshTask created = this.moduleFactory.createHandler(activity, apiRequest, this);
		if (created != null)
			created.execute();
	}

	@Override
	public void onHybridFlowSettingsResult(Object response) {
		// Any other response type is ignored. An error string first clears and saves the tokens,
		// so a failed flow leaves none stored.
		if (response instanceof SoapObject) {
			this.startAuthorizationFlow();
		} else if (response instanceof String) {
			this.clearTokens();
			this.handleError((String) response);
		}
	}

	@Override
	public void clearTokens() {
		this.accessToken = null;
		this.refreshToken = null;
		this.authCode = null;
		this.saveAccount();
	}

	@Override
	public void requestHybridFlowSettings(boolean hasAccessToken) {
		this.readFields();
		this.saveAccount();

		// The client comes from the field, while startCredentialsCheck reads it from the stored
		// account instead.
		this.apiRequest.setCredentials(null, this.client, null, this.accessToken);
		new HybridFlowSettingsTask(this.activity, this.apiRequest, this, this.settings).execute();
	}

	/** Continue with the next step only if IDS is configured and enabled. */
	@Override
	public void onIdsParametersResult(Object result) {
		// Stops when the result is missing or an error string, or when IDS is not both configured
		// and enabled; only the error string is reported, and the other cases go back to
		// navigator.onStart.
		if (result == null || result instanceof String || !AppPreferences.isIdsConfigured(activity)
				|| !AppPreferences.isIdsEnabled(activity)) {
			if (result instanceof String) {
				this.handleError((String) result);
			} else
				navigator.onStart();
			return;
		}

		if (this.clientParam == null || this.clientParam.isEmpty())
			this.saveClient("");

		skipFeedback = true;
		this.startAuthorizationFlow();
	}

	/** Update the stored account or register a new one. */
	@Override
	public void saveAccount() {
		// An existing account keeps its password, and its stored username or client when the field
		// is empty; a new account is registered with an empty password.
		if (accountHelper.findAccount(appTitle) != null) {
			accountHelper.updateAccount(appTitle, url, username.isEmpty() ? accountHelper
			        .getUsername(appTitle) : username, client.isEmpty() ? accountHelper.getClient(appTitle) : client,
			        accountHelper.getPassword(appTitle), "userTypeStandard", accessToken,
			        authCode, refreshToken);

		} else {
			accountHelper.registerAccount(appTitle, url, username, client, "",
			        "userTypeStandard", accessToken, authCode, refreshToken);
		}
	}

	@Override
	public void startCredentialsCheck() {
		if (refreshTask != null)
			refreshTask.cancel(true);
		refreshTask = null;

		// Each new task gets a fresh requestId, and the previous refresh task is cancelled first,
		// so at most one runs.
		requestId++;
		this.apiRequest.setCredentials(null, accountHelper.getClient(appTitle), null, accessToken);

		this.refreshTask = this.moduleFactory.createStepTask(activity, this, 1, false, requestId);
		authInProgress = true;
		if (refreshTask != null)
			refreshTask.execute();
	}

	@Override
	public void onGlobalEvent(String xmlResult) {
		if (isCertError(xmlResult))
			this.showTrustHostDialog();
	}

	public void startAuth(int step, boolean stopTimeout) {
		// Disabled until dismissAuth re-enables it.
		if (continueButton != null)
			continueButton.setEnabled(false);

		this.readFields();
		this.startTask(step, stopTimeout);
	}

	/** Cancel any running step task and start a new one. */
	public void startTask(int step, boolean stopTimeout) {
		if (loadTask != null)
			loadTask.cancel(true);
		loadTask = null;

		requestId++;
		loadTask = this.moduleFactory.createStepTask(activity, this, step, stopTimeout, requestId);
		authInProgress = true;
		if (loadTask != null)
			loadTask.execute();
	}

	/**
	 * Status 0 completes the login. Other statuses reveal the tablet image and the continue button
	 * only while pendingReveal is set, and pendingReveal is cleared after every status.
	 */
	public void onStatusChanged(int status) {
		switch (status) {
		case 0:
			markServerStepsPassed();
			markCredentialsStepPassed();
			saveAccount();
			finishSession();
			this.restartMainActivity();
			break;
		default:
			if (!pendingReveal || imageViewTablet == null || continueButton == null)
				break;

			imageViewTablet.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.VISIBLE);
		}

		if (!skipFeedback) {
			shakeOnError(status);
			setTintForState(status);
		}

		pendingReveal = false;
	}

	/** Result of the certificate request started in requestCertificate(...). */
	public void onCertificateResult(int code, int result, Intent data) {
		// Request code 0 matches requestCertificate. An empty or missing alias clears the stored
		// certificate, while a chosen one is stored and a server check follows one second later.
		if (code == 0 && result == Activity.RESULT_OK) {
			String alias = data != null ? data.getStringExtra(CertificateRequester.EXTRA_ALIAS) : null;
			if (alias == null || alias.isEmpty()) {
				preferences.clearClientCertificate();
			} else {
				this.preferences.setClientCertificate(alias);
				this.startServerCheckDelayed();
			}
		}
	}

	public void requestCertificate(final androidx.fragment.app.Fragment fragment) {
		Intent certSelect = CertificatePreferenceView.createRequestIntent(fragment.requireActivity().getPackageName());
		fragment.startActivityForResult(certSelect, 0);
	}

	/** Implicit sign-in: the tokens come in the fragment of the redirect, which AppAuth does not read. */
	private void startWithStoredCredentials() {
		// Prefixing "?" lets Uri parse the fragment as a query: the fragment
		// "access_token=abc&x=1" becomes "?access_token=abc&x=1", whose access_token parameter is
		// "abc". A restricted module reads id_token instead. Clearing the intent data stops a
		// later initialize from using the same tokens again.
		Uri tokens = Uri.parse("?" + activity.getIntent().getData().getFragment());
		this.accessToken = tokens.getQueryParameter(moduleFactory.isRestricted() ? "id_token" : "access_token");
		this.authCode = null;
		activity.getIntent().setData(null);
		startCredentialsCheck();
	}

	/** Auto-set client from url, if present. */
	private void readClientFromUrl(String url) {
		// Example: a URL with client=abc sets the client on apiRequest and saves it to the
		// account; without the parameter nothing changes.
		this.clientParam = ApiRequest.getParameterFromUrl(url, "client");

		if (this.clientParam != null && !this.clientParam.isEmpty()) {
			this.apiRequest.setCredentials("", this.clientParam, "");
			this.saveClient(this.clientParam);
		}
	}

	private void readAutoLogin(String url) {
		// Read auto login param, and set up auto login if present in URL
		boolean autoLogin = Boolean.parseBoolean(ApiRequest.getParameterFromUrl(url, "autologin"));
		AppPreferences.setAutoLoginWithoutCredentials(activity, autoLogin);
	}

	private void startServerCheckDelayed() {
		new Handler().postDelayed(() -> this.startServerCheck(), 1000);
	}

	private void startServerCheck() {
		startTask(0, false);
	}

	/** Update account or register new one with given client. */
	private void saveClient(String client) {
		if (accountHelper.findAccount(appTitle) != null) {
			accountHelper.updateAccount(appTitle, url, username.isEmpty() ? accountHelper
			        .getUsername(appTitle) : username, client, accountHelper.getPassword(appTitle), "userTypeStandard");
		} else {
			accountHelper.registerAccount(appTitle, url, username, client, "",
			        "userTypeStandard");
		}
	}

	private void shakeOnError(int status) {
		if (status != 1 || this.urlEditText == null)
			return;
		this.urlEditText.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
	}

	private void setTintForState(int state) {
		if (this.urlEditText == null)
			return;

		if (state == 1) {
			urlEditText.setBackgroundTintList(errorTint);
		} else
			urlEditText.setBackgroundTintList(focusTint);
	}

	/**
	 * Ask the user whether to trust the server's host; on confirmation the
	 * host is stored and the request is retried.
	 */
	private void showTrustHostDialog() {
		dialog = UiUtils.createDialog(activity,
		        LocalizedStrings.getString(activity, 15),
		        LocalizedStrings.getString(activity, 16),
		        null,
		        LocalizedStrings.getString(activity, 20),
		        LocalizedStrings.getString(activity, 47),
		        new View.OnClickListener() {
			        @Override
			        public void onClick(View view) {
				        try {
					        // A malformed URL only skips storing the host; untrusted certificates
					        // are still allowed and the retry still runs.
					        AppPreferences.addVerifiedHostname(activity, new URL(url).getHost());
				        } catch (MalformedURLException e) {
					        DebugLog.logDebug(getClass().getName(), e.getMessage());
				        }

				        new AppPreferences(activity).setAllowUntrustedCertificates(true);
				        dialog.cancel();

				        if (moduleFactory != null && moduleFactory.isEnabled())
					        onServerChecked();
				        else
					        startTask(0, false);

			        }
		        }, null);

		this.dialog.show();
	}

	/**
	 * Null settings never count as changed. Example: managed username "u2" with current "u1" is a
	 * change even when the managed URL is empty.
	 */
	private boolean hasChanged(CredentialsInfo next) {
		return next != null && 
				(	(!next.serverUrl.isEmpty() 	&& !this.url.equals(next.serverUrl)) ||
					(!next.username.isEmpty()&& !this.username.equals(next.username)) ||
					(!next.client.isEmpty() 	&& !this.client.equals(next.client)) );
	}

	protected void startLogin() {
		// An enabled module skips the server check step and goes straight to onServerChecked.
		if (moduleFactory.isEnabled()) {
			onServerChecked();
		} else
			startAuth(0, false);
	}

	/**
	 * On status 0 a rooted device that the server's diagnostics do not allow
	 * turns the result into a failure; on status 1 the message is checked for
	 * certificate errors and handled as an error.
	 */
	protected int resolveAction(String msg, int result) {
		switch (result) {
			case 0:
				if (SslPinning.mobileDiagnostics != null) {
					boolean allowRootedDevice = SslPinning.mobileDiagnostics.allowRootedDevice;
					int errorCode = -1;
					int messageId;
					// Only the rooted-device case sets an error code, so any other device keeps
					// result 0.
					if (!allowRootedDevice && RootDetector.isRooted(activity.getApplicationContext())) {
						errorCode = 103;
						messageId = 128;
					} else {
						messageId = -1;
					}
					if (errorCode > 0) {
						showDialog(LocalizedStrings.getString(activity, messageId), SnackbarHelper.SnackbarStyle.NEGATIVE);
						return 1;
					}
				}
				break;
			case 1:
				// Certificate handling runs before the general error handling for the same
				// message.
				handleCertificateError(msg);
				handleError(msg);
				break;
			default:
				break;
		}

		return result;
	}

	/** Dismiss the open dialog, if any. */
	private void dismissDialog() {
		if (dialog != null)
			dialog.cancel();
	}

	private void handleCertificateError(String message) {
		onGlobalEvent(message);
		// A certificate error opens the trust dialog, and an SSL error also tells the listener to
		// drop the selected client certificate.
		requestCertificateOnSslError(message);
	}

	private void requestCertificateOnSslError(String message) {
		if (isSslError(message))
			certificateListener.onCertificateCleared();
	}

	/** Whether the screen was opened right after a logout. */
	private boolean isAfterLogout() {
		Bundle resume;
		if (this.activity.getIntent().getExtras() != null) {
			resume = this.activity.getIntent().getExtras();
			// Only the presence of the extra matters; its value is never read.
			if (resume.containsKey("isCommingAfterLogout"))
				return true;
		}

		return false;
	}
}
