/*
 * Builds a username, client and password login form on top of AuthFlowPresenter, pre-filled from
 * any account stored under the app title. The constructor creates the account authenticator and
 * webservice URL. initialize() then binds views, sets labels, attaches listeners and loads the
 * saved values, in that order. Text watchers copy the field text into the value fields and enable
 * the continue button. The button, the keyboard's done action and the snackbar action all lead to
 * submitForm(), which saves the account and finishes the activity.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.accounts.Account;
import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;

/**
 * Base for a username / client / password login form. initialize() builds the form; submitForm()
 * stores the entered values in the account and finishes the activity.
 */
public abstract class CredentialsFormPresenter extends AuthFlowPresenter {

    /**
     * Provides the account type passed in saveAccount() and the config the authenticator is built
     * from.
     */
    protected AccountConfig accountConfig;
    private CoordinatorLayout coordinatorLayout;
    private Snackbar snackbar;
    protected int userImageRes;
    protected int tabletImageRes;
    protected int logoImageRes;
    private TextView usernameTextView;
    private TextView clientTextView;
    private TextView passwordTextView;

    protected EditText usernameEditText;
    protected EditText clientEditText;
    protected EditText passwordEditText;

    /**
     * Copies of the field text, refreshed by readFields(). saveAccount() writes these values, not
     * the views.
     */
    protected String usernameValue;
    protected String clientValue;
    protected String passwordValue;

    private TextView credentialsTextView;

    private TextView copyrightText;
    private TextView copyrightLink;
    private TextView privacyPolicyLink;

    protected Button continueButton;

    /**
     * Set once in the constructor and passed unchanged to every saveAccount() call.
     */
    protected String webserviceUrl;
    /**
     * Passed as is to the account in saveAccount().
     */
    protected String loginHint;

    protected ImageView userImageView;
    protected ImageView tabletImageView;
    protected ImageView logoImageView;

    /**
     * All fields are assigned before the authenticator is built, since getWebserviceUrl() depends
     * on it. An override of getWebserviceUrl() runs here, before any subclass field initializers
     * have run.
     */
    public CredentialsFormPresenter(Activity activity, View rootView, AccountConfig accountConfig, int userImageRes, int tabletImageRes, int logoImageRes) {
        this.activity = activity;
        this.accountConfig = accountConfig;
        this.rootView = rootView;
        this.userImageRes = userImageRes;
        this.tabletImageRes = tabletImageRes;
        this.logoImageRes = logoImageRes;
        // The authenticator is created from the activity and config given here, so
        // getWebserviceUrl() on the next line can already use it.
        accountHelper = new AccountAuthenticator(this.activity, accountConfig);
        // webserviceUrl holds whatever getWebserviceUrl() returns, which by default is the
        // webservice URL saved for the app title. Subclasses may override it.
        webserviceUrl = getWebserviceUrl();
    }

    @Override
    public void initialize() {

        // initialize() is the form's entry point. It replaces preferences with new ones and
        // resets the step and snackbar before any view work starts.
        preferences = new AppPreferences(activity);

        requestId = 0;
        snackbar = null;

        // Views are bound first so the later steps can find them. loadSavedAccount() runs after
        // setupListeners(), so its setText calls fire the new watchers, which copy the text back
        // and update the button.
        bindViews();
        resetUi();
        setupListeners();
        loadSavedAccount();

    }

    @Override
    public void readFields() {
        // A field that is not in the layout leaves its value from the earlier call or from
        // loadSavedAccount().
        if (usernameEditText != null)
            usernameValue = usernameEditText.getText().toString();
        if (clientEditText != null)
            clientValue = clientEditText.getText().toString();
        if (passwordEditText != null)
            passwordValue = passwordEditText.getText().toString();
    }

    public void bindViews() {
        coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
        ScrollView scrollView = activity.findViewById(R.id.scrollView);

        if (scrollView != null) {
            scrollView.setSmoothScrollingEnabled(true);
        }

        bindUsernameField();
        bindClientField();
        bindPasswordField();
        bindTextViews();
        hideCopyrightViews();
        setupUserImage();
        setupTabletImage();
        setupLogoImage();

        continueButton = activity.findViewById(R.id.continueButton);
    }

    public TextWatcher createTextWatcher() {
        // Each call returns a new watcher with its own state, so the three fields do not share the
        // updating flag. Whichever field it is attached to, it reads both the username and client
        // views.
        return new TextWatcher() {
            private String previousUsername;
            private boolean updating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousUsername = usernameEditText.getText().toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The client code is always kept in upper case
                String client=clientEditText.getText().toString();
                // Example: "abc1" is replaced with "ABC1" and the cursor moves to position 4.
                // setText runs the watchers again, but on that pass the text is already upper
                // case, so the loop stops.
                if (!client.toUpperCase().equals(client)) {
                    clientEditText.setText(client.toUpperCase());
                    clientEditText.setSelection(clientEditText.getText().toString().length());
                }
                String username =  usernameEditText.getText().toString();
                if (!username.equals(previousUsername)) {
                    previousUsername = username;
                }


            }

            // afterTextChanged is also reached through the upper-casing setText above, so
            // readFields() then sees the converted client text.
            @Override
            public void afterTextChanged(Editable s) {
                // The updating flag keeps a nested change on this same watcher from running
                // readFields() again while it is already running.
                if (!updating) {
                    updating = true;
                    readFields();
                    updateContinueButtonState();
                    updating = false;
                }
            }
        };
    }

    public void addTextWatchers() {
        // Called once, from setupListeners(). Each further call would attach another watcher to
        // each field.
        if (usernameEditText != null)
            usernameEditText.addTextChangedListener(createTextWatcher());

        if (clientEditText != null)
            clientEditText.addTextChangedListener(createTextWatcher());

        if (passwordEditText != null)
            passwordEditText.addTextChangedListener(createTextWatcher());
    }

    /**
     * The button is enabled only when a username and a password have been entered.
     */
    public void updateContinueButtonState() {
        if (continueButton != null)
            continueButton.setEnabled(!TextUtils.isEmpty(usernameValue) && !TextUtils.isEmpty(passwordValue));
    }

    public void setContinueButtonText() {
        if (continueButton != null)
            continueButton.setText(LocalizedStrings.getString(activity, 61));
    }

    public void setLabels() {
        setContinueButtonText();
        setTextIfNotNull(credentialsTextView, LocalizedStrings.getString(activity, 154));
        setTextIfNotNull(usernameTextView, LocalizedStrings.getString(activity, 72));
        setTextIfNotNull(clientTextView, LocalizedStrings.getString(activity, 73));
        setTextIfNotNull(passwordTextView, LocalizedStrings.getString(activity, 74));
    }

    /**
     * Closes the keyboard for each bound field, saves the latest text, then stores the account and
     * finishes the activity through saveAccount().
     */
    public void submitForm() {
        if (usernameEditText != null)
            hideKeyboard(usernameEditText);
        if (clientEditText != null)
            hideKeyboard(clientEditText);
        if (passwordEditText != null)
            hideKeyboard(passwordEditText);

        readFields();
        saveAccount();
    }

    @Override
    public void showDialog(String message, SnackbarHelper.SnackbarStyle style) {
        // Only the latest snackbar is kept; any earlier one is dismissed first.
        dismissSnackbar();
        // coordinatorLayout is never null-checked here. It comes from bindViews(), so initialize()
        // must have run first.
        snackbar = SnackbarHelper.createSnackbarWithAction(coordinatorLayout, message != null ? message : "", false, style, getDefaultErrorText(),
                (View view) -> onSnackbarAction(view));
        snackbar.show();
    }

    private void onSnackbarAction(View view) {
        submitForm();
    }

    public void dismissSnackbar() {
        if (snackbar != null)
            snackbar.dismiss();
    }

    public void loadSavedAccount() {
        // With no stored account, the values keep what they held before, null on first load.
        // setText(null) then shows an empty field.
        Account account = accountHelper.findAccount(accountHelper.getAppTitle());
        if (account != null)
            usernameValue = accountHelper.getUsername(accountHelper.getAppTitle());
        if (usernameEditText != null)
            usernameEditText.setText(usernameValue);
        if (account != null)
            clientValue = accountHelper.getClient(accountHelper.getAppTitle());
        if (clientEditText != null)
            clientEditText.setText(clientValue);
        if (account != null)
            passwordValue = accountHelper.getPassword(accountHelper.getAppTitle());
        if (passwordEditText != null)
            passwordEditText.setText(passwordValue);
    }

    @Override
    public void saveAccount() {
        // An existing account under the app title is updated; otherwise a new one is registered.
        // Both calls use the same arguments.
        if (accountHelper.findAccount(accountHelper.getAppTitle()) != null) {
            accountHelper.updateAccount(accountHelper.getAppTitle(), webserviceUrl, usernameValue, clientValue, passwordValue,
                    "userTypeStandard", accessToken, authCode, loginHint);
        } else {
            accountHelper.registerAccount(accountHelper.getAppTitle(), webserviceUrl, usernameValue, clientValue, passwordValue,
                    "userTypeStandard", accessToken, authCode, loginHint);
        }
        ((AuthenticatorActivity) activity).setAccountAuthenticatorResult(accountHelper.getAppTitle(), accountConfig.getAccountType());
        activity.finish();
    }

    protected String getWebserviceUrl() {
        return accountHelper.getWebserviceUrl(accountHelper.getAppTitle());
    }

    public void attachContinueListener() {
        if (continueButton != null)
            continueButton.setOnClickListener(view -> onContinueClick(view));
    }

    private void onContinueClick(View view) {
        submitForm();
    }

    private void setTextIfNotNull(TextView view, String text) {
        if (view != null) view.setText(text);
    }

    /**
     * On the first run, usernameValue and passwordValue are normally still null, so the continue
     * button starts disabled.
     */
    private void resetUi() {
        setContinueButtonText();
        updateContinueButtonState();
        setLabels();
        hideCopyrightViews();
    }

    private void setupListeners() {
        attachContinueListener();
        addTextWatchers();
    }

    private String getDefaultErrorText() {
        return LocalizedStrings.getString(activity, 152);
    }

    private void hideCopyrightViews() {
        if (copyrightText != null) copyrightText.setVisibility(View.GONE);
        if (copyrightLink != null) copyrightLink.setVisibility(View.GONE);
        if (privacyPolicyLink != null) privacyPolicyLink.setVisibility(View.GONE);
    }

    private void setupUserImage() {
        // The user image is looked up in rootView, while the tablet and logo images are looked up
        // in the whole activity.
        userImageView = rootView.findViewById(R.id.imageView);
        if (userImageView != null) userImageView.setImageResource(userImageRes);
    }

    private void setupTabletImage() {
        tabletImageView = activity.findViewById(R.id.imageViewTablet);
        if (tabletImageView != null) tabletImageView.setImageResource(tabletImageRes);
    }

    private void setupLogoImage() {
        logoImageView = activity.findViewById(R.id.logoImage);
        if (logoImageView != null) logoImageView.setImageResource(logoImageRes);
    }

    private void bindUsernameField() {
        usernameEditText = rootView.findViewById(R.id.usernameEditText);
        if (usernameEditText != null) {
            usernameEditText.setOnEditorActionListener((view, actionId, event) -> onUsernameEditorAction(view, actionId, event));
        }
    }

    private boolean onUsernameEditorAction(TextView view, int actionId, KeyEvent event) {
        // NEXT moves focus to the client field, and the keyboard is asked to stay visible only if
        // focus moved. Returning true consumes the action; other actions return false and get
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (clientEditText.requestFocus()) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return true;
        }
        return false;
    }

    private void bindClientField() {
        clientEditText = rootView.findViewById(R.id.clientEditText);
        if (clientEditText != null) {
            clientEditText.setOnEditorActionListener((view, actionId, event) -> onClientEditorAction(view, actionId, event));
        }
    }

    private boolean onClientEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_NEXT) {
            if (passwordEditText.requestFocus()) {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            return true;
        }
        return false;
    }

    private void bindPasswordField() {
        passwordEditText = rootView.findViewById(R.id.passwordEditText);
        if (passwordEditText != null) {
            passwordEditText.setOnEditorActionListener((view, actionId, event) -> onPasswordEditorAction(view, actionId, event));
        }
    }

    private boolean onPasswordEditorAction(TextView view, int actionId, KeyEvent event) {
        // DONE submits the form. submitForm() closes the keyboard again for every bound field.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(passwordEditText);
            submitForm();
            return true;
        }
        return false;
    }

    private void bindTextViews() {
        usernameTextView = rootView.findViewById(R.id.usernameTextView);
        clientTextView = rootView.findViewById(R.id.clientTextView);
        passwordTextView = rootView.findViewById(R.id.passwordTextView);
        credentialsTextView = rootView.findViewById(R.id.credentialsTextView);

        copyrightText = activity.findViewById(R.id.copyrightText);
        copyrightLink = activity.findViewById(R.id.copyrightLink);
        privacyPolicyLink = activity.findViewById(R.id.privacyPolicyLink);
    }


}
