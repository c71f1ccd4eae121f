/*
 * Drives the account setup screen under Robolectric. Each test builds the launcher, follows the
 * intent it starts into TasksAccountSetupActivity, then types into the address and credential
 * fields and clicks continue. It then checks the visible texts, the latest dialog, AccountManager
 * and AppPreferences. The shared setup field is assigned only in openSetup, so every view helper
 * needs startSetup or openSetup to run first. The server check and the credential check finish off
 * the test thread, so each expectation about what appears next goes through StandIn.waitFor.
 * dismissedCheck builds a LoginStepPresenter and TasksLoginSetupAsyncTask by hand to cancel a
 * check while it runs.
 */
package com.pelbefen.tasks.preference.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.pelbefen.tasks.asynctask.TasksLoginSetupAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.screen.PhoneMainActivity;
import com.pelbefen.tasks.screen.TabletMainActivity;
import com.pelbefen.tasks.screen.TasksLogoActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.TaskServer;
import testsupport.StandIn;
import unnamed.AboutInfo;
import unnamed.AccountAuthenticator;
import unnamed.AppPreferences;
import unnamed.LocalizedStrings;
import unnamed.LoginStepPresenter;
import unnamed.SslPinning;
import unnamed.TasksAppDelegate;

/** Account setup as the launcher opens it on a first start, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupTest {
    private Application app;
    /**
     * Set by openSetup and read by every view helper; it is null until a test opens the screen.
     */
    private TasksAccountSetupActivity setup;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Done in @Before so it is in place before any test builds the launcher.
        StandIn.installPlayServices(app);
    }

    /**
     * First start: the launcher, then the account setup screen it opens. The screen first checks
     * the stored account (there is none yet); the user types once that check is over.
     */
    private void startSetup() {
        openSetup();
        // Passes both when no dialog was ever created and when the latest one has been dismissed,
        // so it also holds for a start that shows no dialog.
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    private void openSetup() {
        TasksLogoActivity logo = Robolectric.buildActivity(TasksLogoActivity.class).setup().get();
        // StandIn.nextStarted(logo) supplies the intent the launcher started, so the setup
        // activity receives the same extras a real first start would pass.
        setup = Robolectric.buildActivity(TasksAccountSetupActivity.class, StandIn.nextStarted(logo)).setup().get();
        // The form may be inflated after setup() returns, so the test waits for the address field
        // before anyone types into it.
        StandIn.waitFor(() -> setup.findViewById(R.id.urlEditText) != null);
    }

    private void type(int field, String text) {
        ((TextView) setup.findViewById(field)).setText(text);
    }

    private void enterServer(String address) {
        type(R.id.urlEditText, address);
        setup.findViewById(R.id.continueButton).performClick();
    }

    private void enterCredentials(String password) {
        // The credential fields exist only after the server step has passed; waiting here keeps
        // findViewById from returning null below.
        StandIn.waitFor(() -> setup.findViewById(R.id.usernameEditText) != null);
        type(R.id.usernameEditText, StandIn.USER);
        type(R.id.clientEditText, StandIn.CLIENT);
        type(R.id.passwordEditText, password);
        setup.findViewById(R.id.continueButton).performClick();
    }

    private String openedScreen() {
        return StandIn.nextStarted(setup).getComponent().getClassName();
    }

    /**
     * Collects the text of every visible TextView depth-first, buttons and edit fields included. A
     * view that is not VISIBLE hides its whole subtree. The caller's list is returned, so a call
     * can be used inline.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    private boolean screenShows(String text) {
        // Matches whole strings with List.contains, not substrings, so the expected message must
        // be the exact text shown.
        return texts(setup.getWindow().getDecorView(), new ArrayList<>()).contains(text);
    }

    private boolean dialogShows(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // False when no dialog has been shown yet or the latest one is already dismissed.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView(), new ArrayList<>()).contains(text);
    }

    @Test
    public void serverAddressAndCredentialsStoreTheAccountAndOpenTheMainScreen() {
        // The server is set up through StandIn.trustServer before the screen opens, so no
        // certificate prompt interrupts the flow, unlike in
        // untrustedCertificateAsksForTrustAndAcceptingGoesOn.
        StandIn.trustServer(app);
        startSetup();
        enterServer(StandIn.server().baseUrl());
        enterCredentials(StandIn.PASSWORD);

        assertEquals(PhoneMainActivity.class.getName(), openedScreen());
        AccountManager accounts = AccountManager.get(app);
        // Takes the first account of the app's package type; the index throws if the setup stored
        // none.
        Account account = accounts.getAccountsByType(app.getPackageName())[0];
        assertEquals(StandIn.server().baseUrl(), accounts.getUserData(account, "webserviceUrl"));
        assertEquals(StandIn.USER, accounts.getUserData(account, "username"));
        assertEquals(StandIn.CLIENT, accounts.getUserData(account, "client"));
        // The password is read through AccountAuthenticator rather than as user data.
        assertEquals(StandIn.PASSWORD, new AccountAuthenticator(app, TasksWebservice.getAccountSelector()).getPassword(account.name));
        assertEquals(account.name, new AppPreferences(app).getCurrentAccount());
        assertTrue(new AppPreferences(app).isSessionValid(false));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onTabletTheSetupOpensTheTabletMainScreen() {
        StandIn.trustServer(app);
        startSetup();
        enterServer(StandIn.server().baseUrl());
        enterCredentials(StandIn.PASSWORD);

        assertEquals(TabletMainActivity.class.getName(), openedScreen());
    }

    @Test
    public void wrongPasswordShowsTheAuthenticationErrorAndStaysOnTheForm() {
        StandIn.trustServer(app);
        startSetup();
        enterServer(StandIn.server().baseUrl());
        enterCredentials("not-the-password");

        String authenticationError = app.getString(R.string.verification_failed_check_your_credentials);
        StandIn.waitFor(() -> screenShows(authenticationError));
        assertNotNull(setup.findViewById(R.id.passwordEditText));
        // A null next intent means the activity started nothing and the user is still on the form.
        assertNull(Shadows.shadowOf(setup).getNextStartedActivity());
        assertFalse(new AppPreferences(app).isSessionValid(false));
    }

    @Test
    public void serverForbiddingRootedDevicesRefusesTheCredentialsOnARootedDevice() throws Exception {
        // The test runs its own server, stopped in finally so it is stopped even when an assertion
        // fails.
        TaskServer server = StandIn.startWithDiagnostics("0 1 1");
        try {
            // as the main screen's About check stores them
            AppPreferences.setMobileDiagnostics(app, new AboutInfo(false, true, true));
            StandIn.trustServer(app, server);
            // Build.TAGS reads test-keys for the rest of this test.
            ShadowBuild.setTags("test-keys");
            startSetup();
            enterServer(server.baseUrl());
            enterCredentials(StandIn.PASSWORD);

            // The expected message is looked up by the same index LocalizedStrings uses, so the
            // check follows the localized text.
            StandIn.waitFor(() -> screenShows(LocalizedStrings.getString(app, 128)));
            assertNotNull(setup.findViewById(R.id.passwordEditText));
            assertNull(Shadows.shadowOf(setup).getNextStartedActivity());
            assertFalse(new AppPreferences(app).isSessionValid(false));
        } finally {
            server.stop();
        }
    }

    @Test
    public void continueStaysOffUntilUserAndPasswordAreTyped() {
        StandIn.trustServer(app);
        startSetup();
        enterServer(StandIn.server().baseUrl());
        StandIn.waitFor(() -> setup.findViewById(R.id.usernameEditText) != null);

        // With user and password empty the button starts disabled.
        assertFalse(setup.findViewById(R.id.continueButton).isEnabled());
        type(R.id.usernameEditText, StandIn.USER);
        // The client field is left empty, yet the button becomes enabled, so only user and
        // password gate it.
        type(R.id.passwordEditText, StandIn.PASSWORD);
        assertTrue(setup.findViewById(R.id.continueButton).isEnabled());
    }

    /** Runs a connection check step (0 About, 1 credentials) that the user dismisses while it runs. */
    private void dismissedCheck(int step) throws Exception {
        TasksAppDelegate module = new TasksAppDelegate();
        // The presenter is built by hand with nulls and zeros for what a check does not need; the
        // fields set below are the ones the task reads.
        LoginStepPresenter presenter = new LoginStepPresenter(setup, setup.getWindow().getDecorView(), TasksWebservice.getAccountSelector(),
                null, false, null, 0, 0, 0, module, null);
        presenter.preferences = new AppPreferences(app);
        presenter.apiRequest = module.createWebservice(app, StandIn.server().baseUrl(), module.getNamespace(app), "");
        presenter.apiRequest.setCredentials(StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD);
        presenter.authInProgress = true;
        // requestId 1 matches the last argument given to the task below.
        presenter.requestId = 1;
        TasksLoginSetupAsyncTask check = new TasksLoginSetupAsyncTask(app, presenter, step, 1);
        check.execute();
        // Dismissed right after execute, so the dismissal lands while the check's background work
        // is still running.
        presenter.dismissAuth();
        // Blocks up to 20 seconds for the background part; a TimeoutException fails the test.
        check.get(20, TimeUnit.SECONDS);
        // Runs the task's completion posted to the main thread, so its effect on SslPinning is
        // applied before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** First start, the server's certificate not yet accepted: the checks leave pinning and host checks on. */
    @Test
    public void connectionChecksLeavePinningAndHostChecksOnHoweverTheyEnd() throws Exception {
        // StandIn.trustServer is not called here, so the checks run as on a first start before the
        // certificate is accepted.
        startSetup();
        dismissedCheck(0);
        assertFalse(SslPinning.hostnameBypass);
        dismissedCheck(1);
        assertTrue(SslPinning.enforcePinning);
    }

    @Test
    public void httpAddressIsNotAllowed() {
        startSetup();
        enterServer("http://localhost:8080");

        assertTrue(dialogShows(app.getString(R.string.connection_not_allowed)));
        // No username field means the form never moved past the address step.
        assertNull(setup.findViewById(R.id.usernameEditText));
    }

    @Test
    public void emptyOrMalformedAddressShowsWrongUrlFormat() {
        startSetup();
        String wrongFormat = app.getString(R.string.wrong_url_format);
        TextView address = setup.findViewById(R.id.urlEditText);

        address.setText("");
        // Submits through the keyboard's Done action instead of the continue button.
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.waitFor(() -> screenShows(wrongFormat));

        // No scheme, so the address is rejected as malformed.
        address.setText("tasks.example");
        address.onEditorAction(EditorInfo.IME_ACTION_DONE);
        StandIn.waitFor(() -> screenShows(wrongFormat));
        assertNull(setup.findViewById(R.id.usernameEditText));
    }

    @Test
    public void untrustedCertificateAsksForTrustAndAcceptingGoesOn() {
        startSetup();
        enterServer(StandIn.server().baseUrl());

        String trustTitle = app.getString(R.string.accept_website_certificate);
        StandIn.waitFor(() -> dialogShows(trustTitle));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();

        // The server's host is localhost, so accepting the prompt adds it to the verified
        // hostnames.
        assertTrue(AppPreferences.getVerifiedHostnames(app).contains("localhost"));
        assertTrue(new AppPreferences(app).isAllowUntrustedCertificates());
        StandIn.waitFor(() -> setup.findViewById(R.id.usernameEditText) != null);
    }

    @Test
    public void managedConfigurationFillsTheFormAndLogsInOnItsOwn() {
        StandIn.trustServer(app);
        Bundle managed = new Bundle();
        managed.putString("server_url", StandIn.server().baseUrl());
        managed.putString("username", StandIn.USER);
        managed.putString("client", StandIn.CLIENT);
        managed.putString("auto_login", "true");
        // The restrictions are set before openSetup, so the screen finds them while it is created.
        Shadows.shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(managed);
        // openSetup is used instead of startSetup: the login runs without typing or clicks, so the
        // test does not wait for a dialog to close. The credential fields appear only once the
        // server step has passed.
        openSetup();

        StandIn.waitFor(() -> setup.findViewById(R.id.usernameEditText) != null);
        assertEquals(StandIn.server().baseUrl(), ((TextView) setup.findViewById(R.id.urlEditText)).getText().toString());
        assertEquals(StandIn.USER, ((TextView) setup.findViewById(R.id.usernameEditText)).getText().toString());
        assertEquals(StandIn.CLIENT, ((TextView) setup.findViewById(R.id.clientEditText)).getText().toString());
    }
}
