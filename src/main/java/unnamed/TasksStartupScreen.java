/*
 * Passcode controller for app start that chooses the next screen, reads the stored passcode for
 * the current account, and supplies the title and account configuration. The tablet or phone main
 * activity is launched only when an account is selected and no logout is forced; otherwise account
 * setup opens.
 */
package unnamed;

import android.content.Intent;

import com.pelbefen.preference.screen.PassLockActivity;
import com.pelbefen.preference.screen.PassLockInputFragment;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.screen.PhoneMainActivity;
import com.pelbefen.tasks.screen.TabletMainActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

public class TasksStartupScreen extends BasePassCodeController {

    public TasksStartupScreen(PassLockActivity activity, int stage, String originalPasscode) {
        super(activity, stage, originalPasscode);
    }

    public TasksStartupScreen(PassLockInputFragment fragment, int stage, String originalPasscode) {
        super(fragment, stage, originalPasscode);
    }

    @Override
    protected Intent getLaunchIntent() {
        // A forced logout sends the user to account setup even when an account exists.
        if (TasksFeatureFlags.hasAccountSelected(this.context) && !AppPreferences.isForceLogout(this.context)) {
            return UiUtils.isTablet(this.context) ? new Intent(this.context, TabletMainActivity.class) : new Intent(this.context, PhoneMainActivity.class);
        }
        return new Intent(this.context, TasksAccountSetupActivity.class);
    }

    @Override
    protected String getStoredPasscode() {
        AccountAuthenticator recorder = new AccountAuthenticator(this.context, TasksWebservice.getAccountSelector());
        // Builds a new TasksSettingsScreen just to find the current account, then returns that
        // account's password from AccountAuthenticator as the stored passcode.
        return recorder.getPassword(new TasksSettingsScreen(this.context).getCurrentAccount());
    }

    @Override
    protected String getTitle() {
        return this.context.getString(R.string.app_name);
    }

    @Override
    protected AccountConfig getAccountConfig() {
        return TasksWebservice.getAccountSelector();
    }
}
