/*
 * Fetches titles for the given IDs through the tasks webservice, leaving the request and callback
 * to the base TitlesByIdTask, and restarts by starting a new task with the same IDs and callback.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.webservice.WebserviceHelper;

import java.util.List;

import unnamed.TitlesByIdTask;
import unnamed.TitleSetter;
import unnamed.ApiRequest;

public class TaskGetTitlesAsyncTask extends TitlesByIdTask {
    /**
     * Both fields are kept only for restartAsyncTask; the base class receives the same values.
     */
    private final List<String> mNeededTitlesIDs;
    private final TitleSetter mCallback;

    public TaskGetTitlesAsyncTask(Context context, List<String> neededTitlesIDs, TitleSetter callback) {
        super(context, neededTitlesIDs, callback);
        mNeededTitlesIDs = neededTitlesIDs;
        mCallback = callback;

    }

    @Override
    protected void restartAsyncTask() {
        new TaskGetTitlesAsyncTask(context, mNeededTitlesIDs, mCallback).execute();
    }

    @Override
    protected ApiRequest getWebservice() {
        return WebserviceHelper.initializeWebservice(context);
    }

}
