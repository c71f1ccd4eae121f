/*
 * Splash screen that locks orientation by device type and then picks the next screen.
 * createNextIntent first records the pause time through AppPreferences. It sends the user to
 * account setup unless an account exists and is configured. Once one is configured, it opens
 * passlock input when that flag is on, flagged as launched at app start. Otherwise tablets go to
 * account setup and phones go straight to the phone main screen.
 */
package com.pelbefen.tasks.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.preference.screen.TasksPasslockInputActivity;

import unnamed.AppPreferences;
import unnamed.SplashActivity;
import unnamed.TasksFeatureFlags;
import unnamed.TasksSettingsScreen;
import unnamed.UiUtils;

public class TasksLogoActivity extends SplashActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation value 0 is landscape and 1 is portrait, so tablets are held in landscape and
        // phones in portrait.
        setRequestedOrientation(!UiUtils.isTablet(this) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Intent createNextIntent() {
        AppPreferences.setTimePaused(this);
        if (!hasConfiguredAccount()) {
            return new Intent(this, TasksAccountSetupActivity.class);
        }
        if (TasksFeatureFlags.hasSession(this)) {
            Intent intent = new Intent(this, TasksPasslockInputActivity.class);
            // Tells the passlock screen that it was opened from app start rather than on resume
            // from inside the app.
            intent.putExtra("isLaunchedWhenStartingApp", true);
            return intent;
        } else if (UiUtils.isTablet(this)) {
            return new Intent(this, TasksAccountSetupActivity.class);
        } else {
            return new Intent(this, PhoneMainActivity.class);
        }
    }

    private boolean hasConfiguredAccount() {
        // True only when hasAccount holds and the settings report the account as configured;
        // either one failing routes to account setup.
        return TasksFeatureFlags.hasAccountSelected(this) && new TasksSettingsScreen(this).isSessionValid(false);
    }

    @Override
    protected int getLogoResId() {
        return R.drawable.splash_screen;
    }
}
