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
     * Getting module package name
     *
     * @return Module package name
     */
    String getPackageName();

    /**
     * Getting module version code
     *
     * @return Module version code
     */
    int getVersion();

    void launch(Activity activity);
}
