/*
 * Sends one stored processed action to the tasks webservice, either with a changed task or alone,
 * and reports a ProcessedActionResponse to a result callback. getDataFromWebservice runs the call
 * and keeps any parsed reply in mResponse. It then removes the action from the local
 * ProcessedActionStore and returns an error text, which is empty for a SoapObject reply.
 * notifyUpdate turns a non-empty error text into a failure response; otherwise it passes mResponse
 * on. Cancelling reports null to the caller.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ProcessedActionResponse;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.ArrayList;
import java.util.List;

import unnamed.LocalizedStrings;
import unnamed.ProcessedActionStore;
import unnamed.ResultCallback;
import unnamed.TaskResponseParser;
import unnamed.SoapObject;

public class ProcessActionAsyncTask extends TaskWebserviceAsyncTask {

    private final ProcessedAction mProcessedAction;
    private final Task mChangedTask;
    private final ResultCallback mAsyncTaskCaller;
    private final ProcessedActionStore mDataManager;
    /**
     * Set only when the reply passes the parse check; otherwise it stays null, and notifyUpdate
     * passes null on.
     */
    private ProcessedActionResponse mResponse;

    public ProcessActionAsyncTask(Context context, ProcessedAction processedAction,
                                  Task changedTask, ResultCallback resultCallback) {
        super(context, null);
        mProcessedAction = processedAction;
        mChangedTask = changedTask;
        mDataManager = new ProcessedActionStore(context);
        mAsyncTaskCaller = resultCallback;
    }

    @Override
    protected void notifyUpdate(Object result) {

        if (mAsyncTaskCaller != null) {

            if (result instanceof String) {

                String errorMsg = (String) result;
                if (!errorMsg.isEmpty()) {

                    List<String> listOfMsg = new ArrayList<>();
                    listOfMsg.add(errorMsg);

                    // The failure response carries the action's task id and type, an empty string,
                    // the error text as its only message and false for both flags.
                    ProcessedActionResponse response = new ProcessedActionResponse(mProcessedAction.taskId, false,
                    "", mProcessedAction.actionType, listOfMsg, false);
                    mAsyncTaskCaller.onResult(response);
                    return;
                }
            }
            // Reached for an empty error text or a non-String result; the action type is copied
            // from the pending action before the response is handed on.
            if (mResponse != null) mResponse.actionType = mProcessedAction.actionType;
            mAsyncTaskCaller.onResult(mResponse);
        }
    }

    @Override
    protected String getDataFromWebservice() {
        return doInBackground((TasksWebservice) getWebservice());
    }

    @Override
    protected void restartAsyncTask() {
        new ProcessActionAsyncTask(context, mProcessedAction, mChangedTask, mAsyncTaskCaller).execute();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (mAsyncTaskCaller != null) {
            mAsyncTaskCaller.onResult(null);
        }
    }

    private String doInBackground(TasksWebservice webService) {

        Object response = sendProcessedActionToService(webService);

        if (TaskResponseParser.isPossibleToParseResponse(response)) {
            mResponse = TaskResponseParser.parseActionResponse((SoapObject) response);
        }

        // The action is removed from the store whatever the reply was, including a null one.
        mDataManager.remove(mProcessedAction.processedActionId);
        return getErrorMessage(response);
    }

    private Object sendProcessedActionToService(TasksWebservice webService) {
        Object response = null;

        if (webService != null) {
            // A changed task selects saveTask so its edits go with the action; without one only
            // processTaskAction is called, and a null webservice leaves the response null.
            response = mChangedTask != null ?
                    webService.saveTask(mProcessedAction, mChangedTask) :
                    webService.processTaskAction(mProcessedAction);
        }
        return response;
    }

    private String getErrorMessage(final Object response) {
        String errorMsg = "";

        if (!(response instanceof SoapObject)) {
            if (response instanceof String) {
                errorMsg = (String) response;
                // The 8 characters cut here are the length of "NOT OK: ", cut only when the
                // message starts with it.
                if (errorMsg.startsWith("NOT OK: ")) {
                    errorMsg = errorMsg.substring(8);
                }
            } else {
                // Any reply that is neither a SoapObject nor a String, null included, gets this
                // localized fallback text.
                errorMsg = LocalizedStrings.getString(context, 37);
            }
        }
        return errorMsg;
    }
}
