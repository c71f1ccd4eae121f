/*
 * Fetches hybrid flow settings with certificate pinning off for the request, then stores the
 * parsed client secret and clears it when the value is missing or empty. The presenter shows
 * progress before the request and resets its auth state after it. An authentication error then
 * broadcasts and also clears the secret and the presenter's tokens. restartAsyncTask reruns the
 * request with the same webservice, presenter and settings.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.parser.CommonParser;

public class HybridFlowSettingsTask extends WebserviceRefreshTask {
    private ApiRequest webservice;
    private final AuthFlowPresenter callbacks;
    private final AccountConfig settings;

    public HybridFlowSettingsTask(Context context, ApiRequest webservice, AuthFlowPresenter callbacks, AccountConfig settings) {
        super(context, null);
        this.callbacks = callbacks;
        this.settings = settings;
        this.webservice = webservice;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callbacks != null) {
            callbacks.showProgress();
        }
    }

    @Override
    protected Object getDataFromWebservice() {
        // Pinning is off for this request only and back on however it ends; the flag is static
        // and shared by other tasks.
        SslPinning.enforcePinning = false;
        SslPinning.init(context);
        Object response;
        try {
            // Failures from the call are not caught here; finally restores pinning before they
            // propagate.
            response = getWebservice().getHybridFlowSettings();
        } finally {
            SslPinning.enforcePinning = true;
        }
        // A response that is not a SoapObject, such as null, leaves preferences untouched and is
        // returned as is.
        if (response instanceof SoapObject) {
            ValueHolder clientSecret = CommonParser.parseGetHybridFlowSettings((SoapObject) response);
            AppPreferences.setClientSecret(context, clientSecret);
            if (!isValidSettings(clientSecret)) {
                AppPreferences.clearClientSecret(context);
            }
        }
        return response;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (callbacks != null) {
            callbacks.resetAuthState();
        }

        if (context != null) {
            if (AuthUtils.isAuthenticationError(result)) {
                notifyAuthenticationError();
            } else {
                // Only this branch unregisters the task from AuthManager; after an authentication
                // error it is left as an observer.
                AuthManager.getInstance().deleteObserver(this);
            }

            // Runs on both branches, so the presenter gets the result even after an authentication
            // error.
            notifyUpdate(result);
        }
        setRefreshComplete();
        // Pinning is back on already; getDataFromWebservice restores it after the request.
        SslPinning.enforcePinning = true;
    }

    @Override
    protected void notifyUpdate(Object response) {
        if (callbacks != null) {
            callbacks.onHybridFlowSettingsResult(response);
        }
    }

    @Override
    protected void notifyAuthenticationError() {
        super.notifyAuthenticationError();

        AppPreferences.clearClientSecret(context);
        if (callbacks != null) {
            callbacks.clearTokens();
        }
    }

    @Override
    protected ApiRequest getWebservice() {
        return webservice;
    }

    @Override
    protected void restartAsyncTask() {
        new HybridFlowSettingsTask(context, getWebservice(), callbacks, settings).execute();
    }

    private boolean isValidSettings(ValueHolder clientSecret) {
        return (clientSecret != null && clientSecret.value != null && !clientSecret.value.isEmpty());
    }
}
