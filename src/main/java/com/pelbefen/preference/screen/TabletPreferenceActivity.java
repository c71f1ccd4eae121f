/*
 * Hosts the preference screens in a two-pane layout, putting the menu fragment on the left and
 * every other screen on the right. onCreate builds the menu and routes it through onFragmentAdded.
 * The count and index lookups are overridden so the security screen and its child screens get
 * fixed positions.
 */
package com.pelbefen.preference.screen;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.pelbefen.tasks.coda.R;

public abstract class TabletPreferenceActivity extends BaseReceiverActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MenuPreferenceFragment menu = createMenuFragment();

        onFragmentAdded(menu, "TabletMenuPreferenceFragment");
    }

    @Override
    public int getCount(Fragment fragment) {
        int count = super.getCount(fragment);

        if (fragment instanceof SecurityPreferenceFragment
                || fragment instanceof ClientCertificateFragment
                || fragment instanceof PassLockFragment || fragment instanceof PassLockInputFragment) {
            // Security and its child screens add fragmentLevel+1 to the base count; for example, a
            // base of 2 with fragmentLevel 1 gives 4.
            count = count + fragmentLevel + 1;
        }

        return count;
    }

    @Override
    public void onFragmentAdded(Fragment fragment, String fragmentName) {
        // Reset on every add, so the tag stays set only while a pass-lock input screen is the
        // latest one added.
        currentFragmentTag = "";

        if (fragment instanceof MenuPreferenceFragment) {
            showLeftSide(fragment, fragmentName);
        } else {
            if (fragment instanceof PassLockInputFragment) {
                currentFragmentTag = "PassLockInputFragment";
            }
            showRightSide(fragment, fragmentName);
        }
    }

    @Override
    public int findFragmentIndex(Fragment fragment) {
        int index;
        // The index follows depth in the security branch: the menu and security screens are 0,
        // their children 1, and pass-lock input 2.
        if (fragment instanceof MenuPreferenceFragment || fragment instanceof SecurityPreferenceFragment) {
            index = 0;
        } else if (fragment instanceof ClientCertificateFragment || fragment instanceof PassLockFragment) {
            index = 1;
        } else if (fragment instanceof PassLockInputFragment) {
            index = 2;
        } else {
            index = super.findFragmentIndex(fragment);
        }
        return index;
    }

    @Override
    protected int getToolbarMenuId() {
        return R.layout.two_fragments;
    }

    protected abstract MenuPreferenceFragment createMenuFragment();

}
