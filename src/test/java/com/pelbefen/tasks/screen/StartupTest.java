/*
 * Robolectric tests run the launcher activity from a cold start and check which screen it starts
 * next. The outcome depends on Play services, a signed-in user, a passcode, the screen size and
 * whether the start came from an import link. Each test sets that state through StandIn and
 * AppPreferences before launching, because launch runs the activity's whole startup at once.
 * nextScreen waits until the launcher has queued its next activity and is finishing, then takes
 * that intent. The import tests answer the confirmation dialog and then read the stored account
 * back through AccountAuthenticator.
 */
package com.pelbefen.tasks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.widget.ImageView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.preference.screen.TasksPasslockInputActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import testsupport.StandIn;
import unnamed.AccountAuthenticator;
import unnamed.AppPreferences;

/** The launcher: splash, the Play services check, and the screen each kind of start leads to. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private TasksLogoActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the launcher's startup
        // logic has already run when this returns. A null intent stands for a plain start from the
        // home screen.
        return Robolectric.buildActivity(TasksLogoActivity.class, intent).setup().get();
    }

    /** The screen the launcher opens once its splash time is over. */
    private Intent nextScreen(TasksLogoActivity logo) {
        // Peeking leaves the intent queued for the get below. Also requiring isFinishing means the
        // launcher has handed over, not merely started something while staying open.
        StandIn.waitFor(() -> Shadows.shadowOf(logo).peekNextStartedActivity() != null && logo.isFinishing());
        return Shadows.shadowOf(logo).getNextStartedActivity();
    }

    private static String screenOf(Intent intent) {
        // Only explicit intents carry a component. For an implicit one, getComponent returns null
        // and this line would throw.
        return intent.getComponent().getClassName();
    }

    @Test
    public void firstStartOnPhoneShowsSplashThenAccountSetup() {
        // Without this call the launcher shows the Play services error dialog instead, as the
        // third test checks.
        StandIn.installPlayServices(app);
        TasksLogoActivity logo = launch(null);

        assertNotNull(((ImageView) logo.findViewById(R.id.splash_unit4_logo)).getDrawable());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, logo.getRequestedOrientation());
        assertEquals(TasksAccountSetupActivity.class.getName(), screenOf(nextScreen(logo)));
    }

    /**
     * These qualifiers make the device an extra-large screen held in landscape.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void firstStartOnTabletShowsSplashThenAccountSetupInLandscape() {
        StandIn.installPlayServices(app);
        TasksLogoActivity logo = launch(null);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, logo.getRequestedOrientation());
        assertEquals(TasksAccountSetupActivity.class.getName(), screenOf(nextScreen(logo)));
    }

    @Test
    public void withoutPlayServicesTheErrorDialogShowsAndClosingItEndsTheApp() {
        // Play services are not installed here, so the launcher shows its error dialog.
        TasksLogoActivity logo = launch(null);
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Cancelling stands for the user dismissing the dialog without pressing a button. The
        // launcher must then finish and start nothing, so the next started activity is null.
        dialog.cancel();
        StandIn.waitFor(logo::isFinishing);
        assertNull(Shadows.shadowOf(logo).getNextStartedActivity());
    }

    @Test
    public void laterStartOnPhoneOpensTheMainScreen() {
        StandIn.installPlayServices(app);
        // A stored sign-in is what turns a first start into a later one.
        StandIn.signIn(app);

        assertEquals(PhoneMainActivity.class.getName(), screenOf(nextScreen(launch(null))));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void laterStartOnTabletOpensAccountSetup() {
        StandIn.installPlayServices(app);
        StandIn.signIn(app);

        // On a tablet, account setup opens even for a signed-in user, unlike the phone case above.
        assertEquals(TasksAccountSetupActivity.class.getName(), screenOf(nextScreen(launch(null))));
    }

    @Test
    public void laterStartWithPasscodeOpensThePasscodeScreenFirst() {
        StandIn.installPlayServices(app);
        StandIn.signIn(app);
        // Any stored passcode puts the passcode screen ahead of the main screen.
        new AppPreferences(app).setPassCode("2468");

        Intent next = nextScreen(launch(null));
        assertEquals(TasksPasslockInputActivity.class.getName(), screenOf(next));
        // The default of false makes the assertion fail when the extra is missing.
        assertTrue(next.getBooleanExtra("isLaunchedWhenStartingApp", false));
    }

    private Intent importLink() {
        // Parameters are separated by ';'. The server address is encoded so its own ':' and '/'
        // stay inside the url value. The BROWSABLE category matches how a browser would send the
        // link.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("com.pelbefen.tasks.coda://import;url=" + Uri.encode(StandIn.server().baseUrl() + "/")
                + ";username=ben;client=ACME")).addCategory(Intent.CATEGORY_BROWSABLE);
    }

    private void clickInLatestDialog(int buttonId) {
        // If no dialog was ever shown, getLatestDialog returns null and the next line throws.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        warning.findViewById(buttonId).performClick();
    }

    @Test
    public void importedSettingsAcceptedLogOutAndStoreServerAndUser() {
        StandIn.installPlayServices(app);
        StandIn.signIn(app);
        assertEquals(TasksLogoActivity.class.getName(), app.getPackageManager().resolveActivity(importLink(), 0).activityInfo.name);
        TasksLogoActivity logo = launch(importLink());
        clickInLatestDialog(R.id.positiveButton);

        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        // The app title serves as the account name for every lookup below.
        String name = accounts.getAppTitle();
        assertEquals(StandIn.server().baseUrl() + "/", accounts.getWebserviceUrl(name));
        assertEquals("ben", accounts.getUsername(name));
        assertEquals("ACME", accounts.getClient(name));
        assertFalse("logged out", new AppPreferences(app).isSessionValid(false));
        assertEquals(TasksAccountSetupActivity.class.getName(), screenOf(nextScreen(logo)));
    }

    @Test
    public void importedLinkToAnotherServerDoesNotKeepTheStoredPassword() {
        StandIn.installPlayServices(app);
        StandIn.signIn(app);
        // This link carries only a url, pointing at a different server from the signed-in one.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("com.pelbefen.tasks.coda://import;url=" + Uri.encode("https://tasks.example/"))));
        clickInLatestDialog(R.id.positiveButton);

        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        assertEquals("https://tasks.example/", accounts.getWebserviceUrl(accounts.getAppTitle()));
        // The password kept for the old server must not carry over, so it reads back as empty.
        assertEquals("", accounts.getPassword(accounts.getAppTitle()));
    }

    @Test
    public void importedSettingsCancelledLeaveEverythingAsItWas() {
        StandIn.installPlayServices(app);
        StandIn.signIn(app);
        TasksLogoActivity logo = launch(importLink());
        // Declining must change nothing: the same user, a valid session, and the main screen next.
        clickInLatestDialog(R.id.negativeButton);

        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        assertEquals(StandIn.USER, accounts.getUsername(accounts.getAppTitle()));
        assertTrue(new AppPreferences(app).isSessionValid(false));
        assertEquals(PhoneMainActivity.class.getName(), screenOf(nextScreen(logo)));
    }
}
