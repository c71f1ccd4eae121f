/*
 * Actions and result callbacks the presenter drives on its view: server and credential checks,
 * hybrid flow settings, step status, dialogs, reading fields and saving the account.
 */
package unnamed;

public interface PresenterView {
    void onIdsParametersResult(Object result);

    void initialize();

    void requestHybridFlowSettings(boolean hasAccessToken);

    void startCredentialsCheck();

    void onServerChecked();

    void clearTokens();

    void onHybridFlowSettingsResult(Object response);

    void onStepStatus(String status);

    void showDialog(String message, SnackbarHelper.SnackbarStyle style);

    void readFields();

    void saveAccount();

}
