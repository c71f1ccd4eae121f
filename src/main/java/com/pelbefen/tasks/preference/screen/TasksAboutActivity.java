/*
 * Gives the About page a ThirdPartyPolicyInfo as its data source and reports
 * TasksPasslockInputActivity as its parent class, as the other Tasks settings activities do.
 */
package com.pelbefen.tasks.preference.screen;

import com.pelbefen.preference.screen.AboutBaseActivity;

import unnamed.ModuleInfo;
import unnamed.ThirdPartyPolicyInfo;

/**
 * The app's About page.
 */
public class TasksAboutActivity extends AboutBaseActivity {

    @Override
    protected ModuleInfo createDataSource() {
        return new ThirdPartyPolicyInfo();
    }

    @Override
    public Class<?> getParentClass() {
        return TasksPasslockInputActivity.class;
    }
}
