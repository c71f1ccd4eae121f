/*
 * Adds one Tasks row ahead of the base menu's rows and plugs in the Tasks versions of the
 * security, session and about pages.
 */
package com.pelbefen.tasks.preference.screen;

import android.view.View;
import android.widget.ListView;

import com.pelbefen.preference.screen.AboutPreferenceFragment;
import com.pelbefen.preference.screen.MenuPreferenceFragment;
import com.pelbefen.preference.screen.SecurityPreferenceFragment;
import com.pelbefen.preference.screen.SessionPreferenceFragment;

import unnamed.RecentsStore;

/**
 * The tablet's settings menu: the Tasks row, then security, about and session.
 */
public class TasksMenuPreferenceFragment extends MenuPreferenceFragment {

    @Override
    protected int getMenuCount() {
        return 1;
    }

    @Override
    public void refreshMenuTitles() {
        // Slot 0 is filled before super is called. The text comes from string 167, the same one
        // TasksPreferenceFragment.onResume passes as its page title.
        menuTitles[0] = RecentsStore.getLocalizedString(getActivity(), 167);
        super.refreshMenuTitles();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the Tasks row and opens TasksPreferenceFragment. Every click, this one
        // included, is still passed on to the base class.
        if (position == 0) {
            navigator.onFragmentAdded(new TasksPreferenceFragment(), "TasksPreferenceFragment");
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    protected SecurityPreferenceFragment createSecurityFragment() {
        return new TasksSecurityPreferenceFragment();
    }

    @Override
    protected SessionPreferenceFragment createSessionFragment() {
        return new TasksSessionPreferenceFragment();
    }

    @Override
    protected AboutPreferenceFragment createAboutFragment() {
        return new TasksAboutPreferenceFragment();
    }
}
