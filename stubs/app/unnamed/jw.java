// Stand-in for the device-management SDK's application state (jw: managed, wrapped, user name), which no registry
// serves. Reads the app's managed restrictions through RestrictionsManager.
package unnamed;

import android.content.Context;

public class jw {
    /** Managed when the device's management supplies any restriction for the app. */
    public static boolean a(Context context) {
        return !jy.restrictions(context).isEmpty();
    }

    /** Wrapped: no app wrapping here. */
    public static boolean b(Context context) {
        return false;
    }

    /** The user name the management supplies. */
    public static String c(Context context) {
        return jy.a(context, "username");
    }
}
