/*
 * Fetches a task by its server id list through the tasks web service and passes the unparsed
 * response to a callback. A null web service gives a null result, which notifyUpdate drops, and it
 * also skips delivery when the callback is null.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.util.List;

import unnamed.ResultCallback;

public class GetTaskAsyncTask extends TaskWebserviceAsyncTask {

    private final List<ServerId> mTaskId;

    private final ResultCallback mAsyncTaskCaller;

    public GetTaskAsyncTask(Context context, List<ServerId> taskId, ResultCallback asyncTaskCaller) {
        super(context, null);

        mTaskId = taskId;
        mAsyncTaskCaller = asyncTaskCaller;
    }

    @Override
    protected Object getDataFromWebservice() {
        return getWebservice() != null ? ((TasksWebservice) getWebservice()).getTask(mTaskId) : null;
    }

    @Override
    protected void restartAsyncTask() {
        // Reruns with a fresh instance carrying the same ids and callback.
        new GetTaskAsyncTask(context, mTaskId, mAsyncTaskCaller).execute();
    }

    @Override
    protected void notifyUpdate(Object result) {
        if (mAsyncTaskCaller != null && result != null) {
            mAsyncTaskCaller.onResult(result);
        }
    }

}
