/*
 * Routes fragment attachment to one onContextReady hook; the opposite version checks mean only one
 * onAttach overload fires it on any device.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.Fragment;

/**
 * Calls onContextReady once the fragment is attached, on every API level.
 */
public abstract class BaseFragment extends Fragment
{
    @TargetApi(23)
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onContextReady(context);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onContextReady(activity);
        }
    }

    /**
     * Empty by default; subclasses override it for work that needs the attached context.
     */
    protected void onContextReady(Context context) {}
}
