/*
 * Base for an about screen whose content comes from a subclass-supplied ModuleInfo. The title is
 * set once in onCreate. The screen is rebuilt through AboutSetup on every resume, after which the
 * parent screen is launched if it is due.
 */
package com.pelbefen.preference.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import unnamed.AboutSetup;
import unnamed.AppUtils;
import unnamed.BaseToolbarActivity;
import unnamed.DebugLog;
import unnamed.LocalizedStrings;
import unnamed.ModuleInfo;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public abstract class AboutBaseActivity extends BaseToolbarActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Orientation Config
        setRequestedOrientation(UiUtils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Reads a localized string by numeric index instead of by resource id.
        setTitle(LocalizedStrings.getString(this, 33));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any exception thrown while building or running AboutSetup is only logged, so the
        // activity still resumes, and the launch check below still runs.
        try {
            AboutSetup as = new AboutSetup(this, createDataSource());
            as.setup();
        } catch (Exception e) {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }

        // Built on each resume; launchWhenDue decides whether the parent class is actually
        // started.
        Intent parentIntent = new Intent(this, getParentClass());
        AppUtils.launchWhenDue(this, parentIntent);
    }

    @Override
    protected int getToolbarMenuId() {
        return R.layout.about_base;
    }

    /**
     * Called on every resume, so a fresh data source is created each time.
     */
    protected abstract ModuleInfo createDataSource();
}
