/*
 * Settings fragment showing one "about" entry that opens a subclass-chosen activity. The hosting
 * context is cast to FragmentCounter and FragmentListener at attach time. Every resume updates the
 * host's title counter, refreshes summaries and rebinds the click listener, so those lookups must
 * succeed after attach.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.preference.Preference;

import unnamed.AppPreferences;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;

public abstract class AboutPreferenceFragment extends BasePreferenceFragment {

    /**
     * Set in bindHostContext. It is null until attach, and onResume dereferences it.
     */
    private FragmentCounter navigator;
    /**
     * Left for subclasses; this class only assigns it.
     */
    protected FragmentListener callbacks;

    @Override
    protected void attachHost(final Context context) {
        bindHostContext(context);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_about);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passes the host a localized title and the count it reports for this fragment.
        navigator.setCount(LocalizedStrings.getString(getActivity(), 33), navigator.getCount(this));
        setUpPreferenceGroups();
        bindClickListeners();
    }

    private void bindClickListeners() {
        // A null check keeps a preference XML without the about key from crashing.
        Preference about = findPreference(AppPreferences.aboutKey);
        if(about != null) {
            about.setOnPreferenceClickListener(this::onTargetClicked);
        }
    }

    private boolean onTargetClicked(Preference preference) {
        openTargetScreen();
        // Returning true marks the click as handled.
        return true;
    }

    protected void openTargetScreen() {
        Intent intent = new Intent(getActivity(), getTargetClass());
        startActivity(intent);
    }

    /**
     * The two arrays are matched by position: the category key pairs with the first id, and the
     * about key pairs with the second.
     */
    private void setUpPreferenceGroups() {
        final int[] preferenceGroupsResourceId = {
                156, 33
        };

        Preference[] preferenceGroups = {
                findPreference(AppPreferences.aboutCategoryKey), findPreference(AppPreferences.aboutKey)
        };

        createHelper(getActivity()).updatePreferenceSummaries(preferenceGroups, preferenceGroupsResourceId);
    }

    /**
     * Both casts throw ClassCastException if the host context does not implement FragmentCounter
     * and FragmentListener.
     */
    private void bindHostContext(final Context context) {
        navigator = (FragmentCounter) context;
        callbacks = (FragmentListener) context;
    }

    protected abstract Class<?> getTargetClass();

    protected abstract AppPreferences createHelper(final Context context);

}
