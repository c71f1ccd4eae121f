package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.fragment.app.ab;

/*
 * Calls onContextReady once the list fragment is attached, on every API level.
 */

public abstract class BaseListFragment extends ab
{
    @TargetApi(23)
    @Override
    public void a(Context context)
    {
        super.a(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            onContextReady(context);
        }
    }

    @Override
    public void a(Activity activity)
    {
        super.a(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onContextReady(activity);
        }
    }

    protected void onContextReady(Context context) {}
}
