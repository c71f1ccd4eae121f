/*
 * Preference fragment base that routes both onAttach overloads to a single attachHost hook.
 * Subclasses override the hook to cast the host context, and it also offers a helper that clears
 * the DCIM directory.
 */
package com.pelbefen.preference.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import unnamed.FileHelper;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {
    @TargetApi(23)
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The framework calls both overloads on newer platforms, so the version checks let only
        // one of them call attachHost. The Context form handles API 23 and above, and the Activity
        // form handles older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            attachHost(context);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            attachHost(activity);
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }

    /**
     * Empty by default; subclasses bind host interfaces here.
     */
    protected void attachHost(final Context context) {

    }

    /**
     * Clears the directory through FileHelper using the fragment's context.
     */
    protected void clearPassLockState() {
        FileHelper.clearDcimDir(getContext());
    }
}
