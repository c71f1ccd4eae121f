/*
 * Holds a build-flavor flag and a check that the account selector from TasksWebservice has an
 * account stored under the app title.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.tasks.webservice.TasksWebservice;

public class TasksFeatureFlags extends AppUtils {
    // Whether this build is one of the vendor flavors
    public static final boolean isVendorFlavor = "tasksCoda".equals("tasksVendor") || "tasksCoda".equals("tasksVendorCitrix");

    public static boolean hasAccountSelected(Context context) {
        AccountAuthenticator recorder = new AccountAuthenticator(context, TasksWebservice.getAccountSelector());
        return recorder.findAccount(recorder.getAppTitle()) != null;
    }
}
