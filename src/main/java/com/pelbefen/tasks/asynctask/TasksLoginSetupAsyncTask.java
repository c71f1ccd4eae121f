/*
 * Sets up the login step check for the tasks service. It offers webservice versions 0 and 1 and
 * two namespace strings to try, and for step two it asks the webservice for its environment.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.webservice.TasksWebservice;

import unnamed.AuthFlowPresenter;
import unnamed.StepCheckTask;

public class TasksLoginSetupAsyncTask extends StepCheckTask {

    public TasksLoginSetupAsyncTask(Context context, AuthFlowPresenter authFlowPresenter,
                                    int lastAttemptedVersion, int lastAttemptedNamespace) {
        super(context, authFlowPresenter, lastAttemptedVersion, lastAttemptedNamespace);
    }

    @Override
    protected int[] getWebserviceVersions() {
        return new int[]{0, 1};
    }

    @Override
    protected String[] getNamespaceVersions() {
        return new String[]{"http://services.agresso.com/MobileAppService/TaskServiceV201209",
                "http://services.agresso.com/TasksMobile/TaskServiceV201209"};
    }

    @Override
    protected Object doCallForStepTwo() {
        // Casts the inherited webservice field, so that field must hold a TasksWebservice when
        // step two runs.
        return ((TasksWebservice) webservice).getEnvironment();
    }
}
