/*
 * Main settings list, built in order from subclass-supplied leading XML, optional managed-config
 * XML, then security, about and session XML. Each resume sets summaries, enables or hides security
 * toggles, binds listeners and refreshes subclass state. Preference changes call
 * refreshPreferenceState only while the fragment is resumed. Clicks open child fragments through
 * the host's FragmentListener or start activities. Screen-capture changes and logout send
 * app-internal broadcasts, which BaseReceiverActivity handles.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import unnamed.AppPreferences;
import unnamed.BaseNavigationActivity;
import unnamed.BinaryDialog;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import unnamed.ManagedConfig;
import unnamed.PreferenceProvider;
import com.pelbefen.tasks.coda.R;

/**
 * Main settings list; must listen for shared-preference changes only while resumed, registering in
 * onResume and unregistering in onPause.
 */
public abstract class SettingsMenuFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Built in attachHost by the subclass factory and used to update summaries and two-state
     * preferences.
     */
    protected AppPreferences preferenceHelper;
    private FragmentCounter navigator;
    protected FragmentListener fragmentNavigator;

    @Override
    protected void attachHost(final Context context) {
        bindHostContext(context);
        // The helper is built at attach time, so it exists before setUpMenu and
        // hideSecurityPreferences use it.
        initPreferenceHelper(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The subclass's own preference screens are added before the XML resources below.
        addLeadingPreferences();

        // The managed-config XML is added only once a managed configuration has been loaded.
        if(ManagedConfig.isLoaded(requireContext().getApplicationContext())) {
            addPreferencesFromResource(R.xml.preference_xenmobile);
        }

        addPreferencesFromResource(R.xml.preference_security);
        addPreferencesFromResource(R.xml.preference_about);

        addPreferencesFromResource(R.xml.preference_session);
    }

    @Override
    public void onResume() {
        super.onResume();
        setUpPreferences();
        // Registered on the same SharedPreferences instance that onPause unregisters from.
        PreferenceProvider.instance.getPreferences(getPreferenceManager().getContext())
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceProvider.instance.getPreferences(getPreferenceManager().getContext())
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The screen-capture, pass-code and untrusted-certificate preferences are used without null
     * checks, so the loaded XML must define them.
     */
    protected void bindPreferenceActions() {
        findPreference(AppPreferences.screenCaptureKey).setOnPreferenceChangeListener(this::onScreenCaptureChanged);

        findPreference(AppPreferences.passCodeLockKey).setOnPreferenceClickListener(this::onPassLockClicked);

        Preference clientCertificate = findPreference(AppPreferences.clientCertificateKey);
        if(clientCertificate != null) {
            clientCertificate.setOnPreferenceClickListener(this::onClientCertificateClicked);
        }

        findPreference(AppPreferences.allowUntrustedCertificatesKey).setOnPreferenceChangeListener(this::onUntrustedCertificatesChanged);

        Preference about = findPreference(AppPreferences.aboutKey);
        if(about != null) {
            about.setOnPreferenceClickListener(this::onTargetClicked);
        }

        Preference logout = findPreference(AppPreferences.logOutKey);
        if(logout != null) {
            logout.setOnPreferenceClickListener(this::onLogoutClicked);
        }
    }

    private boolean onScreenCaptureChanged(Preference preference, Object newValue) {
        // newValue is cast to boolean, which holds for two-state preferences. The setting is
        // stored before the broadcast.
        AppPreferences.setScreenCaptureEnabled(requireActivity(), (boolean) newValue);

        // BaseReceiverActivity receives this action and reapplies the secure window flag.
        Intent intent = new Intent(BaseNavigationActivity.buildActionName(requireContext(), "com.pelbefen.ENABLE_SCREEN_CAPTURE"));
        requireActivity().sendBroadcast(intent);
        return true;
    }

    private boolean onPassLockClicked(Preference preference) {
        // The tag names the fragment for the host's back stack.
        fragmentNavigator.onFragmentAdded(createPassLockFragment(), "PassLockFragment");
        return true;
    }

    private boolean onClientCertificateClicked(Preference preference) {
        fragmentNavigator.onFragmentAdded(new ClientCertificateFragment(), "ClientCertificateFragment");
        return true;
    }

    private boolean onUntrustedCertificatesChanged(Preference preference, Object newValue) {
        boolean allowed = (boolean) newValue;

        // Switching the option off clears stored verified hostnames; switching it on changes
        // nothing here.
        if (!allowed) {
            AppPreferences.clearVerifiedHostnames(requireActivity());
        }

        // Returning true lets the preference save the new value.
        return true;
    }

    private boolean onTargetClicked(Preference preference) {
        Intent intent = new Intent(getActivity(), getTargetClass());
        requireContext().startActivity(intent);
        return true;
    }

    private boolean onLogoutClicked(Preference preference) {
        showLogoutDialog();
        return true;
    }

    /**
     * The order matters: summaries first, then the security toggles, then listeners, then subclass
     * state.
     */
    public void setUpPreferences() {
        setUpMenu();

        hideSecurityPreferences();

        // The untrusted-certificates toggle is enabled only when mobile diagnostics permit revoked
        // certificates.
        boolean diagnosticsToggleEnabled = AppPreferences.getMobileDiagnostics(requireActivity()).allowRevokedCertificate;
        findPreference(AppPreferences.allowUntrustedCertificatesKey).setEnabled(diagnosticsToggleEnabled);

        bindPreferenceActions();

        refreshPreferenceState();
    }

    public void setUpMenu() {
        navigator.setCount(LocalizedStrings.getString(getActivity(), 0), navigator.getCount(this));

        // This array and the id array below are matched by position. For example, the third entry,
        // passCodeLockKey, is paired with 2.
        Preference[] preferenceGroups = {findPreference(AppPreferences.securityKey), findPreference(AppPreferences.screenCaptureKey),
                findPreference(AppPreferences.passCodeLockKey),
                findPreference(AppPreferences.allowUntrustedCertificatesKey), findPreference(AppPreferences.clientCertificateKey),
                findPreference(AppPreferences.aboutCategoryKey), findPreference(AppPreferences.aboutKey),
                findPreference(AppPreferences.sessionKey), findPreference(AppPreferences.logOutKey)};

        int[] preferenceGroupsResourceId = {
                1, 163,
                2,
                14,
                32,
                156, 33,
                150, 155
        };

        // Also called directly by BaseReceiverActivity when titles need refreshing.
        preferenceHelper.updatePreferenceSummaries(preferenceGroups, preferenceGroupsResourceId);
    }

    protected void hideSecurityPreferences() {
        final Preference[] securityPreferences = {
                findPreference(AppPreferences.allowUntrustedCertificatesKey),
                findPreference(AppPreferences.screenCaptureKey)
        };

        preferenceHelper.updateTwoStatePreferences(securityPreferences);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key change triggers the same refresh; the key is not inspected.
        refreshPreferenceState();
    }

    private void showLogoutDialog() {
        BinaryDialog decisionDialog = createLogoutDialog();
        decisionDialog.show();
    }

    private BinaryDialog createLogoutDialog() {
        // The dialog's title and message come from localized string indices.
        final BinaryDialog decisionDialog = new BinaryDialog(getContext(), LocalizedStrings.getString(getActivity(), 155), LocalizedStrings.getString(getActivity(), 151));
        decisionDialog.getPositiveButton().setOnClickListener((view) -> onLogoutConfirmed(decisionDialog, view));
        decisionDialog.getNegativeButton().setOnClickListener((view) -> onLogoutCancelled(decisionDialog, view));
        decisionDialog.create();
        return decisionDialog;
    }

    /**
     * Logs out, clears the DCIM directory, then broadcasts OPEN_LOGIN so the host starts login and
     * finishes. The dialog is cancelled last.
     */
    private void onLogoutConfirmed(BinaryDialog decisionDialog, View view) {
        new AppPreferences(getContext()).logOut();
        clearPassLockState();
        broadcastOpenLogin();
        decisionDialog.cancel();
    }

    /**
     * Static because cancelling only touches the dialog it is given.
     */
    private static void onLogoutCancelled(BinaryDialog decisionDialog, View view) {
        decisionDialog.cancel();
    }

    private void addLeadingPreferences() {
        int[] resources = getLeadingPreferenceResources();
        // A null array adds nothing; an empty one also adds nothing.
        if (resources != null) {
            for (int resource : resources) {
                addPreferencesFromResource(resource);
            }
        }
    }

    private void broadcastOpenLogin() {
        requireContext().sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(requireContext(), "com.pelbefen.OPEN_LOGIN")));
    }

    protected abstract AppPreferences createPreferenceHelper(final Context context);

    private void bindHostContext(final Context context) {
        navigator = (FragmentCounter) context;
        fragmentNavigator = (FragmentListener) context;
    }

    private void initPreferenceHelper(final Context context) {
        // Runs during attach, before onCreate and onResume use the helper.
        preferenceHelper = createPreferenceHelper(context);
    }

    protected abstract PassLockFragment createPassLockFragment();

    protected abstract Class<?> getTargetClass();

    /**
     * null means none; subclasses return preference XML resources to add first.
     */
    protected int[] getLeadingPreferenceResources() {
        return null;
    }

    /**
     * Hook run after setup and on every shared-preference change; empty by default.
     */
    protected void refreshPreferenceState() {

    }

}
