/*
 * Runs getData on a background thread and wraps its value or thrown exception in an AsyncResult.
 * On the main thread it reports success through notifyUpdate, or failure through onPostException
 * followed by an auth renewal broadcast or an error message. The full constructor registers the
 * task as an AuthManager observer; it unregisters on success, on a non-authentication failure, on
 * cancellation and on its first notification. update handles those notifications: an
 * AuthorizationException opens login or shows its error, and null data reruns the task through
 * restartAsyncTask. The refresh callback hears when work starts and ends.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;

public abstract class WebserviceAsyncTask extends AsyncTask<Void, Integer, AsyncResult<Object>> implements Observer {
    /**
     * This header is removed from String error messages before they are shown.
     */
    private static final String sERROR_HEADER = String.format("%s: ", "NOT OK");

    protected Context context;
    private RefreshCallback mCallBackIRefresh;
    private ErrorListener mErrorCallback;

    public WebserviceAsyncTask(Context context, RefreshCallback callBackIRefresh, ErrorListener errorCallback) {
        this.context = context;
        this.mCallBackIRefresh = callBackIRefresh;
        this.mErrorCallback = errorCallback;

        AuthManager.getInstance().addObserver(this);
    }

    /**
     * Registers no observer and leaves context and callbacks null, so onPostExecute reports
     * nothing.
     */
    public WebserviceAsyncTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setRefreshing();
    }

    @Override
    protected AsyncResult<Object> doInBackground(Void... args) {
        Object result;
        try {
            result = getData();
        } catch (Exception e) {
            result = e;
        }

        AsyncResult<Object> asyncResult = new AsyncResult<>(result);
        // getData may also return an Exception instead of throwing, and both cases end as the
        // error form of AsyncResult.
        return (result instanceof Exception) ? new AsyncResult<>((Exception) result) : asyncResult;
    }

    @Override
    protected void onPostExecute(AsyncResult<Object> result) {
        super.onPostExecute(result);

        if (context != null) {
            if (result.error == null && !(result.value instanceof Exception)) {
                AuthManager.getInstance().deleteObserver(this);
                notifyUpdate(result.value);
            } else {
                onPostException(result);

                // On an authentication error the observer stays registered, so a later AuthManager
                // notification reaches update and can restart the task.
                if (AuthUtils.isAuthenticationError(result.error)) {
                    notifyAuthenticationError();
                } else {
                    AuthManager.getInstance().deleteObserver(this);
                    showErrorMessage(result.error.getMessage());
                }
            }
        }

        // Completion is reported on every path, even when context is null.
        setRefreshComplete();
    }

    /**
     * A cancelled task does not reach onPostExecute, so it unregisters and ends the refresh here.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        AuthManager.getInstance().deleteObserver(this);
        setRefreshComplete();
    }

    private void showErrorMessage(Object errorCode) {
        if (mErrorCallback != null) {
            String errorMessage;
            // getMessage gives a String or null, and null falls back to a localized string.
            if (errorCode instanceof String) {
                errorMessage = ((String) errorCode).replace(sERROR_HEADER, "");
            } else {
                errorMessage = LocalizedStrings.getString(context, 37);
            }
            mErrorCallback.onError(errorMessage);
        }
    }

    protected abstract void restartAsyncTask();

    /**
     * The default null counts as a successful null result.
     */
    protected Object getData() {
        return null;
    }

    protected abstract void onPostException(Object result);

    private void setRefreshing() {
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.onRefreshStarted();
        }
    }

    private void setRefreshComplete() {
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.onRefreshCompleted();
        }
    }

    protected abstract void notifyUpdate(Object response);

    protected void notifyAuthenticationError() {
        context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context,
                "com.pelbefen.RENEW_AUTHENTICATION")));
    }

    protected ErrorListener getErrorCallback() {
        return mErrorCallback;
    }

    protected abstract ApiRequest getWebservice();

    @Override
    public void update(Observable observable, Object data) {
        // Unregisters first, so each task acts on at most one notification.
        AuthManager.getInstance().deleteObserver(this);
        if (data instanceof net.openid.appauth.AuthorizationException) {
            net.openid.appauth.AuthorizationException authorizationException = (net.openid.appauth.AuthorizationException) data;
            // An invalid grant opens login without completing the refresh callback. Other
            // authorization errors complete it and broadcast the error text.
            if (authorizationException.code == net.openid.appauth.AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context,
                        "com.pelbefen.OPEN_LOGIN")));
            } else {
                if (mCallBackIRefresh != null) {
                    mCallBackIRefresh.onRefreshCompleted();
                }
                context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context,
                        "com.pelbefen.DISPLAY_ERROR_MESSAGE"))
                        .putExtra("com.pelbefen.DISPLAY_ERROR_MESSAGE", authorizationException.error));
            }
        } else if (data == null) {
            // Null data reruns the task through the subclass; other data types are ignored.
            restartAsyncTask();
        }
    }
}
