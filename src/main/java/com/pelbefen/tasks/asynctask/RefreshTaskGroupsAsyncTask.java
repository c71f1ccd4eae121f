/*
 * Loads the task groups from the tasks webservice and shows them, or an error, on a
 * TaskGroupsFragment. getDataFromWebservice returns the parsed group list when the reply passes
 * the parse check, and the raw reply otherwise. notifyUpdate treats a List as success and anything
 * else as an error. Results are applied only while the fragment is attached and its requestId
 * still matches this task's id.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.parser.CommonParser;
import com.pelbefen.tasks.screen.TaskGroupsFragment;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.List;

import unnamed.LocalizedStrings;
import unnamed.RecentsStore;
import unnamed.RefreshCallback;
import unnamed.TaskResponseParser;
import unnamed.SoapObject;

public class RefreshTaskGroupsAsyncTask extends TaskWebserviceAsyncTask {

    private final TaskGroupsFragment mFragment;
    private final int mAsyncTaskId;
    private final RefreshCallback mRefreshCallback;
    private static final String sERROR_HEADER = String.format("%s: ", "NOT OK");

    public RefreshTaskGroupsAsyncTask(final Context context, RefreshCallback refreshCallback,
                                      TaskGroupsFragment fragment, int id) {
        super(context, refreshCallback);
        mFragment = fragment;
        mAsyncTaskId = id;
        mRefreshCallback = refreshCallback;
    }

    @Override
    protected Object getDataFromWebservice() {
        return getTaskGroupsFromWebService();
    }

    @Override
    protected void restartAsyncTask() {
        new RefreshTaskGroupsAsyncTask(context, mRefreshCallback, mFragment, mAsyncTaskId).execute();
    }

    @Override
    protected void notifyUpdate(Object result) {
        // Needs a fragment with an activity, a fragment requestId equal to the id this task was
        // built with, and a task that is not cancelled; otherwise the result is dropped silently.
        if (isAsyncTaskAllowedToBeExecuted()) {
            if (result instanceof List) {
                List taskGroups = (List) result;
                mFragment.resetScrollPositions();
                mFragment.updateTaskGroups(taskGroups, RecentsStore.getLocalizedString(context,
                        183));
            } else {
                showErrorMessage(result);
            }
        }
    }

    private boolean isAsyncTaskAllowedToBeExecuted() {
        return (mFragment != null) && (mFragment.getActivity() != null) &&
                (mFragment.requestId == mAsyncTaskId) && !isCancelled();
    }

    private void showErrorMessage(Object result) {
        if (mFragment != null) {
            String errorMsg;
            if (result instanceof String) {
                // Every occurrence of "NOT OK: " is removed, so "NOT OK: Timeout" is shown as
                // "Timeout"; non-String results get a localized fallback text.
                errorMsg = ((String) result).replace(sERROR_HEADER, "");
            } else {
                errorMsg = LocalizedStrings.getString(context, 37);
            }
            mFragment.showError(errorMsg);
        }
    }

    private Object getTaskGroupsFromWebService() {

        Object response = ((TasksWebservice) getWebservice()).getTaskGroups();

        if (CommonParser.isPossibleToParseResponse(response)) {
            // A reply that fails the parse check is returned unchanged, so unless it is a List it
            // ends up in showErrorMessage.
            response = TaskResponseParser.parseTaskGroupsResult((SoapObject) response);
        }

        return response;
    }


}
