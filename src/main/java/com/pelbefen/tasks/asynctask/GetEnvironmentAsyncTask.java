/*
 * Fetches the environment description from the tasks web service in the background and passes it
 * to a listener. Parsing happens inside getDataFromWebservice, so a missing web service or an
 * unparseable response yields null. notifyUpdate ignores null because it forwards only Environment
 * instances.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.entity.Environment;
import com.pelbefen.tasks.webservice.TasksWebservice;

import unnamed.EnvironmentListener;
import unnamed.TaskResponseParser;
import unnamed.SoapObject;

public class GetEnvironmentAsyncTask extends TaskWebserviceAsyncTask {

    private final EnvironmentListener mCallback;

    public GetEnvironmentAsyncTask(Context context, EnvironmentListener callback) {
        super(context, null);
        mCallback = callback;
    }

    @Override
    protected Object getDataFromWebservice() {
        Object result = null;
        TasksWebservice webservice = (TasksWebservice) getWebservice();
        if (webservice != null) {
            Object response = webservice.getEnvironment();
            if (TaskResponseParser.isPossibleToParseResponse(response)) {
                result = TaskResponseParser.parseEnvironmentResult((SoapObject) response);
            }
        }

        return result;
    }

    @Override
    protected void restartAsyncTask() {
        // A new instance is needed because an AsyncTask runs only once.
        new GetEnvironmentAsyncTask(context, mCallback).execute();
    }

    @Override
    protected void notifyUpdate(Object result) {
        if (mCallback != null && result instanceof Environment) {
            Environment environment = (Environment) result;
            mCallback.onEnvironmentReceived(environment);
        }
    }

}
