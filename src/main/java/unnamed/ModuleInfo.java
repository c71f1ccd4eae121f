package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * ModuleInfo interface provides information about a module.
 */
public interface ModuleInfo {

    /**
     * Getting module display name
     *
     * @param context Application Context
     * @return Module display name
     */
    String getTitle(Context context);

    /**
     * Getting module description
     *
     * @param context Application Context
     * @return Module description
     */
    String getDescription(Context context);

    /**
     * Getting the asset file with the module's third-party licences
     *
     * @return Asset file name
     */
    String getThirdPartyPolicyFile();

    /**
     * Getting module icon
     *
     * @return Drawable resource id of the module icon
     */
    int getIconResId();

    void launch(Activity activity);
}
