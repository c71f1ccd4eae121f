/*
 * Shows the session settings screen and lets the user end the session through a confirmation
 * dialog. After attachHost stores the host as tracker and navigator, each resume reports the
 * title, fills the summaries and binds the log-out entry. Confirming clears the stored account and
 * step statuses, calls clearPassLockState, broadcasts a login action and closes the dialog.
 * Cancelling only closes the dialog.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.preference.Preference;

import unnamed.AppPreferences;
import unnamed.BaseNavigationActivity;
import unnamed.BinaryDialog;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;

public abstract class SessionPreferenceFragment extends BasePreferenceFragment {

    protected FragmentListener navigator;

    private FragmentCounter screenTracker;

    @Override
    protected void attachHost(Context context) {
        attachHosts(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preference_session);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Index 150 matches the session row title in MenuPreferenceFragment.
        String title = LocalizedStrings.getString(getActivity(), 150);
        screenTracker.setCount(title, screenTracker.getCount(this));

        setupPreferences();

        bindSessionClick();
    }

    private void bindSessionClick() {
        Preference session = findPreference(AppPreferences.logOutKey);
        // Null-checked, so a resource without the log-out key simply gets no click handler.
        if (session != null) {
            session.setOnPreferenceClickListener(pref -> onSessionClicked(pref));
        }
    }

    private boolean onSessionClicked(Preference preference) {
        showSessionDialog();
        // Returning true marks the click as handled.
        return true;
    }

    private void showSessionDialog() {
        BinaryDialog dialog = createSessionDialog();
        dialog.show();
    }

    private BinaryDialog createSessionDialog() {
        BinaryDialog dialog = new BinaryDialog(getContext(),
                LocalizedStrings.getString(getActivity(), 155),
                LocalizedStrings.getString(getActivity(), 151));

        // Listeners are attached before create(), and each captures the dialog so the button can
        // close it.
        dialog.getPositiveButton().setOnClickListener(view -> onSessionConfirmed(dialog, view));
        dialog.getNegativeButton().setOnClickListener((view) -> onSessionCancelled(dialog, view));
        dialog.create();

        return dialog;
    }

    private void onSessionConfirmed(BinaryDialog dialog, View view) {
        Context context = getContext();
        AppPreferences preferences = new AppPreferences(context);
        // Account and step data are cleared before the broadcast, so they are already gone when
        // the login action is sent.
        preferences.clearAccount();
        preferences.resetStepStatuses();

        clearPassLockState();
        openLoginScreen();

        // The dialog is closed last, after the cleanup and the broadcast.
        dialog.cancel();
    }

    /**
     * Static because it uses only its arguments.
     */
    private static void onSessionCancelled(BinaryDialog dialog, View view) {
        dialog.cancel();
    }


    private void openLoginScreen() {
        String action = BaseNavigationActivity.buildActionName(requireContext(), "com.pelbefen.OPEN_LOGIN");
        Intent intent = new Intent(action);
        requireContext().sendBroadcast(intent);
    }

    private void setupPreferences() {
        Preference exitSession = findPreference(AppPreferences.sessionKey);
        Preference session = findPreference(AppPreferences.logOutKey);

        AppPreferences appPreferences = new AppPreferences(getActivity());
        Preference[] prefs = new Preference[] { exitSession, session };
        // Parallel to prefs: sessionKey gets string 150 and logOutKey gets 155, the same index as
        // the dialog title.
        int[] keys = new int[] { 150, 155 };
        appPreferences.updatePreferenceSummaries(prefs, keys);
    }

    private void attachHosts(Context context) {
        this.screenTracker = (FragmentCounter) context;
        this.navigator = (FragmentListener) context;
    }

}
