/*
 * Settings fragment that hosts the pass-code tile. The host context is cast to three interfaces at
 * attach time. Each resume sets the title counter, rebuilds the tile from the stored pass code and
 * a subclass-supplied input delegate, hands the tile the host callbacks and closes the host's open
 * state.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import unnamed.AppPreferences;
import unnamed.BaseFragment;
import unnamed.Dismissable;
import unnamed.DebugLog;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import unnamed.PassCodeSettingsTile;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public abstract class PassLockFragment extends BaseFragment {

    private FragmentCounter navigator;
    private Dismissable listener;
    /**
     * Rebuilt on every resume, so it is null until the first onResume.
     */
    protected PassCodeSettingsTile passLockView;
    private FragmentListener callbacks;

    @Override
    protected void onContextReady(final Context context) {
        bindHostContext(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.passlock, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        navigator.setCount(LocalizedStrings.getString(getActivity(), 2), navigator.getCount(this));

        // The tile must exist before the next line assigns its listener.
        createPassLock();
        passLockView.fragmentListener = callbacks;
        // Invalidates the host's options menu through Dismissable.
        listener.onClose();
    }

    @Override
    public void onPause() {
        try {
            // Hides the keyboard, logging and ignoring the NullPointerException raised when
            // nothing has focus.
            UiUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }
        super.onPause();
    }

    private void createPassLock() {
        try {
            new AppPreferences(getActivity());
            String code = AppPreferences.getPassCode();
            passLockView = new PassCodeSettingsTile(getActivity(), code, createPassLockDelegate());
        } catch (Exception e) {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }
    }

    protected abstract PassLockInputFragment createPassLockDelegate();

    /**
     * Throws ClassCastException if the host does not implement all three interfaces.
     */
    private void bindHostContext(final Context context) {
        navigator = (FragmentCounter) context;
        callbacks = (FragmentListener) context;
        listener = (Dismissable) context;
    }
}
