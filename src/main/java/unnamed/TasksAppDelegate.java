/*
 * Plugs the app into BaseAppComponent: it picks the tablet or phone main activity, supplies the
 * login step task, account recorder, refresh handler and webservice, and reports enabled and
 * restricted states. Several answers depend on the static TasksWebservice.BACK_END_SELECTED, where
 * the value 1 makes the component enabled and restricted and selects the
 * FinancialsGetIDsParametersAsyncTask handler.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.tasks.asynctask.FinancialsGetIDsParametersAsyncTask;
import com.pelbefen.tasks.asynctask.TasksLoginSetupAsyncTask;
import com.pelbefen.tasks.screen.PhoneMainActivity;
import com.pelbefen.tasks.screen.TabletMainActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

public class TasksAppDelegate extends BaseAppComponent {

    @Override
    public Class<?> getActivityClass(Context context) {
        return UiUtils.isTablet(context) ? TabletMainActivity.class : PhoneMainActivity.class;
    }

    @Override
    public StepCheckTask createStepTask(Context context, AuthFlowPresenter presenter, int stepIndex, boolean stopTimeout, int asyncTaskId) {
        return new TasksLoginSetupAsyncTask(context, presenter, stepIndex, asyncTaskId);
    }

    @Override
    public boolean isEnabled() {
        return TasksWebservice.BACK_END_SELECTED == 1;
    }

    @Override
    public AppPreferences createAccountRecorder(Context context) {
        return new AccountSelectorSetup(context);
    }

    @Override
    public WebserviceRefreshTask createHandler(Context context, ApiRequest webservice, AuthFlowPresenter presenter) {
        if (TasksWebservice.BACK_END_SELECTED == 1) {
            // Casts the presenter to BaseAccountSetup, so with backend 1 any other
            // AuthFlowPresenter type throws ClassCastException.
            return new FinancialsGetIDsParametersAsyncTask(context, webservice, (BaseAccountSetup) presenter);
        }
        return new IdsParametersTask(context, webservice, presenter);
    }

    @Override
    public boolean isRestricted() {
        return TasksWebservice.BACK_END_SELECTED == 1;
    }

    @Override
    public String getNamespace(Context context) {
        return TasksWebservice.getNamespace(context);
    }

    @Override
    public ApiRequest createWebservice(Context context, String url, String namespace, String httpScheme) {
        // The scheme is not passed on to the webservice.
        return new TasksWebservice(context, url, namespace);
    }

    @Override
    public ApiRequest createWebservice2(Context context, String url, String namespace, String httpScheme) {
        // Always returns null for the second webservice.
        return null;
    }

    @Override
    public void bindWebservice(Context context, ApiRequest instance) {
    }

    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public String getUrl2(Context context) {
        return "";
    }
}
