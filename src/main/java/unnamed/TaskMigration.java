/*
 * Resets app settings during a database upgrade by handing each step to TasksSettingsScreen or the
 * account authenticator. The methods are independent, so the upgrade chooses which ones to call
 * and in what order.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.tasks.webservice.TasksWebservice;

/**
 * Settings reset of the version-14 database upgrade: login step statuses, stored accounts and
 * the passcode.
 */
public class TaskMigration
{
    private final Context context;
    private final TasksSettingsScreen settings;

    public TaskMigration(Context context)
    {
        this.context = context;
        this.settings = new TasksSettingsScreen(context);
    }

    public void resetExtraStepStatuses()
    {
        settings.resetStepStatuses();
    }

    public void clearAllAccounts()
    {
        AccountAuthenticator accounts = new AccountAuthenticator(context, TasksWebservice.getAccountSelector());
        // Removes every account the authenticator lists before clearing the account kept in
        // settings.
        for (String accountName : accounts.getAccountNames())
        {
            accounts.removeAccount(accountName);
        }
        settings.clearAccount();
    }

    public void clearPassCode()
    {
        settings.clearPassCode();
    }

    public void setRequestPassword(boolean requestPassword)
    {
        settings.setRequestPassword(requestPassword);
    }
}
