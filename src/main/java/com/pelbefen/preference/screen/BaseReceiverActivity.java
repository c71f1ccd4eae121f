/*
 * Base for settings hosts that react to app-internal broadcasts. A receiver registered in onCreate
 * and unregistered in onDestroy handles three actions. UPDATE_TITLES refreshes whichever menu
 * fragment is added. OPEN_LOGIN moves to the login screen. Every action, those two included, is
 * then passed to onBroadcastReceived, whose default handles ENABLE_SCREEN_CAPTURE. Back pops the
 * fragment stack until fragmentLevel drops below zero, and then the activity finishes.
 */
package com.pelbefen.preference.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import unnamed.AppUtils;
import unnamed.BaseNavigationActivity;
import unnamed.Dismissable;
import unnamed.UiUtils;

public abstract class BaseReceiverActivity extends BaseNavigationActivity implements Dismissable {
    /**
     * Tag of the fragment currently shown; subclasses assign it.
     */
    protected String currentFragmentTag;

    /**
     * Created in registerSettingsReceiver and kept so onDestroy can unregister the same instance.
     */
    private BroadcastReceiver receiver;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean tablet = UiUtils.isTablet(this);
        setRequestedOrientation(tablet ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Registered before the toolbar setup, for the whole created lifetime.
        registerSettingsReceiver();
        setUpToolbar();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplied on every resume, so a setting changed while paused takes effect.
        AppUtils.applySecureFlag(this);
        // Zero animations make returning to this screen instant.
        overridePendingTransition(0, 0);

        AppUtils.launchWhenDue(this, new Intent(this, getParentClass()));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Notifies the base that a fragment is leaving before fragmentLevel is checked.
        BaseReceiverActivity.this.onFragmentRemoved();
        invalidateOptionsMenu();
        // A negative level means nothing is left to pop, so the activity finishes.
        if (fragmentLevel < 0) {
            supportFinishAfterTransition();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The Home item is always reported as handled. onClose then runs for every item, which
        // invalidates the menu.
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            // Respond to the action bar's Up/Home button
            onBackPressed();
            result = true;
        }

        onClose();
        return result;
    }

    protected abstract Intent getLoginIntent();

    /**
     * Finishing this activity after starting login means back from login will not return here.
     */
    protected void navigateToLogin() {
        startActivity(getLoginIntent());
        finish();
    }

    @Override
    public void onClose() {
        invalidateOptionsMenu();
    }

    @Override
    protected abstract boolean shouldShowTitle();

    @Override
    protected abstract int getToolbarMenuId();

    private void setUpToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        setTitle(getTitle());
    }

    private void registerSettingsReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // compareTo returning 0 means exact string equality. Action names are prefixed per
                // context by buildActionName.
                if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.UPDATE_TITLES")) == 0) {
                    // The two tags match those used when the phone and tablet menu fragments are
                    // added.
                    final SettingsMenuFragment phoneMenuTitles = (SettingsMenuFragment) getSupportFragmentManager().findFragmentByTag("PhoneMenuPreferenceFragment");
                    // Only fragments that are added are refreshed.
                    if (phoneMenuTitles != null && phoneMenuTitles.isAdded()) {
                        phoneMenuTitles.setUpMenu();
                    }
                    final MenuPreferenceFragment tabletMenuTitles = (MenuPreferenceFragment) getSupportFragmentManager().findFragmentByTag("TabletMenuPreferenceFragment");
                    if (tabletMenuTitles != null && tabletMenuTitles.isAdded()) {
                        tabletMenuTitles.refreshMenuTitles();
                    }
                } else if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.OPEN_LOGIN")) == 0) {
                    navigateToLogin();
                }

                // Called for every action, including the two handled above, so subclasses see all
                // broadcasts.
                onBroadcastReceived(context, intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.UPDATE_TITLES"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.OPEN_LOGIN"));
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.ENABLE_SCREEN_CAPTURE"));

        addReceiverFilters(intentFilter);
        // Registered as not exported, so only the app's own broadcasts should reach it. Subclass
        // filters are added before this call.
        registerNotExportedReceiver(receiver, intentFilter);
    }

    /**
     * Subclass overrides should call super to keep the screen-capture handling.
     */
    protected void onBroadcastReceived(final Context context, final Intent intent) {
        if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.ENABLE_SCREEN_CAPTURE")) == 0) {
            AppUtils.applySecureFlag(this);
        }
    }

    /**
     * Hook for extra actions; anything added here reaches onBroadcastReceived.
     */
    protected void addReceiverFilters(final IntentFilter intentFilter) {

    }

}
