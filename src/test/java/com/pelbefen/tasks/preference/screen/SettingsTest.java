/*
 * Exercises the settings screens under Robolectric, with an account signed in through
 * StandIn.signIn before each test. The tests cover the phone menu fragment and the tablet list
 * with its right pane, the passcode keypad in settings and in TasksPasslockInputActivity, About
 * and its licences, the client certificate alias, and the checks PhoneMainActivity runs against a
 * server started with given diagnostics. Helpers find fragments by tag and views by id, click,
 * then idle the main looper so posted work finishes before the asserts. Passcode state is read
 * through the static AppPreferences.getPassCode. ownServer is shared by the last tests and stopped
 * in @After.
 */
package com.pelbefen.tasks.preference.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.pelbefen.preference.screen.AboutActivityThirdPartyLicenses;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.screen.PhoneMainActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.math.BigInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import stubserver.TaskServer;
import testsupport.StandIn;
import unnamed.AboutInfo;
import unnamed.AccountAuthenticator;
import unnamed.AppPreferences;
import unnamed.CertificateRequester;
import unnamed.FileHelper;
import unnamed.LocalizedStrings;
import unnamed.SslPinning;

/** Settings (phone and tablet), the passcode lock, About, the client certificate and the security checks. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * A six-digit code the keypad accepts as a new passcode, typed once to enter and once to
     * confirm.
     */
    private static final String CODE = "802413";
    /**
     * JUnit builds a new instance per test, so this is read afresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        StandIn.signIn(app);
    }

    private static void idle() {
        // Runs every task already due on the main looper; delayed tasks stay queued (see idleFor
        // in the four-digit test).
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TasksPhonePreferenceActivity phone() {
        return Robolectric.buildActivity(TasksPhonePreferenceActivity.class).setup().get();
    }

    private static PreferenceFragmentCompat page(FragmentActivity activity, String tag) {
        // Returns null when no fragment has that tag, and the callers' next call then throws.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(FragmentActivity activity, String key) {
        // Always goes through the phone menu fragment; the tablet test reaches its pages through
        // page() instead.
        page(activity, "PhoneMenuPreferenceFragment").findPreference(key).performClick();
        idle();
    }

    private static boolean secure(Activity activity) {
        // Checks only the FLAG_SECURE bit among the window's flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Types a code on the passcode keypad of the screen shown. */
    private static void type(Activity activity, String code) {
        for (char c : code.toCharArray()) {
            // Resolves ids passCodeButton0 to passCodeButton9 by name from each digit.
            // getIdentifier returns 0 for an unknown name, and the click then throws on a null
            // view.
            int id = activity.getResources().getIdentifier("passCodeButton" + c, "id", activity.getPackageName());
            activity.findViewById(id).performClick();
        }
        // Idles once after the whole code, so the screen reacts to the full entry before the
        // caller looks.
        idle();
    }

    private static String message(Activity activity) {
        // The keypad screens show their warnings and error messages in this view.
        return ((TextView) activity.findViewById(R.id.passLockAttemptsLeft)).getText().toString();
    }

    @Test
    public void screenCaptureSwitchTurnsTheSecureFlagOffAndOn() {
        TasksPhonePreferenceActivity activity = phone();
        // The flag is set when the screen opens; each click on the switch flips it.
        assertTrue(secure(activity));

        click(activity, AppPreferences.screenCaptureKey);
        assertFalse(secure(activity));
        click(activity, AppPreferences.screenCaptureKey);
        assertTrue(secure(activity));
    }

    @Test
    public void untrustedCertificatesFollowServerDiagnosticsAndSwitchingOffForgetsHosts() {
        AppPreferences.setMobileDiagnostics(app, new AboutInfo(true, false, false));
        // With AboutInfo(true, false, false) stored the switch is disabled. The next block changes
        // only the middle argument and finds it enabled and checked.
        assertFalse(page(phone(), "PhoneMenuPreferenceFragment").findPreference(AppPreferences.allowUntrustedCertificatesKey).isEnabled());

        AppPreferences.setMobileDiagnostics(app, new AboutInfo(true, true, false));
        TasksPhonePreferenceActivity activity = phone();
        TwoStatePreference untrusted = page(activity, "PhoneMenuPreferenceFragment").findPreference(AppPreferences.allowUntrustedCertificatesKey);
        assertTrue(untrusted.isEnabled());
        assertTrue(untrusted.isChecked());

        // Clicking the checked switch turns it off, which also empties the verified hostnames.
        click(activity, AppPreferences.allowUntrustedCertificatesKey);
        assertFalse(new AppPreferences(app).isAllowUntrustedCertificates());
        assertTrue(AppPreferences.getVerifiedHostnames(app).isEmpty());
    }

    @Test
    public void sessionSettingsStoreTheNumberOfTasksShownExpandedAndAutomaticDownload() {
        // the server's title for the row carries the number's placeholder
        unnamed.RecentsStore.localizeItems(app, java.util.List.of(new unnamed.NameValuePair("309990", "Number of tasks less than %i")));
        TasksPhonePreferenceActivity activity = phone();
        androidx.preference.Preference number = page(activity, "PhoneMenuPreferenceFragment").findPreference(unnamed.TasksSettingsScreen.numberOfTasksLessThanKey);
        assertEquals("Number of tasks less than 3", number.getTitle().toString());
        click(activity, unnamed.TasksSettingsScreen.numberOfTasksLessThanKey);
        Dialog picker = ShadowDialog.getLatestDialog();
        assertEquals("Number of tasks less than 3", text(picker, R.id.title));
        assertEquals("3", ((TextView) picker.findViewById(R.id.edit)).getText().toString());
        ((TextView) picker.findViewById(R.id.edit)).setText("7");
        picker.findViewById(R.id.positiveButton).performClick();
        idle();
        // The number is stored and returned as a string.
        assertEquals("7", new unnamed.TasksSettingsScreen(app).getNumberOfTasksLessThan());
        assertEquals("7", number.getSummary().toString());
        assertEquals("Number of tasks less than 7", number.getTitle().toString());

        click(activity, unnamed.TasksSettingsScreen.automaticDownloadKey);
        // One click leaves automatic download off.
        assertFalse(new unnamed.TasksSettingsScreen(app).isAutomaticDownloadEnabled());
    }

    @Test
    public void logOutAsksThenClearsTheAccountAndOpensLogin() {
        TasksPhonePreferenceActivity activity = phone();
        click(activity, AppPreferences.logOutKey);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The confirmation message is the LocalizedStrings entry at index 151.
        assertEquals(LocalizedStrings.getString(app, 151), text(dialog, R.id.dialog_message));

        dialog.findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(new AppPreferences(app).isSessionValid(false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TasksAccountSetupActivity.class.getName(), next.getComponent().getClassName());
        // Logging out starts the account setup screen and finishes settings, so Back does not
        // return to it.
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletShowsTheMenuLeftAndPagesRightWithScreenCaptureAndLogOut() {
        TasksTabletPreferenceActivity activity = Robolectric.buildActivity(TasksTabletPreferenceActivity.class).setup().get();
        ListView menu = ((ListFragment) activity.getSupportFragmentManager().findFragmentByTag("TabletMenuPreferenceFragment")).getListView();
        // Four menu rows; row 1 carries the LocalizedStrings entry at index 1 and opens the
        // security page.
        assertEquals(4, menu.getAdapter().getCount());
        assertEquals(LocalizedStrings.getString(app, 1), menu.getAdapter().getItem(1));
        assertTrue(secure(activity));

        menu.performItemClick(null, 1, 1);
        idle();
        PreferenceFragmentCompat security = page(activity, "SecurityPreferenceFragment");
        // The page is placed in the right pane, beside the menu on the left.
        assertEquals(R.id.fragment_right_screen, security.getId());
        security.findPreference(AppPreferences.screenCaptureKey).performClick();
        idle();
        assertFalse(secure(activity));

        // Row 3 opens the session page, which holds the log-out entry.
        menu.performItemClick(null, 3, 3);
        idle();
        page(activity, "SessionPreferenceFragment").findPreference(AppPreferences.logOutKey).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        idle();
        assertFalse(new AppPreferences(app).isSessionValid(false));
        assertEquals(TasksAccountSetupActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeIsTurnedOnChangedAndTurnedOffInSettings() {
        TasksPhonePreferenceActivity activity = phone();
        // Opens the passcode page inside the settings activity; the switch and keypad below belong
        // to it.
        click(activity, AppPreferences.passCodeLockKey);

        ((android.widget.CompoundButton) activity.findViewById(R.id.passcode_switch)).setChecked(true);
        idle();
        // Entered once, then confirmed with the same code.
        type(activity, CODE);
        type(activity, CODE);
        assertEquals(CODE, AppPreferences.getPassCode());

        // Changing asks for the current code, then the new one twice.
        activity.findViewById(R.id.passcode_button_change).performClick();
        idle();
        type(activity, CODE);
        type(activity, "370518");
        type(activity, "370518");
        assertEquals("370518", AppPreferences.getPassCode());

        ((android.widget.CompoundButton) activity.findViewById(R.id.passcode_switch)).setChecked(false);
        // Turning the lock off asks for the current code once, after which the stored code is
        // empty.
        idle();
        type(activity, "370518");
        new AppPreferences(app);
        assertEquals("", AppPreferences.getPassCode());
    }

    @Test
    public void tooWeakCodesAreRefused() {
        TasksPhonePreferenceActivity activity = phone();
        click(activity, AppPreferences.passCodeLockKey);
        ((android.widget.CompoundButton) activity.findViewById(R.id.passcode_switch)).setChecked(true);
        idle();

        // Repeated, sequential and patterned codes each get the same refusal, and the title stays
        // the same string, so the flow never moves on to the confirmation step.
        for (String weak : new String[] {"444444", "345678", "159753"}) {
            type(activity, weak);
            assertEquals(LocalizedStrings.getString(app, 165), message(activity));
            assertEquals(LocalizedStrings.getString(app, 6), ((TextView) activity.findViewById(R.id.passLockTitle)).getText().toString());
        }
    }

    private void setPasscode() {
        // Stores the code directly, without the keypad, for the tests that start at the lock
        // screen.
        new AppPreferences(app).setPassCode(CODE);
    }

    private static TasksPasslockInputActivity lock(Intent intent) {
        return Robolectric.buildActivity(TasksPasslockInputActivity.class, intent).setup().get();
    }

    @Test
    public void startAsksForThePasscodeAndTheRightCodeOpensTheMainScreen() {
        setPasscode();
        StandIn.installPlayServices(app);
        com.pelbefen.tasks.screen.TasksLogoActivity logo = Robolectric.buildActivity(com.pelbefen.tasks.screen.TasksLogoActivity.class).setup().get();
        // With a passcode stored, the launcher goes to the lock screen instead of the main screen.
        Intent next = StandIn.nextStarted(logo);
        assertEquals(TasksPasslockInputActivity.class.getName(), next.getComponent().getClassName());

        TasksPasslockInputActivity lock = lock(next);
        type(lock, CODE);
        assertEquals(PhoneMainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
        // The right code opens the main screen and closes the lock screen.
        assertTrue(lock.isFinishing());
    }

    @Test
    public void passcodeIsAskedAgainAfterTwoMinutesAwayOrWithTheScreenOff() {
        setPasscode();
        // The controller is kept so the test can drive pause and resume itself.
        ActivityController<TasksPhonePreferenceActivity> settings = Robolectric.buildActivity(TasksPhonePreferenceActivity.class).setup();
        settings.pause();
        settings.resume();
        // A quick pause and resume with the screen on starts nothing.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // With the screen off the pause counts as two minutes away at once.
        shadowOf((android.os.PowerManager) app.getSystemService(android.content.Context.POWER_SERVICE)).setIsInteractive(false);
        settings.pause();
        settings.resume();
        // The lock screen is started for a result, with isLaunchedWhenStartingApp set.
        Intent next = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        assertEquals(TasksPasslockInputActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("isLaunchedWhenStartingApp", false));
    }

    @Test
    public void fourDigitCodeRightAfterAWrongTryLeadsOnToTheNewSixDigitCode() {
        // A four-digit code is stored. Trace: 1397 is wrong, 2580 is right, and the screen then
        // asks for a six-digit code, entered and confirmed as CODE.
        new AppPreferences(app).setPassCode("2580");
        TasksPasslockInputActivity lock = lock(new Intent(app, TasksPasslockInputActivity.class).putExtra("isLaunchedWhenStartingApp", true));
        for (String code : new String[] {"1397", "2580", CODE, CODE}) {
            type(lock, code);
            // the keypad empties a moment after each code
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        }
        assertEquals(CODE, AppPreferences.getPassCode());
    }

    @Test
    public void wrongCodesCountDownThenPasswordModeThenTheDataReset() {
        setPasscode();
        // Built directly with isLaunchedWhenStartingApp set, as the launcher would start it.
        TasksPasslockInputActivity lock = lock(new Intent(app, TasksPasslockInputActivity.class).putExtra("isLaunchedWhenStartingApp", true));
        type(lock, "111111");
        type(lock, "222222");
        // After two wrong codes the message carries the count 3 as its argument.
        assertEquals(LocalizedStrings.getString(app, 126, 3), message(lock));
        type(lock, "333333");
        type(lock, "444444");
        type(lock, "555555");
        // The fifth wrong code shows this dialog and swaps the keypad for a password field.
        assertEquals(LocalizedStrings.getString(app, 127), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
        assertEquals(View.VISIBLE, lock.findViewById(R.id.passLockPasswordLayout).getVisibility());
        assertEquals(View.GONE, lock.findViewById(R.id.passCode).getVisibility());

        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int i = 0; i < 5; i++) {
            // The soft keyboard stays up before every password try.
            assertTrue(shadowOf(keyboard).isSoftInputVisible());
            ((TextView) lock.findViewById(R.id.passLockPassword)).setText("wrong-" + i);
            lock.findViewById(R.id.passLockPasswordButton).performClick();
            idle();
        }
        Dialog reset = ShadowDialog.getLatestDialog();
        assertEquals(LocalizedStrings.getString(app, 164), text(reset, R.id.dialog_message));
        // Five wrong passwords force a logout and remove the app's account.
        assertTrue(AppPreferences.isForceLogout(app));
        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        assertNull(accounts.findAccount(accounts.getAppTitle()));
        reset.findViewById(R.id.positiveButton).performClick();
        // Confirming the reset dialog opens the account setup screen.
        assertEquals(TasksAccountSetupActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsTheAppAndItsThirdPartyLicences() throws Exception {
        TasksPhonePreferenceActivity settings = phone();
        click(settings, AppPreferences.aboutKey);
        Intent next = shadowOf(settings).getNextStartedActivity();
        TasksAboutActivity about = Robolectric.buildActivity(TasksAboutActivity.class, next).setup().get();
        // The first child of the container is the About page; its second child shows the app name.
        ViewGroup page = (ViewGroup) ((ViewGroup) about.findViewById(R.id.container_layout)).getChildAt(0);
        assertEquals(app.getString(R.string.app_name), ((TextView) page.getChildAt(1)).getText().toString());

        // The page's last child opens the third-party licences screen.
        page.getChildAt(page.getChildCount() - 1).performClick();
        Intent licencesIntent = shadowOf(about).getNextStartedActivity();
        AboutActivityThirdPartyLicenses licences = Robolectric.buildActivity(AboutActivityThirdPartyLicenses.class, licencesIntent).setup().get();
        licences.findViewById(R.id.thirdPartyPolicyLink).performClick();
        idle();
        String asset = FileHelper.readAssetText(app, "Tasks-third-party-policy.txt");
        assertFalse(asset.isEmpty());
        // Compares only the asset's first line after trimming, which the dialog text must contain.
        assertTrue(text(ShadowDialog.getLatestDialog(), android.R.id.message).contains(asset.trim().split("\n")[0]));
    }

    @Test
    public void clientCertificateAliasIsStoredAndCleared() {
        TasksPhonePreferenceActivity activity = phone();
        click(activity, AppPreferences.clientCertificateKey);
        ViewGroup page = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("ClientCertificateFragment").getView();
        // The select and clear buttons are the page's last two children, in that order.
        Button select = (Button) page.getChildAt(page.getChildCount() - 2);
        Button clear = (Button) page.getChildAt(page.getChildCount() - 1);

        select.performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CertificateRequester.class.getName(), request.getComponent().getClassName());
        // Delivers the result the certificate chooser would return, with the alias under the
        // CertificateRequester.alias extra.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("CertificateRequester.alias", "anna-device"));
        idle();
        assertEquals("anna-device", new AppPreferences(app).getClientCertificate());

        clear.performClick();
        // Accepts either null or empty after clearing.
        assertTrue(new AppPreferences(app).getClientCertificate() == null || new AppPreferences(app).getClientCertificate().isEmpty());
    }

    // --- security checks, each reached through the server's About diagnostics on the main screen ---

    private TaskServer ownServer;

    @After
    public void stopOwnServer() {
        if (ownServer != null) {
            ownServer.stop();
        }
    }

    /**
     * Starts a server with the given diagnostics and points the signed-in account at it. The
     * encoded public key is stored as a hex string; BigInteger(1, bytes) reads it as positive, and
     * toString(16) drops any leading zeros. SslPinning.init runs after the key is stored.
     */
    private TaskServer serverWith(String diagnostics) throws Exception {
        TaskServer server = ownServer = StandIn.startWithDiagnostics(diagnostics);
        AppPreferences.setPublicKeyServerCertificate(app,
                new BigInteger(1, server.certificate().getPublicKey().getEncoded()).toString(16));
        SslPinning.init(app);
        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        // The account's address becomes this server's, so the main screen reads its About
        // diagnostics from it.
        accounts.updateAccount(accounts.getAppTitle(), server.baseUrl(), StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD, "userTypeStandard");
        // The sign-in's account sync reports back after half a second; let it land before the main screen starts.
        Thread.sleep(700);
        idle();
        return server;
    }

    private Activity main() {
        return Robolectric.buildActivity(PhoneMainActivity.class).setup().get();
    }

    @Test
    public void serverForbiddingTamperingClosesABuildWithAnotherSignature() throws Exception {
        serverWith("1 1 0");
        Activity main = main();
        // Passes once the main screen finishes itself.
        StandIn.waitFor(main::isFinishing);
    }

    @Test
    public void serverForbiddingRootedDevicesShowsTheRootedDialog() throws Exception {
        serverWith("0 1 1");
        ShadowBuild.setTags("test-keys");
        main();
        // Waits for the dialog, since the main screen reports the diagnostics after it starts.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(LocalizedStrings.getString(app, 128), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
    }

    @Test
    public void untrustedCertificateTheServerNoLongerAllowsClearsHostsAndShowsTheCertificateDialog() throws Exception {
        serverWith("1 0 1");
        Activity main = main();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(LocalizedStrings.getString(app, 129), text(ShadowDialog.getLatestDialog(), R.id.dialog_message));
        assertTrue(AppPreferences.getVerifiedHostnames(app).isEmpty());
        assertFalse(new AppPreferences(app).isAllowUntrustedCertificates());
        // Unlike the tamper check, this check leaves the main screen open behind the dialog.
        assertFalse(main.isFinishing());
    }
}
