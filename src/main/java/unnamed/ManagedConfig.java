/*
 * Caches device-management state in static fields, read through ManagedAppState and
 * ManagedPolicies and then logged. isLoaded loads on first use and then reports whether the app is
 * managed. Only in that case does getSettings build a CredentialsInfo from the server_url,
 * username, client and auto_login policies; otherwise it returns null.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

public class ManagedConfig {
    private static boolean isManaged;
    private static boolean isWrapped;
    private static String username;
    private static String policies;

    private static boolean loaded = false;

    /**
     * Extract managed configuration
     * @param context Android's Application context
     */
    public static void load(Context context) {
        // Each call rereads every value, so calling load again refreshes the cache; loaded only
        // tells isLoaded that the first read happened.
        isManaged = ManagedAppState.isManaged(context);
        isWrapped = ManagedAppState.isWrapped(context);
        username = ManagedAppState.getUserName(context);
        policies = ManagedPolicies.getPolicies(context);

        loaded = true;

        logSettings(context);
    }

    /**
     * Check if managed settings are present
     *
     * @param context Android's Application context
     * @return true if MDM settings were found
     */
    public static boolean isLoaded(Context context) {
        // The result is isManaged rather than the loaded flag, so an unmanaged app gives false
        // even after load.
        if (! loaded) {
            load(context);
        }

        return isManaged;
    }

    /**
     * Retrieve MDM parameters
     *
     * @param context Android's Application context
     * @return CredentialsInfo POJO holding MDM settings
     */
    public static CredentialsInfo getSettings(Context context) {
        CredentialsInfo loginInfo = null;
        if (isLoaded(context)) {
            loginInfo = new CredentialsInfo(
                    getServerUrl(context),
                    getUsername(context),
                    getClient(context),
                    getAutoLogin(context)
            );
        }

        return loginInfo;
    }

    private static void logSettings(Context context) {
        Log.i("XenMobile", "IsManaged: " + isManaged);
        Log.i("XenMobile", "IsWrapped: " + isWrapped);
        Log.i("XenMobile", "Username: " + username);
        Log.i("XenMobile", "Policies: " + policies);
    }

    private static String getServerUrl(Context context) {
        return readSetting("server_url", context);
    }

    private static String getUsername(Context context) {
        return readSetting("username", context);
    }

    private static String getClient(Context context) {
        return readSetting("client", context);
    }

    private static String getAutoLogin(Context context) {
        return readSetting("auto_login", context);
    }

    private static String readSetting(String key, Context context) {
        String value = ManagedPolicies.getPolicy(context, key);
        // A missing or empty policy comes back as an empty string, so the four setting getters
        // never return null.
        return (value == null || value.isEmpty()) ? "" : value;
    }
}
