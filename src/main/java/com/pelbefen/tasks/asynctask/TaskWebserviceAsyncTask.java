/*
 * Base class used by ProcessActionAsyncTask and RefreshTaskGroupsAsyncTask. It supplies the
 * webservice from WebserviceHelper and, when BACK_END_SELECTED is 1, catches authentication errors
 * before normal result handling.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.webservice.TasksWebservice;
import com.pelbefen.tasks.webservice.WebserviceHelper;

import unnamed.WebserviceRefreshTask;
import unnamed.RefreshCallback;
import unnamed.ApiRequest;

abstract class TaskWebserviceAsyncTask extends WebserviceRefreshTask {

    TaskWebserviceAsyncTask(Context context, RefreshCallback refreshCallbackCaller) {
        super(context, refreshCallbackCaller);
    }

    @Override
    protected ApiRequest getWebservice() {
        return WebserviceHelper.initializeWebservice(context);
    }

    @Override
    protected void onPostExecute(final Object result) {

        // When BACK_END_SELECTED is 1 and there is no context, the result is not handled at all;
        // for any other value the result always goes to the base class.
        if (TasksWebservice.BACK_END_SELECTED == 1) {
            if (this.context != null) {
                if (isAuthenticationError(result)) {
                    notifyAuthenticationError();
                    setRefreshComplete();
                } else {
                    super.onPostExecute(result);
                }
            }
        } else {
            super.onPostExecute(result);
        }
    }

    private boolean isAuthenticationError(Object result) {
        // Any String containing "401" counts, so "HTTP 401" and "Error 4010" both match; other
        // result types never do.
        return (result instanceof String) &&
                ((String) result).contains(String.valueOf(401));
    }
}
