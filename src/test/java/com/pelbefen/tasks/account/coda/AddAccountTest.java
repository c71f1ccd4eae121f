/*
 * Drives the add-account path end to end under Robolectric. The authenticator service is bound and
 * asked to add an account, and the login intent it returns opens the account activity. The test
 * fills in the server URL, then the credentials. Finally it checks the result sent back through
 * the AccountManager response and the user data stored on the new account.
 */
package com.pelbefen.tasks.account.coda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import testsupport.StandIn;

/** "Add account" from the system settings: the authenticator service, its login activity, the reply. */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

    /** What AccountManager receives back from the authenticator. */
    private static class Reply extends IAccountAuthenticatorResponse.Stub {
        /**
         * Stays null until onResult runs, so a null result after the flow means no result was
         * reported.
         */
        Bundle result;
        Integer errorCode;

        @Override
        public void onResult(Bundle value) {
            result = value;
        }

        @Override
        public void onRequestContinued() {
        }

        @Override
        public void onError(int code, String message) {
            errorCode = code;
        }
    }

    @Test
    public void addedAccountIsReportedToTheCaller() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String type = app.getPackageName();
        // The system's part: AccountManager holds this permission, binds the authenticator service and asks it.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.buildService(CodaAccount.class).create().get()
                .onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        Reply reply = new Reply();
        Reply started = new Reply();
        // This first reply only carries the intent that starts the login activity; the second
        // reply receives the finished account.
        authenticator.addAccount(started, type, null, null, new Bundle());
        Intent login = started.result.getParcelable(AccountManager.KEY_INTENT);
        // The login activity reports to the response the system passed along.
        login.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, new android.accounts.AccountAuthenticatorResponse(reply));

        // setup runs the activity through create, start and resume, so the first screen with the
        // URL field is showing.
        CodaAccountActivity activity = Robolectric.buildActivity(CodaAccountActivity.class, login).setup().get();
        ((TextView) activity.findViewById(R.id.urlEditText)).setText(StandIn.server().baseUrl());
        activity.findViewById(R.id.continueButton).performClick();
        // The credentials fields appear only after the URL step completes, so the test waits for
        // them instead of assuming that happens at once.
        StandIn.waitFor(() -> activity.findViewById(R.id.usernameEditText) != null);
        ((TextView) activity.findViewById(R.id.usernameEditText)).setText("ben");
        ((TextView) activity.findViewById(R.id.clientEditText)).setText("acme");
        ((TextView) activity.findViewById(R.id.passwordEditText)).setText("ben-pw-2");
        activity.findViewById(R.id.continueButton).performClick();

        assertNotNull("finished with a result, not canceled", reply.result);
        assertEquals(type, reply.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        AccountManager accounts = AccountManager.get(app);
        // The account name is read from the reply, so the test makes no assumption about how names
        // are formed.
        Account account = new Account(reply.result.getString(AccountManager.KEY_ACCOUNT_NAME), type);
        assertEquals(StandIn.server().baseUrl(), accounts.getUserData(account, "webserviceUrl"));
        assertEquals("ben", accounts.getUserData(account, "username"));
        // The client typed as acme is expected to come back upper-cased.
        assertEquals("ACME", accounts.getUserData(account, "client"));
    }
}
