/*
 * Fetches IDs parameters with pinning off during the request and stores what it parses. The stored
 * parameters are cleared when any required value is missing or the call throws a
 * WebserviceException. notifyUpdate calls dismissAuth and then onIdsParametersResult with the raw
 * response, which is null after a caught failure. restartAsyncTask repeats the request with the
 * same webservice and presenter.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.parser.CommonParser;

public class IdsParametersTask extends WebserviceRefreshTask {
    private ApiRequest webservice;
    private final AuthFlowPresenter callbacks;

    public IdsParametersTask(Context context, ApiRequest webservice, AuthFlowPresenter callbacks) {
        super(context, null);
        this.callbacks = callbacks;
        this.webservice = webservice;
    }

    @Override
    protected Object getDataFromWebservice() {
        // Pinning is off during the request and restored in finally, however it ends; the flag is
        // static and shared.
        SslPinning.enforcePinning = false;
        SslPinning.init(context);
        Object response = null;
        try {
            response = getWebservice().getIDsParameters();
            if (response instanceof SoapObject) {
                IdsParameters idsParameters = CommonParser.parseGetIDsParameters((SoapObject) response);
                AppPreferences.setIdsParameters(context, idsParameters);
                // Client id, authority URL and tenant id must all be non-empty, or the stored
                // parameters are cleared.
                if (!isValidIds(idsParameters)) {
                    AppPreferences.clearIdsParameters(context);
                }
            }
        } catch (WebserviceException e) {
            // This also removes parameters stored by an earlier successful run.
            AppPreferences.clearIdsParameters(context);
            DebugLog.logVerbose(getClass().getName(), e.toString());
        } finally {
            SslPinning.enforcePinning = true;
        }

        // Only a SoapObject response updates preferences; any other object is returned unchanged.
        return response;
    }

    @Override
    protected void onPostExecute(Object response) {
        super.onPostExecute(response);
        SslPinning.enforcePinning = true;
    }

    @Override
    protected void notifyUpdate(Object response) {
        // Without a presenter, the result is dropped.
        if (callbacks != null) {
            callbacks.dismissAuth();
            callbacks.onIdsParametersResult(response);
        }
    }

    @Override
    protected ApiRequest getWebservice() {
        return webservice;
    }

    @Override
    protected void restartAsyncTask() {
        new IdsParametersTask(context, getWebservice(), callbacks).execute();
    }

    private boolean isValidIds(IdsParameters idsParameters) {
        return (idsParameters != null &&
                !(idsParameters.clientId == null || idsParameters.clientId.isEmpty()) &&
                !(idsParameters.baseUrl == null || idsParameters.baseUrl.isEmpty()) &&
                !(idsParameters.tenantId == null || idsParameters.tenantId.isEmpty()));
    }
}
