/*
 * Loads the allowed values for one action argument from the tasks web service on a background
 * thread and hands them to a callback, a task fragment, or both. doInBackground builds the web
 * service, fetches and parses the SOAP response into mActionArgumentValues, and returns an error
 * text that is empty on success. onPostExecute runs on the main thread and sends either the error
 * text or the parsed list to asyncTaskCaller. When values exist, it also writes them into the
 * fragment at the stored action and argument indexes.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.screen.TaskFragment;
import com.pelbefen.tasks.webservice.TasksWebservice;
import com.pelbefen.tasks.webservice.WebserviceHelper;

import java.util.List;

import unnamed.LocalizedStrings;
import unnamed.ResultCallback;
import unnamed.TaskResponseParser;
import unnamed.SoapObject;

public class GetActionArgumentValueAsyncTask extends AsyncTask<Void, Integer, String> {

    /**
     * Public and null after construction, so a caller that wants the result must set it before
     * execute.
     */
    public ResultCallback asyncTaskCaller;

    private final Context mContext;

    private final List<ServerId> mTaskId;

    private final List<ServerId> mActionId;

    private final List<ServerId> mActionArgumentInfoId;

    private final String mSearchValue;

    private TaskFragment mTaskFragment;

    private int mActionIndex;

    private int mActionArgumentInfoIndex;

    private List<ActionArgumentValue> mActionArgumentValues;

    public GetActionArgumentValueAsyncTask(Context context, List<ServerId> taskId, List<ServerId> actionId, List<ServerId> actionArgumentInfoId,
                                           TaskFragment fragment, int actionIndex, int actionArgumentInfoIndex) {
        // Delegates with an empty search value, then stores the fragment target and the indexes
        // that onPostExecute uses.
        this(context, taskId, actionId, actionArgumentInfoId, "");

        mActionIndex = actionIndex;
        mActionArgumentInfoIndex = actionArgumentInfoIndex;
        mTaskFragment = fragment;
    }

    public GetActionArgumentValueAsyncTask(Context context, List<ServerId> taskId, List<ServerId> actionId, List<ServerId> actionArgumentInfoId,
                                           String searchValue) {
        mContext = context;
        mTaskId = taskId;
        mActionId = actionId;
        mActionArgumentInfoId = actionArgumentInfoId;
        mSearchValue = searchValue;
        mActionArgumentValues = null;
        asyncTaskCaller = null;
    }

    @Override
    protected String doInBackground(Void... params) {
        return doInBackground();
    }

    private String doInBackground() {
        TasksWebservice webservice = WebserviceHelper.initializeWebservice(mContext);
        Object result = getActionArgumentValuesFromWebService(webservice);
        // mActionArgumentValues stays null unless the response can be parsed; it is written on the
        // background thread and read in onPostExecute, which AsyncTask runs afterwards.
        if (TaskResponseParser.isPossibleToParseResponse(result)) {
            mActionArgumentValues = TaskResponseParser.parseArgumentValuesResult((SoapObject) result);
        }

        return getErrorMessage(result);
    }

    @Override
    protected void onPostExecute(String errorMessage) {
        super.onPostExecute(errorMessage);
        if (asyncTaskCaller != null) {
            // An empty string means success, so the list is delivered instead, and it may be null
            // if a SoapObject could not be parsed.
            if (errorMessage.length() > 0) {
                asyncTaskCaller.onResult(errorMessage);
            } else {
                asyncTaskCaller.onResult(mActionArgumentValues);
            }
        }

        if (mTaskFragment != null && mActionArgumentValues != null) {
            mTaskFragment.setActionArgumentValues(mActionIndex, mActionArgumentInfoIndex, mActionArgumentValues);
        }
    }

    protected Object getActionArgumentValuesFromWebService(TasksWebservice webservice) {
        Object result = null;
        // A null web service yields null, which getErrorMessage maps to localized string 37.
        if (webservice != null) {
            result = webservice.getActionArgumentValues(mTaskId, mActionId, mActionArgumentInfoId, mSearchValue);
        }

        return result;
    }

    private String getErrorMessage(Object result) {
        String errorMessage;
        // There are three cases: a SoapObject is success with no text, a String is treated as
        // error text, and anything else, including null, gets string 37.
        if (result instanceof SoapObject) {
            errorMessage = "";
        } else if (result instanceof String) {
            // Drops the first eight characters of the error text.
            errorMessage = ((String) result).substring(8);
        } else {
            errorMessage = LocalizedStrings.getString(mContext, 37);
        }
        return errorMessage;
    }

}
