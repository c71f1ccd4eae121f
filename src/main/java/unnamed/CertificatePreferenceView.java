/*
 * Adds a title, the stored alias and select and clear buttons to the end of the given view, which
 * must be a ViewGroup. Texts appear only once refreshTexts and reloadAlias run, so the owner calls
 * both after construction. The chosen alias lives in AppPreferences. Selecting clears it and tells
 * the listener, and the picker's reply arrives through onActivityResult, which the owner forwards.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Client certificate settings inside the given view: shows the stored alias, picks another one
 * with CertificateRequester (request code 0) or clears it.
 */
public class CertificatePreferenceView {
    private final Activity activity;
    private final CertificateListener listener;
    private final AppPreferences preferences;
    private final TextView titleView;
    private final TextView aliasView;
    private final Button selectButton;
    private final Button clearButton;

    public CertificatePreferenceView(Activity activity, View view, CertificateListener listener, AppPreferences preferences) {
        this.activity = activity;
        this.listener = listener;
        this.preferences = preferences;

        ViewGroup root = (ViewGroup) view;
        titleView = new TextView(activity);
        aliasView = new TextView(activity);
        selectButton = new Button(activity);
        clearButton = new Button(activity);
        root.addView(titleView);
        root.addView(aliasView);
        root.addView(selectButton);
        root.addView(clearButton);

        selectButton.setOnClickListener(v -> onSelectClicked());
        clearButton.setOnClickListener(v -> onClearClicked());
    }

    public void refreshTexts() {
        titleView.setText(LocalizedStrings.getString(activity, 50));
        selectButton.setText(LocalizedStrings.getString(activity, 51));
        clearButton.setText(LocalizedStrings.getString(activity, 52));
    }

    public void reloadAlias() {
        String alias = preferences.getClientCertificate();
        // An empty alias counts as none, so the placeholder text is shown and clearing is
        // disabled.
        boolean hasAlias = alias != null && !alias.isEmpty();
        aliasView.setText(hasAlias ? alias : LocalizedStrings.getString(activity, 49));
        clearButton.setEnabled(hasAlias);
    }

    /** Result of the request started in requestCertificate. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 matches requestCertificate; a canceled pick or any other code leaves the
        // stored alias as it was.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            String alias = data != null ? data.getStringExtra(CertificateRequester.EXTRA_ALIAS) : null;
            // CertificateRequester returns a null alias when the user picked none, so the stored
            // alias is cleared rather than set to an empty value.
            if (alias == null || alias.isEmpty()) {
                preferences.clearClientCertificate();
            } else {
                preferences.setClientCertificate(alias);
            }
            reloadAlias();
        }
    }

    public void requestCertificate(Fragment fragment) {
        // Started from the fragment, so the reply goes to that fragment's onActivityResult.
        fragment.startActivityForResult(createRequestIntent(fragment.requireActivity().getPackageName()), 0);
    }

    public static Intent createRequestIntent(String packageName) {
        // Builds an explicit intent naming CertificateRequester inside the given package.
        return new Intent().setClassName(packageName, CertificateRequester.class.getName());
    }

    private void onSelectClicked() {
        preferences.clearClientCertificate();
        reloadAlias();
        listener.onCertificateCleared();
    }

    private void onClearClicked() {
        preferences.clearClientCertificate();
        reloadAlias();
    }
}
