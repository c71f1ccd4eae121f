/*
 * Phone settings host that shows one fragment at a time in full screen. It adds the subclass's
 * menu fragment under the tag the broadcast receiver looks up, records when pass-code entry is
 * shown and reports each fragment's depth.
 */
package com.pelbefen.preference.screen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelbefen.tasks.coda.R;

public abstract class SingleFragmentMenuActivity extends BaseReceiverActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsMenuFragment settingsMenuFragment = createMenuFragment();
        // This tag is the one the UPDATE_TITLES handler looks up.
        onFragmentAdded(settingsMenuFragment, "PhoneMenuPreferenceFragment");
    }

    protected abstract SettingsMenuFragment createMenuFragment();

    @Override
    public void onFragmentAdded(final Fragment fragment, final String tag) {
        // Only pass-code entry updates currentFragmentTag; other fragments leave it unchanged.
        if (fragment instanceof PassLockInputFragment) {
            currentFragmentTag = "PassLockInputFragment";
        }

        showFullScreen(fragment, tag);
    }

    @Override
    protected int getToolbarMenuId() {
        return R.layout.one_fragment;
    }

    /**
     * Depths: menu 0, certificate and pass lock 1, pass-code entry 2; any other fragment is left
     * to the base.
     */
    @Override
    public int findFragmentIndex(final Fragment current) {
        if (current instanceof SettingsMenuFragment) {
            return 0;
        } else if (current instanceof ClientCertificateFragment || current instanceof PassLockFragment) {
            return 1;
        } else if (current instanceof PassLockInputFragment) {
            return 2;
        } else {
            return super.findFragmentIndex(current);
        }
    }
}
