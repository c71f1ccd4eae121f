/*
 * An AppPreferences variant that takes its account configuration from
 * TasksWebservice.getAccountSelector() instead of the inherited storage key.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.tasks.webservice.TasksWebservice;

public class AccountSelectorSetup extends AppPreferences {

    public AccountSelectorSetup(Context context) {
        super(context);
    }

    @Override
    protected AccountConfig getStorageKey() {
        return TasksWebservice.getAccountSelector();
    }
}
