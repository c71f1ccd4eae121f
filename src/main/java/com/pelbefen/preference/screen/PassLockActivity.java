/*
 * Full-screen pass-lock activity. Its mode comes from intent extras: a status (default 0), a
 * previous value (default empty) and whether it was launched at app start. That start flag hides
 * the home button and shows the toolbar. Back sends the whole task to the background instead of
 * leaving. Menu items switch the controller between lock and unlock modes, and each menu build or
 * selection refreshes the controller.
 */
package com.pelbefen.preference.screen;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import unnamed.AccountAuthenticator;
import unnamed.AccountConfig;
import unnamed.AppPreferences;
import unnamed.BasePassCodeController;
import unnamed.BaseToolbarActivity;
import unnamed.DebugLog;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public abstract class PassLockActivity extends BaseToolbarActivity {
    protected BasePassCodeController passLockController;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The paused-time record is reset as soon as the lock screen is created.
        AppPreferences.resetTimePaused(this);
        final boolean tablet = UiUtils.isTablet(this);
        setRequestedOrientation(tablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle(LocalizedStrings.getString(this, 2));
        final Intent intent = getIntent();
        final int passLockStatus = intent.getIntExtra("passLockPreferenceStatus",
                0);
        // A missing extra becomes an empty string, so subclasses never receive null.
        final String oldValue = (intent.getStringExtra("oldPassLockValue") != null) ? intent.getStringExtra("oldPassLockValue") : "";
        // Subclasses must assign passLockController here, because the next line dereferences it.
        applyPassLockState(passLockStatus, oldValue);
        passLockController.launchedAtAppStart = intent.getBooleanExtra("isLaunchedWhenStartingApp", false);
        // The toolbar is shown only when launched at app start.
        setToolbarVisible(passLockController.launchedAtAppStart);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Home is enabled only when not launched at app start, the inverse of the toolbar
        // visibility set in onCreate.
        final boolean enabled = !passLockController.launchedAtAppStart;
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(enabled);
            getSupportActionBar().setHomeButtonEnabled(enabled);
        }
    }

    @Override
    protected void onPause() {
        try {
            // getCurrentFocus is null when no view has focus; the resulting NullPointerException
            // is caught and logged.
            UiUtils.hideKeyboard(this, getCurrentFocus().getWindowToken(), 0);
        } catch (NullPointerException e) {
            DebugLog.logDebug(this.getClass().getName(), e.toString());
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Keeps the activity alive beneath the lock instead of finishing it.
        moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Unlock options appear only with no access token, when not opened from login, and once
        // isSessionValid(false) holds.
        if (!new AccountAuthenticator(this, createLoginConfig()).hasAccessToken() &&
                !(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("isCommingFromLoginActivity")) && new AppPreferences(this).isSessionValid(false)) {
            // passlock_input is used both as a menu resource here and as the layout id.
            getMenuInflater().inflate(R.menu.passlock_input, menu);
            passLockController.setupMenu(menu);
        }

        // Refreshed whether or not the menu was inflated.
        passLockController.refresh();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The base result is ignored; only the three ids below count as handled.
        super.onOptionsItemSelected(item);
        final int itemId = item.getItemId();

        boolean result = false;

        if (itemId == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (itemId == R.id.unlockWithPasswordMenuItem) {
            passLockController.enterLockMode();
            result = true;
        } else if (itemId == R.id.unlockWithPassCodeMenuItem) {
            passLockController.enterUnlockMode();
            result = true;
        }

        // Runs for every item, handled or not.
        passLockController.refresh();
        return result;
    }

    protected abstract void applyPassLockState(final int passLockStatus, final String oldValue);

    @Override
    protected int getToolbarMenuId() {
        return R.layout.passlock_input;
    }

    @Override
    protected UiUtils.NavigationType getNavigationType() {
        return UiUtils.NavigationType.NOTHING;
    }

    protected AccountConfig createLoginConfig() {
        return new AccountConfig(getPackageName());
    }

}
