/*
 * Fetches one page of selectable values for a task detail field from the tasks webservice and
 * passes them to a list callback. The constructor stores the request and wraps the search text in
 * percent signs. getDataFromWebservice sends the request and deserializes the reply into a
 * ValueListResultDTO, which notifyUpdate hands to the callback as field and items. The same
 * callback hears through onLoaded when loading starts and stops. After the user dismisses an error
 * dialog, it also gets an onList call that carries only the error text.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.ValueListResultDTO;
import com.pelbefen.tasks.webservice.TasksWebservice;
import com.pelbefen.tasks.webservice.WebserviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Objects;

import unnamed.AsyncResult;
import unnamed.DataLoadTask;
import unnamed.ErrorListener;
import unnamed.ListCallback;
import unnamed.LocalizedStrings;
import unnamed.BaseDialog;
import unnamed.DebugLog;
import unnamed.UiUtils;
import unnamed.WebserviceException;
import unnamed.ApiRequest;
import unnamed.SoapObject;

public class GetValueListAsyncTask extends DataLoadTask {

    private final ListCallback mCallbackUpdate;
    private final List<ServerId> mTaskId;
    private final List<ServerId> mTaskDetailId;
    private final DisplayDataGroup mDetail;
    private final String mField;
    private final String mSearchString;
    private final int mStartPosition;
    private final int mBatchSize;
    private final ErrorListener mErrorCallback;

    private static final String sGET_VALUE_LIST_RESULT = "GetValueListResult";

    public GetValueListAsyncTask(Context context, ListCallback callbackUpdate, List<ServerId> taskId,
                                 List<ServerId> taskDetailId, DisplayDataGroup detail, String field,
                                 String searchString, int startPosition, int numberOfValues,
                                 ErrorListener errorCallback) {

        super(context, null, errorCallback);

        mCallbackUpdate = callbackUpdate;
        mTaskId = taskId;
        mTaskDetailId = taskDetailId;
        mDetail = detail;
        mField = field;
        // The search text is wrapped in a percent sign on each side, so "abc" is sent as "%abc%";
        // each doubled percent sign in the format string produces one literal percent character.
        mSearchString = String.format("%%%s%%", searchString);
        mStartPosition = startPosition;
        mBatchSize = numberOfValues;
        mErrorCallback = errorCallback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown after the base setup; onPostExecute and onCancelled both hide it again, so the
        // indicator is cleared however the task ends.
        setProgressIndicatorVisibility(true);
    }

    @Override
    protected void onPostExecute(AsyncResult<Object> result) {
        // Hidden before the base class handles the result.
        setProgressIndicatorVisibility(false);
        super.onPostExecute(result);
    }

    @Override
    protected void onCancelled() {
        setProgressIndicatorVisibility(false);
        super.onCancelled();
    }

    @Override
    protected Object getDataFromWebservice() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, WebserviceException {

        SoapObject soapResponse;

        // getWebservice is called once for this check and again for the cast below; with no
        // webservice or a null response the method returns null.
        if (getWebservice() != null) {
            TasksWebservice webService = (TasksWebservice) getWebservice();
            soapResponse = (SoapObject) webService.getValueList(mTaskId, mTaskDetailId, mDetail,
                    mField, mSearchString, mStartPosition, mBatchSize);

            if (soapResponse != null) {
                // Only the GetValueListResult property of the reply is turned into a
                // ValueListResultDTO by the inherited mapper.
                SoapObject valueList = (SoapObject) soapResponse.getProperty(sGET_VALUE_LIST_RESULT);

                return mapper.deserialize(
                        valueList, ValueListResultDTO.class);
            }
        }
        return null;
    }

    @Override
    protected void notifyUpdate(Object result) {
        if (mCallbackUpdate != null) {
            // Results of any other type, including null, are dropped without calling the callback.
            if (result instanceof ValueListResultDTO) {
                ValueListResultDTO valueList = (ValueListResultDTO) result;
                mCallbackUpdate.onList(valueList.field, valueList.items, null);
            }
        }
    }

    @Override
    protected String getErrorDialogTitle() {
        return LocalizedStrings.getString(context, 31);
    }
    @Override
    protected void onPostException(final Object asyncResult) {
        // Only an Exception in the AsyncResult's error field is shown; any other value is ignored.
        final Object result = ((AsyncResult<?>) asyncResult).error;
        if (result instanceof Exception) {
            try {

                // An exception without a message shows its string form instead.
                final BaseDialog dialog = UiUtils.createHtmlDialog(
                        context, getErrorDialogTitle(), Objects.toString(((Exception) result).getMessage(), result.toString()));

                // The positive button closes the dialog and reports the failure as onList with
                // null field and items and the exception's string form as the message.
                dialog.getPositiveButton().setOnClickListener(v -> {
                    dialog.cancel();
                    mCallbackUpdate.onList(null, null, result.toString());
                });
                dialog.show();
            } catch (Exception e) {
                // A failure while building or showing the dialog is only logged, with both
                // messages, so it does not escape this handler.
                DebugLog.logDebug(this.getClass().getName(),
                        String.format("%s when trying to show %s", e.getMessage(), ((Exception) result).getMessage()));
            }
        }
    }

    @Override
    protected void restartAsyncTask() {
        // The new task takes the stored search string and the same callbacks, and starts at once.
        new GetValueListAsyncTask(
                context, mCallbackUpdate, mTaskId, mTaskDetailId, mDetail, mField, mSearchString, mStartPosition,
                mBatchSize, mErrorCallback).execute();
    }


    @Override
    protected ApiRequest getWebservice() {
        return WebserviceHelper.initializeWebservice(context);
    }

    /**
     * Passes the flag to onLoaded; without a list callback the indicator calls do nothing.
     */
    private void setProgressIndicatorVisibility(boolean isVisible) {
        if (mCallbackUpdate != null) {
            mCallbackUpdate.onLoaded(isVisible);
        }
    }
}
