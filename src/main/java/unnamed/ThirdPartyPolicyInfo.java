/*
 * Module descriptor that lists the app with its name, namespace text and icon; launch does
 * nothing, and the policy text comes from a fixed file name.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.webservice.TasksWebservice;

/**
 * Module entry for the third-party policy text.
 */
public class ThirdPartyPolicyInfo implements ModuleInfo {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public String getDescription(Context context) {
        // The description is the namespace from TasksWebservice, so it follows that value instead
        // of a fixed resource.
        return TasksWebservice.getNamespace(context);
    }

    @Override
    public int getIconResId() {
        return R.drawable.ic_tasksabouticon;
    }

    @Override
    public void launch(Activity activity) {
    }

    @Override
    public String getThirdPartyPolicyFile() {
        return "Tasks-third-party-policy.txt";
    }
}
