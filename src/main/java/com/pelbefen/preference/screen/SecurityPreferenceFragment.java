/*
 * Shows the security settings screen loaded from an XML preference resource and wires its entries
 * on each resume. The host context, captured in attachHost, supplies the title tracker and the
 * navigator that receives the pass-lock and client-certificate screens. On resume it reports the
 * title, fills the summaries, enables the untrusted-certificate toggle according to a diagnostics
 * value, and then binds the listeners. Toggles write to AppPreferences, and the screen-capture
 * toggle also broadcasts an action built from the context.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import unnamed.AppPreferences;
import unnamed.BaseNavigationActivity;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;

public abstract class SecurityPreferenceFragment extends BasePreferenceFragment {

    protected FragmentListener navigator;

    private FragmentCounter screenTracker;

    @Override
    protected void attachHost(Context context) {
        // The context must implement FragmentListener and FragmentCounter, or the casts throw
        // ClassCastException.
        attachHosts(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_security);
    }

    @Override
    public void onResume() {
        super.onResume();

        // String index 1 is the same entry that MenuPreferenceFragment shows for its security row.
        String title = LocalizedStrings.getString(getActivity(), 1);
        screenTracker.setCount(title, screenTracker.getCount(this));

        setupPreferences();

        boolean untrustedCertificatesAllowed = AppPreferences.getMobileDiagnostics(requireActivity()).allowRevokedCertificate;
        // The toggle is enabled only while the diagnostics flag is true; findPreference is
        // dereferenced directly, so a resource without this key would throw here.
        findPreference(AppPreferences.allowUntrustedCertificatesKey).setEnabled(untrustedCertificatesAllowed);

        // Listeners are set again on every resume; each setter replaces the previous listener, so
        // duplicates do not pile up.
        bindPreferenceListeners();
    }

    private void bindPreferenceListeners() {
        findPreference(AppPreferences.screenCaptureKey).setOnPreferenceChangeListener((pref, newValue) -> onScreenCaptureChanged(pref, newValue));
        findPreference(AppPreferences.passCodeLockKey).setOnPreferenceClickListener(pref -> onPassLockClicked(pref));
        findPreference(AppPreferences.allowUntrustedCertificatesKey).setOnPreferenceChangeListener((pref, newValue) -> onUntrustedCertificatesToggled(pref, newValue));

        // Only the certificate entry is null-checked, so the resource may omit it; the other three
        // keys are dereferenced directly.
        Preference certificate = findPreference(AppPreferences.clientCertificateKey);
        if (certificate != null) {
            certificate.setOnPreferenceClickListener(pref -> onCertificateClicked(pref));
        }
    }

    private boolean onScreenCaptureChanged(Preference preference, Object newValue) {
        // newValue is cast to boolean, so this listener fits only a two-state preference;
        // returning true lets the preference store the new value.
        AppPreferences.setScreenCaptureEnabled(requireActivity(), (boolean) newValue);

        // The broadcast goes out after the stored value is updated, so a receiver that reads
        // AppPreferences sees the new setting.
        String action = BaseNavigationActivity.buildActionName(requireContext(), "com.pelbefen.ENABLE_SCREEN_CAPTURE");
        Intent intent = new Intent(action);
        requireActivity().sendBroadcast(intent);

        return true;
    }

    private boolean onPassLockClicked(Preference preference) {
        PassLockFragment passLockFragment = createPassLockFragment();
        navigator.onFragmentAdded(passLockFragment, "PassLockFragment");
        return true;
    }

    private boolean onUntrustedCertificatesToggled(Preference preference, Object newValue) {
        boolean isChecked = (boolean) newValue;
        // Switching the toggle off clears the stored verified hostnames; switching it on keeps
        // them.
        if (!isChecked) {
            AppPreferences.clearVerifiedHostnames(requireActivity());
        }
        return true;
    }

    private boolean onCertificateClicked(Preference preference) {
        ClientCertificateFragment clientCertificateFragment = new ClientCertificateFragment();
        navigator.onFragmentAdded(clientCertificateFragment, "ClientCertificateFragment");
        return true;
    }

    private void setupPreferences() {
        Preference captureScreen = findPreference(AppPreferences.screenCaptureKey);
        Preference passCodeLock = findPreference(AppPreferences.passCodeLockKey);
        Preference allowUntrustedCertificates = findPreference(AppPreferences.allowUntrustedCertificatesKey);
        Preference clientCertificateAlias = findPreference(AppPreferences.clientCertificateKey);
        Preference security = findPreference(AppPreferences.securityKey);

        AppPreferences appPreferences = new AppPreferences(getActivity());
        // The two arrays are parallel, pairing each preference with the string index at the same
        // position, for example security with 1 and clientCertificateAlias with 32.
        Preference[] prefs = { security, captureScreen, passCodeLock, allowUntrustedCertificates, clientCertificateAlias };
        int[] keys = new int[] { 1, 163, 2, 14, 32 };
        appPreferences.updatePreferenceSummaries(prefs, keys);
    }

    private void attachHosts(Context context) {
        this.screenTracker = (FragmentCounter) context;
        this.navigator = (FragmentListener) context;
    }

    /**
     * Subclass supplies the pass-lock screen that is pushed when the pass-code entry is clicked.
     */
    protected abstract PassLockFragment createPassLockFragment();

}
