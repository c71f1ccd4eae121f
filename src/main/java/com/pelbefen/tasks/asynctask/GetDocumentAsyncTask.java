/*
 * Downloads a document or its thumbnail through the tasks web service, saves full documents to app
 * storage, and can open them in another app. doInBackground parses the response from
 * super.doInBackground and returns an error code. For a full document in an active session, it
 * also checks for space, saves the file and records its name. notifyUpdate first informs the
 * document callback if present; when launching, it shows a localized error for a failure code, or
 * checks that the saved file exists and starts a view intent.
 */
package com.pelbefen.tasks.asynctask;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.screen.MainApplication;
import com.pelbefen.tasks.webservice.TasksWebservice;

import unnamed.DocumentListener;
import unnamed.EnvironmentStore;
import unnamed.ErrorListener;
import unnamed.RecentsStore;
import unnamed.TaskResponseParser;
import unnamed.TasksProviderAuthority;
import unnamed.SoapObject;

public class GetDocumentAsyncTask extends TaskWebserviceAsyncTask {

    private final DocumentListener mDocumentCallback;

    private final ErrorListener mErrorCallback;

    private final String mDocumentId;

    private final boolean mRequestingThumbnail;

    private final boolean mLaunchDocument;

    private DocumentInfo mDocumentInfo;

    public GetDocumentAsyncTask(Context context, DocumentListener documentCallback, ErrorListener errorCallback, String documentId, boolean requestingThumbnail, boolean launchDocument) {
        super(context, null);

        mDocumentCallback = documentCallback;
        mErrorCallback = errorCallback;
        mDocumentId = documentId;
        mRequestingThumbnail = requestingThumbnail;
        mLaunchDocument = launchDocument;
    }

    @Override
    protected Object doInBackground(Void... params) {
        // super.doInBackground supplies the raw response; the value returned here is replaced by
        // an error code, and the parsed document is kept in mDocumentInfo.
        Object result = super.doInBackground(params);
        int errorCode = sNO_ERROR;

        if (TaskResponseParser.isPossibleToParseResponse(result)) {
            SoapObject document = (SoapObject) result;
            mDocumentInfo = TaskResponseParser.parseDocumentResult(document, mRequestingThumbnail);

            // Thumbnails are only parsed and never saved, so they keep sNO_ERROR.
            if (!mRequestingThumbnail && mDocumentInfo != null) {
                if (MainApplication.sessionActive) {
                    // Size is the byte length of the content in the platform default charset; for
                    // example, "abc" gives 3.
                    mDocumentInfo.dataSize = mDocumentInfo.fileContent.getBytes().length;

                    if (TasksProviderAuthority.getInstance().hasEnoughSpace(context, mDocumentInfo.dataSize)) {
                        TasksProviderAuthority.getInstance().saveFile(context, mDocumentInfo.documentId, mDocumentInfo.mimeType, mDocumentInfo.fileContent);
                        EnvironmentStore.addSavedFile(context, TasksProviderAuthority.getInstance().buildFileName(mDocumentInfo.documentId, mDocumentInfo.mimeType));
                    } else {
                        errorCode = sERROR_NOT_ENOUGH_SPACE;
                    }
                } else {
                    // With no active session the document is parsed but not saved.
                    errorCode = sERROR_NOT_AVAILABLE;
                }
            }
        }
        return errorCode;
    }

    @Override
    protected Object getDataFromWebservice() {
        TasksWebservice webservice = (TasksWebservice) getWebservice();
        return webservice.getDocument(mDocumentId, mRequestingThumbnail);
    }

    @Override
    protected void restartAsyncTask() {
        new GetDocumentAsyncTask(context, mDocumentCallback, mErrorCallback, mDocumentId, mRequestingThumbnail, mLaunchDocument).execute();
    }

    @Override
    protected void notifyUpdate(Object result) {
        // The result is the Integer returned by doInBackground.
        Integer errorCode = (Integer) result;

        if (mDocumentCallback != null) {
            mDocumentCallback.onDocumentReceived(mDocumentId, mDocumentInfo, mRequestingThumbnail);
            // The callback is told about the document even on error, with mDocumentInfo possibly
            // null.
            if (mDocumentCallback.needsRefresh()) {
                mDocumentCallback.refresh(mRequestingThumbnail);
            }
        }

        if (mLaunchDocument) {
            if (errorCode.compareTo(sNO_ERROR) != 0) {
                showErrorMessage(errorCode);
            } else {
                // A success code still becomes no-data if nothing was parsed, the session is no
                // longer active, or the file is missing from storage.
                if (mDocumentInfo == null
                        || !MainApplication.sessionActive
                        || !TasksProviderAuthority.getInstance().fileExists(context, TasksProviderAuthority.getInstance().buildFileName(mDocumentInfo.documentId, mDocumentInfo.mimeType))) {
                    errorCode = sERROR_NO_DATA_RECEIVED;
                } else if (mDocumentCallback != null && mDocumentCallback.canOpenDocument()) {
                    try {
                        Intent intent = TasksProviderAuthority.getInstance().createViewIntent(context, mDocumentInfo.documentId, mDocumentInfo.mimeType);
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        errorCode = sERROR_WHEN_STARTING_EXTERNAL_PROGRAM;
                    }
                }

                if (errorCode.compareTo(sNO_ERROR) != 0) {
                    showErrorMessage(errorCode);
                }
            }
        }
    }

    private void showErrorMessage(int errorCode) {
        if (mErrorCallback != null) {
            // errorCode picks the string from RecentsStore, and nothing is shown without an error
            // callback.
            String errorMessage = RecentsStore.getLocalizedString(context, errorCode);
            mErrorCallback.onError(errorMessage);
        }
    }

    /**
     * -1 marks success, and the other codes double as string indexes in showErrorMessage.
     */
    private static final int sNO_ERROR = -1;

    private static final int sERROR_NO_DATA_RECEIVED = 176;

    private static final int sERROR_NOT_AVAILABLE = 180;

    private static final int sERROR_NOT_ENOUGH_SPACE = 181;

    private static final int sERROR_WHEN_STARTING_EXTERNAL_PROGRAM = 182;

}
