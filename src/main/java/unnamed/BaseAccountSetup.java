/*
 * Drives an account setup screen where the user enters a webservice URL. initialize resets state,
 * binds views from the root view or the activity, fills labels and suggestions, attaches listeners
 * and then loads any stored URL. Edits pass through a watcher that corrects the scheme, re-reads
 * the field and enables continue only for a valid URL. The continue button, the keyboard done
 * action and the snackbar retry all end in saveAndContinue, which registers or updates the account
 * and then starts the navigator. Any view lookup may yield null, so each use checks first.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.pelbefen.preference.screen.AboutActivityThirdPartyLicenses;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseAccountSetup extends AuthFlowPresenter implements GlobalListener {
    protected int imageResId;
    protected int tabletImageResId;
    protected int logoResId;
    public ImageView imageView;
    public ImageView imageViewTablet;
    public ImageView logoImage;
    public TextView urlTextView;
    public Button continueButton;
    public AutoCompleteTextView urlEditText;
    public TextView copyrightText;
    public TextView copyrightLink;
    public TextView privacyPolicyLink;
    public CoordinatorLayout coordinatorLayout;
    public Snackbar snackbar;
    public AccountConfig settings;
    public TaskCallback navigator;
    public String accountName;
    public String url;
    private final String schemeSeparator = "://";
    private final String httpsScheme = "https";
    public final String httpsPrefix = httpsScheme + schemeSeparator;

    /**
     * accountName starts as the app title from the new AccountAuthenticator, and every lookup and
     * save below uses it as the account name.
     */
    public BaseAccountSetup(Activity activity, View rootView, AccountConfig settings, TaskCallback navigator, int imageResId, int tabletImageResId, int logoResId) {
        this.activity = activity;
        this.rootView = rootView;
        this.imageResId = imageResId;
        this.tabletImageResId = tabletImageResId;
        this.logoResId = logoResId;
        this.accountHelper = new AccountAuthenticator(this.activity, settings);
        this.settings = settings;
        this.accountName = accountHelper.getAppTitle();
        this.navigator = navigator;
    }

    @Override
    public void initialize() {
        // Reset on every initialize; loadSettings then overwrites url from a stored account if
        // one exists.
        this.url = "";
        this.preferences = new AppPreferences(activity);
        this.requestId = 0;
        this.snackbar = null;
        // Order matters here. Views are bound before refreshUi and bindListeners touch them.
        // loadSettings runs last, so putting the stored URL into the field fires the already
        // attached watcher, which updates url and the button.
        bindViews();
        refreshUi();
        bindListeners();
        loadSettings();
    }

    /**
     * Any earlier snackbar is dismissed first, so only the latest message stays on screen. Its
     * action reruns saveAndContinue with the url already read.
     */
    @Override
    public void showDialog(String errorMessage, SnackbarHelper.SnackbarStyle style) {
        dismissSnackbar();
        snackbar = SnackbarHelper.createSnackbarWithAction(coordinatorLayout, errorMessage, false, style, getContinueLabel(), v -> onRetry(v));
        snackbar.show();
    }

    private void onRetry(View v) {
        saveAndContinue();
    }

    private String getContinueLabel() {
        return LocalizedStrings.getString(activity, 108);
    }

    public void dismissSnackbar() {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    /**
     * When the field was not found, url keeps its previous value.
     */
    @Override
    public void readFields() {
        if (urlEditText != null) {
            url = urlEditText.getText().toString();
        }
    }

    /**
     * The URL field, main image and URL label come from rootView; the rest come from the whole
     * activity.
     */
    public void bindViews() {
        bindUrlEditText();
        bindTextViews();
        continueButton = activity.findViewById(R.id.continueButton);
        bindImageView();
        bindTabletImage();
        bindLogoImage();
        coordinatorLayout = activity.findViewById(R.id.coordinatorLayout);
        ScrollView scrollView = activity.findViewById(R.id.preferenceAccountSetupScrollView);
        if (scrollView != null) {
            scrollView.setSmoothScrollingEnabled(true);
        }
    }

    /**
     * Without a stored account, url stays as it was, which is empty after initialize. The field is
     * set either way, which fires the URL watcher once it is attached.
     */
    public void loadSettings() {
        if (accountHelper.findAccount(accountName) != null) {
            url = accountHelper.getWebserviceUrl(accountName);
        }
        if (urlEditText != null) {
            urlEditText.setText(url);
        }
    }

    public TextWatcher createUrlWatcher() {
        return new TextWatcher() {
            // Text before the current edit, compared with the new length to tell typing from
            // deleting.
            private String previousText;
            private boolean editing = false;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                previousText = s.toString();
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no action needed here; preprocessing is done in afterTextChanged
            }

            public void afterTextChanged(Editable s) {
                // The setText below runs this watcher again. The flag makes that nested call
                // return at once, so the correction is not applied recursively.
                if (editing) {
                    return;
                }
                editing = true;

                if (urlEditText.getText().length() > previousText.length()) {
                    String currentText = urlEditText.getText().toString();
                    String replacementText = correctScheme(currentText);
                    if (!replacementText.equals(currentText)) {
                        urlEditText.setText(replacementText);
                        // Puts the cursor after the corrected text so typing continues at the end.
                        urlEditText.setSelection(replacementText.length());
                    }
                }
                // Runs after every outer edit, corrected or not, so url and the button follow the
                // field.
                readFields();
                updateContinueButton();
                editing = false;
            }
        };
    }

    public void addUrlWatcher() {
        if (urlEditText != null) {
            urlEditText.addTextChangedListener(createUrlWatcher());
        }
    }

    public void setContinueListener() {
        if (continueButton != null) {
            continueButton.setOnClickListener(view -> onContinueClicked(view));
        }
    }

    /**
     * Unlike the retry action, this reads the field before saving, so the currently typed url is
     * stored.
     */
    private void onContinueClicked(View v) {
        showView(urlEditText);
        readFields();
        saveAndContinue();
    }

    /**
     * The account already holds the new url when navigator.onStart runs.
     */
    public void saveAndContinue() {
        saveAccount();
        navigator.onStart();
    }

    /**
     * Checks the url field, not the text box, so it reflects new input only after readFields.
     */
    public void updateContinueButton() {
        if (continueButton != null) {
            continueButton.setEnabled(ApiRequest.isValidUrl(url));
        }
    }

    public void updateContinueButtonText() {
        if (continueButton != null) {
            String continueLabel = LocalizedStrings.getString(activity, 108);
            continueButton.setText(continueLabel);
        }
    }

    /**
     * showTextView skips null or empty text but still makes each found view visible.
     */
    public void bindLabels() {
        updateContinueButtonText();
        showTextView(urlTextView, LocalizedStrings.getString(activity, 115));
        String template = activity.getString(R.string.copyright);
        String copyright = String.format(template, 2023);
        showTextView(copyrightText, copyright);
        showView(copyrightLink);
        showView(privacyPolicyLink);
    }

    /**
     * An existing account keeps its stored username, client and password and gets only the new
     * url. A new account is registered with empty credentials. Both use the standard user type.
     */
    @Override
    public void saveAccount() {
        if (accountHelper.findAccount(accountName) != null) {
            accountHelper.updateAccount(accountName, url, accountHelper.getUsername(accountName), accountHelper.getClient(accountName), accountHelper.getPassword(accountName), "userTypeStandard");
        } else {
            accountHelper.registerAccount(accountName, url, "", "", "", "userTypeStandard");
        }
    }

    private void bindImageView() {
        imageView = rootView.findViewById(R.id.imageView);
        if (imageView != null) {
            imageView.setImageResource(imageResId);
        }
    }

    private void bindTabletImage() {
        imageViewTablet = activity.findViewById(R.id.imageViewTablet);
        if (imageViewTablet != null) {
            imageViewTablet.setImageResource(tabletImageResId);
        }
    }

    private void bindLogoImage() {
        logoImage = activity.findViewById(R.id.logoImage);
        if (logoImage != null) {
            logoImage.setImageResource(logoResId);
        }
    }

    private void bindUrlEditText() {
        urlEditText = rootView.findViewById(R.id.urlEditText);
        if (urlEditText != null) {
            urlEditText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));
        }
    }

    /**
     * Only the done action is consumed; returning false lets the framework handle the others. This
     * path skips readFields and saves the url last read by the watcher.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            showView(urlEditText);
            saveAndContinue();
            return true;
        }
        return false;
    }

    private void bindTextViews() {
        urlTextView = rootView.findViewById(R.id.urlTextView);
        copyrightText = activity.findViewById(R.id.copyrightText);
        copyrightLink = activity.findViewById(R.id.copyrightLink);
        privacyPolicyLink = activity.findViewById(R.id.privacyPolicyLink);
    }

    /**
     * Runs before any listener exists, so the button state here comes from the empty url set in
     * initialize.
     */
    private void refreshUi() {
        updateContinueButtonText();
        updateContinueButton();
        populateAccountSuggestions();
        bindLabels();
    }

    private void bindListeners() {
        addUrlWatcher();
        setContinueListener();
        setupCopyrightLink();
        setupPrivacyPolicyLink();
    }

    private void setupCopyrightLink() {
        if (copyrightLink != null) {
            // Adds underline to the existing paint flags rather than replacing them.
            copyrightLink.setPaintFlags(copyrightLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            copyrightLink.setOnClickListener(v -> openLicenses(v));
        }
    }

    private void openLicenses(View view) {
        Intent intent = new Intent(activity, AboutActivityThirdPartyLicenses.class);
        activity.startActivity(intent);
    }

    private void setupPrivacyPolicyLink() {
        if (privacyPolicyLink != null) {
            privacyPolicyLink.setPaintFlags(privacyPolicyLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            privacyPolicyLink.setOnClickListener(v -> openPrivacyPolicy(v));
        }
    }

    private void openPrivacyPolicy(View v) {
        // Opens the policy page in whichever app handles a view intent for it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.company.example/about/ethics/privacy-policy"));
        activity.startActivity(intent);
    }

    // Completes a typed scheme and removes a doubled slash or colon after it.
    private String correctScheme(String s) {
        if (s.toLowerCase().compareTo("http:") == 0) {
            return "http" + schemeSeparator;
        }
        if (s.toLowerCase().compareTo(httpsScheme) == 0) {
            return s.toLowerCase() + schemeSeparator;
        }

        String prefix = "http" + schemeSeparator;
        return s.replace(prefix + "/", prefix).replace(httpsPrefix + ":", httpsPrefix).replace(httpsPrefix + "/", httpsPrefix);
    }

    private void showView(TextView view) {
        // Null text keeps the current text and only forces visibility.
        showTextView(view, null);
    }

    private void showTextView(TextView view, String text) {
        if (view != null) {
            if (text != null && !text.isEmpty()) {
                view.setText(text);
            }
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Yields at most one suggestion, the stored URL of the account. With no account or an empty
     * URL, the dropdown gets an empty array.
     */
    protected void populateAccountSuggestions() {
        Account account = accountHelper.findAccount(accountName);
        Set<String> urls = new HashSet<>();

        if (account != null) {
            String webServiceUrl = accountHelper.getWebserviceUrl(account.name);
            if (webServiceUrl != null && !webServiceUrl.isEmpty()) {
                urls.add(webServiceUrl);
            }
        }

        String[] suggestions = urls.toArray(new String[0]);
        if (urlEditText != null) {
            urlEditText.setAdapter(new ArrayAdapter<>(activity, R.layout.drop_down_child, R.id.dropDownChild, suggestions));
        }
    }
}
