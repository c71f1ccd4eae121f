package unnamed;

import android.app.Activity;
import android.content.Context;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.webservice.TasksWebservice;

/**
 * Module entry for the third-party policy text; several getters return values other than their
 * names suggest.
 */
public class ThirdPartyPolicyInfo implements ModuleInfo {

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public String getDescription(Context context) {
        return TasksWebservice.getNamespace(context);
    }

    @Override
    public int getVersion() {
        // Returns a drawable resource id rather than a version number.
        return R.drawable.ic_tasksabouticon;
    }

    @Override
    public void launch(Activity activity) {
    }

    @Override
    public String getPackageName() {
        // Returns an asset file name rather than a package name.
        return "Tasks-third-party-policy.txt";
    }
}
