// Stand-in for the device-management SDK's application state (managed, wrapped, user name), which no registry
// serves. Reads the app's managed restrictions through RestrictionsManager.
package unnamed;

import android.content.Context;

public class ManagedAppState {
    /** Managed when the device's management supplies any restriction for the app. */
    public static boolean isManaged(Context context) {
        return !ManagedPolicies.restrictions(context).isEmpty();
    }

    /** Wrapped: no app wrapping here. */
    public static boolean isWrapped(Context context) {
        return false;
    }

    /** The user name the management supplies. */
    public static String getUserName(Context context) {
        return ManagedPolicies.getPolicy(context, "username");
    }
}
