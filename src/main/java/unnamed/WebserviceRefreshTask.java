package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.Observable;
import java.util.Observer;

import net.openid.appauth.AuthorizationException;

/**
 * AsyncTask that encapsulates all refresh actions from an Activity. When the task is completed, it
 * notifies the callbackRefresh to update its state.
 * <p/>
 * In case of an Authentication error, the AsyncTask remains registered to the AuthManager.
 */

public abstract class WebserviceRefreshTask extends AsyncTask<Void, Integer, Object> implements
        Observer {

    private RefreshCallback mCallBackIRefresh;
    protected Context context;

    public WebserviceRefreshTask(Context context, RefreshCallback callbackIRefresh) {
        this.context = context;
        this.mCallBackIRefresh = callbackIRefresh;
        AuthManager.getInstance().addObserver(this);
    }

    public WebserviceRefreshTask() {
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.onRefreshStarted();
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        if (getWebservice() != null) {
            return getDataFromWebservice();
        } else {
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);
        if (context != null) {
            if (AuthUtils.isAuthenticationError(object)) {
                notifyAuthenticationError();
            } else {
                AuthManager.getInstance().deleteObserver(this);
                notifyUpdate(object);
            }
        }

        setRefreshComplete();
    }

    //notifies that an authentication error occurred by sending a broadcast
    protected void notifyAuthenticationError() {
        context.sendBroadcast(
                new Intent(BaseNavigationActivity.buildActionName(context,
                        "com.pelbefen.RENEW_AUTHENTICATION")));
    }

    public void setRefreshComplete() {
        if (mCallBackIRefresh != null) {
            mCallBackIRefresh.onRefreshCompleted();
        }
    }

    public RefreshCallback getCallbackRefresh() {
        return mCallBackIRefresh;
    }

    /**
     * Observer Callback to receive notifications from AuthManager
     * on success, it restarts the AsyncTask
     * on failure, it displays the error message and cancels the refresh
     */
    @Override
    public void update(Observable observable, Object data) {

        AuthManager.getInstance().deleteObserver(this);

        //Authentication error
        if (data instanceof AuthorizationException) {
            AuthorizationException response = (AuthorizationException) data;

            if (response.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
                //prompt the user to enter credentials
                context.sendBroadcast(
                        new Intent(
                                BaseNavigationActivity.buildActionName(context,
                                        "com.pelbefen.OPEN_LOGIN")));
            } else {
                if (mCallBackIRefresh != null) {
                    mCallBackIRefresh.onRefreshCompleted();
                }

                context.sendBroadcast(
                        new Intent(BaseNavigationActivity.buildActionName(context,
                                "com.pelbefen.DISPLAY_ERROR_MESSAGE"))
                                .putExtra(BaseNavigationActivity.buildActionName(context,
                                        "com.pelbefen.DISPLAY_ERROR_MESSAGE"), response.error));
            }

        }
        else if (data == null) {
            restartAsyncTask();
        }
    }

    //Refresh AsyncTask implementations must return a webservice Object, otherwise no data is fetched
    protected abstract ApiRequest getWebservice();

    //data is retrieved in the background
    protected abstract Object getDataFromWebservice();

    //on success, notify the parent Activity of the state change
    protected abstract void notifyUpdate(Object object);

    //called after a successful authentication to run the task again
    protected abstract void restartAsyncTask();
}
