package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.AbstractLoginActivity;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.webservice.TasksWebservice;

import unnamed.LoginFlowController;
import unnamed.TasksAppDelegate;
import unnamed.TasksFeatureFlags;

/**
 * Account setup of the Tasks app: server address, then credentials or the browser sign-in.
 */
public class TasksAccountSetupActivity extends AbstractLoginActivity {

    @Override
    protected LoginFlowController createVerifier() {
        // The redirect scheme is a withheld value, the same one TasksBaseActivity.getAuthScope() gives.
        return new LoginFlowController(this, TasksWebservice.getAccountSelector(), !TasksFeatureFlags.hasAccountSelected(this),
                new TasksAppDelegate(), R.drawable.ic_accountlockicon, R.drawable.splash_screen, R.drawable.splash_screen,
                "<OAUTH_CLIENT_ID>");
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }
}
