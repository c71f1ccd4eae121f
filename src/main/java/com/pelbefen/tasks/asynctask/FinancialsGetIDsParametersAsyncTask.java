/*
 * Background task that fetches identity-server parameters from a web service, stores them in
 * AppPreferences and reports the outcome to a setup manager. getDataFromWebservice clears any old
 * parameters, calls the service, and keeps the response only if the base URL, tenant and client id
 * pass validation. notifyUpdate forwards a String result to the manager both as a global event and
 * as the result. restartAsyncTask builds a fresh task with the same request and manager, because
 * an AsyncTask instance runs only once.
 */
package com.pelbefen.tasks.asynctask;

import android.content.Context;
import android.util.Log;

import com.pelbefen.tasks.entity.FinancialsGetIdsResponse;
import com.pelbefen.tasks.webservice.FinancialsGetIDsParametersService;

import java.io.IOException;

import org.json.JSONException;

import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.BaseAccountSetup;
import unnamed.IdsParameters;
import unnamed.SslPinning;
import unnamed.WebserviceRefreshTask;

public class FinancialsGetIDsParametersAsyncTask extends WebserviceRefreshTask {

    private final BaseAccountSetup mManager;

    private final ApiRequest mWebservice;

    public FinancialsGetIDsParametersAsyncTask(Context context, ApiRequest webservice, BaseAccountSetup manager) {
        super(context, null);

        mWebservice = webservice;
        mManager = manager;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The manager is optional, and every call on it is null-guarded.
        if (mManager != null) {
            mManager.showProgress();
        }
    }

    @Override
    protected void notifyUpdate(Object result) {
        if (mManager != null) {
            mManager.dismissAuth();
            // In getDataFromWebservice a String comes only from the IOException branch, so here it
            // carries that exception's message.
            if (result instanceof String) {
                String errorMessage = (String) result;
                mManager.onGlobalEvent(errorMessage);
                mManager.onIdsParametersResult(errorMessage);
            } else {
                mManager.onIdsParametersResult(result);
            }
        }
    }

    @Override
    protected Object getDataFromWebservice() {
        Object result = null;
        try {
            SslPinning.enforcePinning = false;
            SslPinning.init(context);
            // Old parameters are cleared first, so a failed or rejected fetch leaves none stored.
            AppPreferences.clearIdsParameters(context);

            FinancialsGetIDsParametersService financialsGetIDsParametersService = new FinancialsGetIDsParametersService();
            result = financialsGetIDsParametersService.getFinancialsIDsParameters(mWebservice.getUrl());

            if (result != null) {
                // A non-null result is cast, so the service must return a FinancialsGetIdsResponse
                // or the cast throws ClassCastException.
                result = handleResponse((FinancialsGetIdsResponse) result);
            }
        } catch (JSONException ex) {
            // A JSON error leaves result null, so the manager receives null.
            if (context != null) {
                AppPreferences.clearIdsParameters(context);
            }
            Log.e(ex.toString(), ex.getMessage());
        } catch (IOException ex) {
            // The message becomes the result, and notifyUpdate treats it as an error text.
            result = ex.getMessage();
            Log.e(ex.toString(), ex.getMessage());
        } finally {
            SslPinning.enforcePinning = true;
        }
        return result;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        SslPinning.enforcePinning = true;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        SslPinning.enforcePinning = true;

        if (mManager != null) {
            mManager.resetAuthState();
        }
    }

    @Override
    protected ApiRequest getWebservice() {
        return mWebservice;
    }

    @Override
    protected void restartAsyncTask() {
        new FinancialsGetIDsParametersAsyncTask(context, getWebservice(), mManager).execute();
    }

    private FinancialsGetIdsResponse handleResponse(FinancialsGetIdsResponse response) {
        if (context != null) {
            IdsParameters idsParameters = parseIdsParameters(response);
            // Parameters are saved before validation and removed again if they fail, in which case
            // the returned result is null.
            AppPreferences.setIdsParameters(context, idsParameters);

            if (!hasParametersProperValue(idsParameters)) {
                response = null;
                AppPreferences.clearIdsParameters(context);
            }
        }

        return response;
    }

    private IdsParameters parseIdsParameters(FinancialsGetIdsResponse response) {
        String issuerURL = response.openIdAuthorisationEndPoint;
        if (issuerURL != null) {
            // Strips the authorize path to leave the issuer base; for example,
            // base/connect/authorize becomes base/.
            issuerURL = issuerURL.replace("connect/authorize", "");
        }
        // String.valueOf gives the flag in text form, for example "true".
        String openIDConnectAuthentication = String.valueOf(response.useOpenIDConnectAuthentication);

        return new IdsParameters(openIDConnectAuthentication, issuerURL, response.identityServerTenantId, "", response.openIdClientId);
    }

    private boolean hasParametersProperValue(IdsParameters idsParameters) {
        // Requires a non-empty baseUrl and tenantId but only a non-null clientId, so an empty
        // client id passes; a null endpoint in the response fails the check.
        return (idsParameters != null && idsParameters.baseUrl != null && !idsParameters.baseUrl.isEmpty()
                && idsParameters.tenantId != null && !idsParameters.tenantId.isEmpty() && idsParameters.clientId != null);
    }

}
