/*
 * Pass-code entry shown as a fragment inside settings. Each resume reads the status and previous
 * value from arguments, defaulting to 0 and "", and passes them to the subclass. It then marks the
 * controller as not launched at app start and pushes the controller's title to the host. The
 * options menu is rebuilt from scratch each time it is prepared, and unlock items appear only when
 * no access token exists.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AccountAuthenticator;
import unnamed.AccountConfig;
import unnamed.BaseFragment;
import unnamed.BasePassCodeController;
import unnamed.DebugLog;
import unnamed.Dismissable;
import unnamed.FragmentCounter;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public abstract class PassLockInputFragment extends BaseFragment {

    private FragmentCounter navigator;
    private Dismissable listener;
    /**
     * Assigned by subclasses in applyPassLockState; later calls dereference it.
     */
    public BasePassCodeController passLockController;

    @Override
    protected void onContextReady(final Context context) {
        bindHostContext(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the options-menu flag so onPrepareOptionsMenu below builds this fragment's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.passlock_input, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        final int passLockStatus = getPassCodeLockStatus();
        final String previousValue = getPreviousPassCode();

        // Subclasses must set passLockController here, since the next line writes to it.
        applyPassLockState(passLockStatus, previousValue);

        // Always false, because this fragment runs from inside settings, not at app start.
        passLockController.launchedAtAppStart = false;
        setHasOptionsMenu(true);
        // Updates the host title with the controller's current title text.
        notifyStateChanged();
        listener.onClose();
    }

    protected abstract void applyPassLockState(final int passLockStatus, final String oldValue);

    @Override
    public void onPause() {
        try {
            UiUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }

        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu optionsMenu) {
        // Clearing first removes items added on earlier passes, so nothing is duplicated.
        optionsMenu.clear();

        // Lock and unlock items are offered only while there is no access token.
        if (!new AccountAuthenticator(getContext(), createLoginConfig()).hasAccessToken()) {
            requireActivity().getMenuInflater().inflate(R.menu.passlock_input, optionsMenu);
            passLockController.setupMenu(optionsMenu);
        }

        // Refreshed every time the menu is prepared.
        passLockController.refresh();
        super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the base result is returned, so selecting either unlock item still reports the
        // base's value.
        boolean result = super.onOptionsItemSelected(item);

        final int itemId = item.getItemId();
        if (itemId == R.id.unlockWithPasswordMenuItem) {
            passLockController.enterLockMode();
        } else if (itemId == R.id.unlockWithPassCodeMenuItem) {
            passLockController.enterUnlockMode();
        }

        return result;
    }

    /**
     * Falls back to an empty title while the controller is null.
     */
    public void notifyStateChanged() {
        String title = "";

        if (passLockController != null) {
            title = passLockController.getTitleText();
        }

        navigator.setCount(title, navigator.getCount(this));
    }

    private void bindHostContext(final Context context) {
        navigator = (FragmentCounter) context;
        listener = (Dismissable) context;
    }

    /**
     * Returns 0 when there are no arguments or reading them throws NullPointerException.
     */
    private int getPassCodeLockStatus() {
        if (getArguments() != null) {
            try {
                return getArguments().getInt("passLockPreferenceStatus", 0);
            } catch (NullPointerException ignored) {
            }
        }

        return 0;
    }

    /**
     * Same fallback as the status, returning "" instead of 0.
     */
    private String getPreviousPassCode() {
        if (getArguments() != null) {
            try {
                return getArguments().getString("oldPassLockValue", "");
            } catch (NullPointerException ignored) {
            }
        }

        return "";
    }

    protected AccountConfig createLoginConfig() {
        return new AccountConfig(requireContext().getPackageName());
    }
}
