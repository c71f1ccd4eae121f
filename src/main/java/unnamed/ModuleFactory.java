package unnamed;

import android.content.Context;

/**
 * ModuleFactory interface provides the elements associated to a module.
 */
public interface ModuleFactory {

    boolean isEnabled();

    /**
     * Gets Android's Activity class associated to the module.
     *
     * @param context Android's context
     * @return Android's Activity class
     */
    Class<?> getActivityClass(Context context);

    /**
     * Creates the recorder of the module's current account.
     *
     * @param context Android's context
     * @return account recorder
     */
    AppPreferences createAccountRecorder(Context context);

    /**
     * Creates step task for connection flow associated to the module.
     *
     * @param context Android's context
     * @return step task for connection flow
     */
    StepCheckTask createStepTask(Context context, AuthFlowPresenter manager, int stepIndex, boolean stopTimeout, int asyncTaskId);

    void bindWebservice(Context context, ApiRequest webservice);
}
