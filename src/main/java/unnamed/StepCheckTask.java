/*
 * Runs one step of a connection check in the background and reports its status to an
 * AuthFlowPresenter. Step 0 tries each web service version, with its namespace, on the about call
 * until one returns a SoapObject, and records that version. Later steps are delegated to
 * subclasses. Every callback first checks that the presenter's requestId still matches this task.
 * SslPinning flags are shared static state: they are relaxed during the check and restored
 * afterwards.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.pelbefen.parser.CommonParser;

/**
 * AsyncTask that handles the logic of checking the steps of connection tester
 */
public abstract class StepCheckTask extends AsyncTask<Void, Integer, Void> {

    protected Context context;
    protected AuthFlowPresenter manager;

    public int stepToCheck;
    public String stepStatus;

    protected ApiRequest webservice;

    private final int mAsyncTaskId;

    public StepCheckTask(Context context, AuthFlowPresenter manager, int stepIndex, int asyncTaskId) {
        this.context = context;
        this.manager = manager;
        this.stepToCheck = stepIndex;
        this.mAsyncTaskId = asyncTaskId;

        this.webservice = manager.apiRequest;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (isAsyncTaskAllowedToBeExecuted() && !isCancelled()) {
            try {
                manager.showProgress();
            }
            catch (Exception ex) {
                DebugLog.logDebug(getClass().getName(), "Problem when showing dialog: " + ex.getMessage());
            }

            // Stop timeout when doing steps different from first
            if (stepToCheck > 0) {
                manager.cancelTimeout();
            }
            manager.updateProgress();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (isAsyncTaskAllowedToBeExecuted() && !isCancelled()) {
            // Pinning is switched off before init so the check runs without it; the finally block
            // turns it back on whatever checkStep throws.
            SslPinning.enforcePinning = false;
            SslPinning.init(context);

            try {
                // readStep seeds stepStatus from the stored result for this step, so it is set
                // when onPostExecute compares it; checkStep then overwrites it with the live
                // outcome.
                readStep();
                checkStep();
            } finally {
                // Pinning is back on however the check ends, also when its result is no longer wanted
                SslPinning.enforcePinning = true;
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (isAsyncTaskAllowedToBeExecuted() && !isCancelled()) {
            // Results are only reported while the presenter still has an authentication in
            // progress; otherwise the outcome is dropped.
            if (manager.authInProgress) {
                super.onPostExecute(result);

                // Only a successful step 0 advances to the next step. Any other status, including
                // OK from step 1, is shown and ends the authentication.
                if (stepStatus.equals("OK")
                        && stepToCheck == 0) {
                    // About method was successful, go to the next step
                    manager.onServerChecked();
                } else {
                    manager.onStepStatus(stepStatus);
                    manager.dismissAuth();
                }

                SslPinning.enforcePinning = true;
                SslPinning.init(context);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if (isAsyncTaskAllowedToBeExecuted()) {
            manager.dismissAuth();

            SslPinning.enforcePinning = true;
            SslPinning.init(context);
        }
    }

    /**
     * True only for step 0: with stepToCheck 0 the test is 1 <= 1, with 1 it is 2 <= 1.
     */
    protected boolean areRemainingStepsToBeChecked() {
        return stepToCheck + 1 <= 1;
    }

    /**
     * Dispatches result from separate steps
     */
    protected void checkStep() {
        Object result;

        try {
            switch (stepToCheck) {
                case 0:
                    result = checkStep1();
                    break;
                case 1:
                    result = doCallForStepTwo();
                    break;
                default:
                    result = doCallForStepExtra();
                    break;
            }

            manageResult(result);
        } catch (WebserviceException e) {
            stepStatus = getResponseFromException(e);
        }
    }

    public void updateNamespace(String namespace) {
        if (webservice.getNamespace() == null || webservice.getNamespace().isEmpty()) {
            webservice.setNamespace(namespace);
        }
    }

    protected abstract Object doCallForStepTwo();

    protected Object doCallForStepExtra() {
        // Base implementation reports success
        return "OK";
    }

    protected abstract int[] getWebserviceVersions();

    protected abstract String[] getNamespaceVersions();

    protected void readStep() {
        // Maps the stored status code for this step: 0 gives OK, 1 gives NOT OK, and any other
        // value gives NOT VERIFIED.
        switch (manager.preferences.getStatus(stepToCheck)) {
            case 0:
                stepStatus = "OK";
                break;
            case 1:
                stepStatus = "NOT OK";
                break;
            default:
                stepStatus = "NOT VERIFIED";
                break;
        }
    }

    private Object doCallForStepOne() throws WebserviceException {
        return webservice.about();
    }

    /**
     * A SoapObject counts as success, a String is taken as the status itself, and anything else,
     * null included, is NOT OK.
     */
    private void manageResult(Object result) {
        if (result instanceof SoapObject) {
            stepStatus = "OK";
        } else if (result instanceof String) {
            stepStatus = (String) result;
        } else {
            stepStatus = "NOT OK";
        }
    }

    protected void updateWebserviceVersion(int webserviceVersion) {
        manager.webserviceVersion = webserviceVersion;
        AppPreferences.setWebserviceVersion(context, webserviceVersion);
    }

    /**
     * Namespaces pair with versions by index, so getNamespaceVersions needs at least as many
     * entries as getWebserviceVersions. With versions {2, 1}, a failure on 2 and a success on 1
     * stores 1. If no attempt succeeds, the last attempt's result is returned.
     */
    private Object checkStep1() throws WebserviceException {
        int[] wsVersions = getWebserviceVersions();
        Object result = null;

        for (int i = 0; i < wsVersions.length ; i++) {
            // namespace that belongs to the webservice version being tried
            webservice.setNamespace(getNamespaceVersions()[i]);
            result = doCallForStepOneWithCertificateCheck();

            if (result instanceof SoapObject) {
                updateWebserviceVersion(wsVersions[i]);
                break;
            }
        }
        return result;
    }

    /**
     * When the presenter's requestId differs from the id given at construction, every callback of
     * this task skips its work.
     */
    private boolean isAsyncTaskAllowedToBeExecuted() {
        return manager.requestId == mAsyncTaskId;
    }

    /**
     * Makes two about calls. The first, with hostname checking bypassed, only reads the
     * certificate configuration into SslPinning.mobileDiagnostics and logs its failures, except an
     * SSL protocol error, which is rethrown. The second runs with normal checks, and its result or
     * an error status is returned.
     */
    private Object doCallForStepOneWithCertificateCheck() throws WebserviceException {
        SoapObject result;

        SslPinning.hostnameBypass = true;
        try {
            Object object = doCallForStepOne();
            if (object instanceof SoapObject) {
                result = (SoapObject) object;
                // Set certificate Configuration
                SslPinning.mobileDiagnostics = CommonParser.parseAboutResponse(result);
            }
        } catch (WebserviceException e) {
            if (e.getErrorCode() == AuthUtils.SSL_PROTOCOL_EXCEPTION)
                throw e;
            else
                DebugLog.logDebug(getClass().getName(),
                        String.format("First about call launched Exception: %s", e.getMessage()));
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(),
                    String.format("First about call launched Exception: %s", e));
        } finally {
            SslPinning.hostnameBypass = false;
        }
        // Do another about request to check certificates

        Object checkResult;
        try {
            checkResult = doCallForStepOne();
        } catch (WebserviceException e) {
            // A general error is reported with a localized message instead of the exception text.
            if (e.getErrorCode() == AuthUtils.GENERAL_ERROR)
                checkResult = String.format("%s: %s", "NOT OK", LocalizedStrings.getString(context, 38));
            else
                checkResult = getResponseFromException(e);
        }

        return checkResult;
    }

    private String getResponseFromException(WebserviceException e) {
        return String.format(
                "%s: %s - %s", "NOT OK", e.getErrorCode().errorNumber, e.getMessage());
    }

    /**
     * Hook for subclasses, does nothing by default.
     */
    protected void resetCustomData() {

    }

}
