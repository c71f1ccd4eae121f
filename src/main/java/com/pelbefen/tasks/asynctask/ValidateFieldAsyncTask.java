/*
 * Sends a proposed new value for a task detail field to the tasks webservice for validation and
 * passes the returned ValidateFieldResultDTO to a FieldValidationListener. getDataFromWebservice
 * calls validateField with the stored ids, detail, field and value, then deserializes the
 * ValidateFieldResult property. notifyUpdate forwards only results of that type. restartAsyncTask
 * starts a new task from the same stored fields.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;

import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.ValidateFieldResultDTO;
import com.pelbefen.tasks.webservice.TasksWebservice;
import com.pelbefen.tasks.webservice.WebserviceHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import unnamed.DataLoadTask;
import unnamed.ErrorListener;
import unnamed.LocalizedStrings;
import unnamed.FieldValidationListener;
import unnamed.WebserviceException;
import unnamed.ApiRequest;
import unnamed.SoapObject;

public class ValidateFieldAsyncTask extends DataLoadTask {

    private final FieldValidationListener mCallbackValidate;
    private final List<ServerId> mTaskId;
    private final List<ServerId> mTaskDetailId;
    private final DisplayDataGroup mDetail;
    private final String mField;
    private final String mNewValue;
    /**
     * Passed to the base class and kept so the restarted task gets the same error listener.
     */
    private final ErrorListener mErrorCallback;

    private static final String sVALIDATE_FIELD_RESULT = "ValidateFieldResult";

    public ValidateFieldAsyncTask(Context context, FieldValidationListener callbackUpdate,
                                  List<ServerId> taskId, List<ServerId> taskDetailId,
                                  DisplayDataGroup detail, String field, String newValue,
                                  ErrorListener errorCallback) {
        super(context, null, errorCallback);
        mCallbackValidate = callbackUpdate;
        mTaskId = taskId;
        mTaskDetailId = taskDetailId;
        mDetail = detail;
        mField = field;
        mNewValue = newValue;
        mErrorCallback = errorCallback;
    }

    @Override
    protected void onPostException(Object result) {
        // Errors are not shown for field validation
    }

    @Override
    protected Object getDataFromWebservice() throws ClassNotFoundException, IllegalAccessException,
            InstantiationException, NoSuchMethodException, InvocationTargetException, WebserviceException {

        SoapObject soapResponse;

        // getWebservice is called once for this check and again for the cast; a missing webservice
        // or a null response yields null, which notifyUpdate ignores.
        if (getWebservice() != null) {
            TasksWebservice webService = (TasksWebservice) getWebservice();
            soapResponse = (SoapObject) webService.validateField(mTaskId, mTaskDetailId, mDetail,
                    mField, mNewValue);

            if (soapResponse != null) {
                // Only the ValidateFieldResult property of the reply is used.
                SoapObject valueList = (SoapObject) soapResponse.getProperty(sVALIDATE_FIELD_RESULT);

                // The inherited mapper turns that property into a ValidateFieldResultDTO.
                return mapper.deserialize(
                        valueList, ValidateFieldResultDTO.class);
            }
        }
        return null;
    }

    @Override
    protected void notifyUpdate(Object result) {
        if (mCallbackValidate != null) {
            // Results of any other type, including null, are dropped without calling the listener.
            if (result instanceof ValidateFieldResultDTO) {
                mCallbackValidate.onFieldValidated((ValidateFieldResultDTO) result);
            }
        }
    }

    @Override
    protected String getErrorDialogTitle() {
        return LocalizedStrings.getString(context, 31);
    }

    @Override
    protected void restartAsyncTask() {
        // The new task reuses every stored argument, including the same listeners, and starts at
        // once.
        new ValidateFieldAsyncTask(
                context, mCallbackValidate, mTaskId, mTaskDetailId, mDetail, mField, mNewValue, mErrorCallback).execute();
    }

    @Override
    protected ApiRequest getWebservice() {
        return WebserviceHelper.initializeWebservice(context);
    }
}
