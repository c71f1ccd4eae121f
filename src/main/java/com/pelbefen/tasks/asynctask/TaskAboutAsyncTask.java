/*
 * Gives the about request the tasks webservice from WebserviceHelper and, on restart, launches a
 * fresh copy with the same context and listener.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;
import android.view.View;

import com.pelbefen.tasks.webservice.WebserviceHelper;

import unnamed.AboutWebserviceTask;
import unnamed.ApiRequest;

public class TaskAboutAsyncTask extends AboutWebserviceTask {

    /**
     * Kept only so restartAsyncTask can pass the same listener to the new task.
     */
    private final View.OnClickListener mServerCertDialogListener;

    public TaskAboutAsyncTask(Context context, View.OnClickListener listener) {
        super(context, listener);
        mServerCertDialogListener = listener;
    }

    @Override
    protected void restartAsyncTask() {
        new TaskAboutAsyncTask(context, mServerCertDialogListener).execute();
    }

    @Override
    protected ApiRequest getWebservice() {
        return WebserviceHelper.initializeWebservice(context);
    }
}
