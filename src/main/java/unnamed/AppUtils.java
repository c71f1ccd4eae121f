/*
 * Shared static helpers for the app's activities: locale-fixed date and number formats, a
 * pass-lock gate, null-tolerant equality checks, connectivity and version lookups, search view
 * wiring and the screen-capture flag. The lock path runs launchWhenDue, which asks isPassLockDue,
 * which reads the stored pause time and hasSession, and then calls startForResult. That relaunches
 * the given activity for a result only when the app was paused long enough and a pass code is
 * stored.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AppUtils {

    /**
     * Locale.US keeps month names, day names and digits independent of the device locale.
     */
    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    /**
     * The time part is a quoted literal, so any date formats as midnight of its own day.
     */
    public static final SimpleDateFormat midnightFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US);
    /**
     * Always two decimals and at least one integer digit, e.g. 0.5 becomes 0.50 and 3 becomes
     * 3.00.
     */
    public static final DecimalFormat decimalFormat = new DecimalFormat("0.00");
    public static final SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE MMM d HH:mm:ss Z yyyy", Locale.US);

    /**
     * Starts the intent only when isPassLockDue allows it.
     */
    public static void launchWhenDue(Activity activity, Intent intent) {
        if (AppUtils.isPassLockDue(activity)) {
            AppUtils.startForResult(activity, intent);
        }
    }

    public static void startForResult(Activity activity, Intent intent) {
        // The extra marks the launch as coming from this gate, for the started activity to read.
        intent.putExtra("isLaunchedWhenStartingApp", true);
        // The result arrives in the caller's onActivityResult with request code 1313, which the
        // caller must match.
        activity.startActivityForResult(intent, 1313);
    }

    /**
     * Returns true when a session exists and at least two minutes passed since the app was paused.
     */
    public static boolean isPassLockDue(Context context) {
        long lastPausedTimestamp = AppPreferences.getTimePaused(context);
        // A zero pause time means no pause was recorded, so no lock is due; e.g. a pause 119000 ms
        // ago gives false and one 120000 ms ago gives true.
        return lastPausedTimestamp != 0
                && AppUtils.hasSession(context)
                && System.currentTimeMillis() - AppPreferences.getTimePaused(context) >= 2 * DateUtils.MINUTE_IN_MILLIS;
    }

    /**
     * Returns true if a pass code is stored.
     */
    public static boolean hasSession(Context context) {
        // The instance is not kept; it is only built before the static getPassCode read.
        new AppPreferences(context);
        String passCode = AppPreferences.getPassCode();
        // Null and empty pass codes both count as no session.
        return passCode != null && passCode.length() > 0;
    }

    /**
     * Gets the app version from the manifest.
     */
    public static String getAppVersion(Context context) {
        // Returned unchanged when the package lookup fails.
        String version = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            DebugLog.logDebug("GeneralFunctionality", "Error when getting app version: " + ex);
        }

        return version;
    }

    /**
     * Returns true if we have an active data connection.
     */
    public static boolean isOnline(Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null) && networkInfo.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Compares two strings, even if they are null.
     */
    public static boolean stringsEqual(String a, String b) {
        // Two nulls are equal; exactly one null is not.
        if (a == null && b == null) {
            return true;
        }

        // compareTo returning 0 matches String.equals, so this is a plain content comparison.
        return a != null
                && b != null
                && a.compareTo(b) == 0;
    }

    /**
     * Compares two dates, even if they are null.
     */
    public static boolean datesEqual(Date a, Date b) {
        if (a == null && b == null) {
            return true;
        }

        return a != null
                && b != null
                && a.equals(b);
    }

    /**
     * Compares two lists, even if they are null.
     */
    public static boolean listsEqual(List<?> a, List<?> b) {
        // One null, both null or differing sizes all end here, and only both null gives true.
        if (a == null || b == null || a.size() != b.size()) {
            return (a == null && b == null);
        }

        for (int i = 0; i < a.size(); i++) {
            // Elements are compared in order with their own equals, so [1, 2] and [2, 1] differ.
            if (!a.get(i).equals(b.get(i))) {
                return false;
            }
        }

        return true;
    }

    public static void setupSearchView(Activity activity, MenuItem menuItem, SearchView.OnQueryTextListener queryTextListener, TextView.OnEditorActionListener keyboardSubmitListener) {
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menuItem.getActionView();

        if (searchManager != null && searchView != null) {
            // Links the view to the searchable configuration declared for this activity.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
            // Removes the default width cap so the expanded view can fill the toolbar.
            searchView.setMaxWidth(Integer.MAX_VALUE);
            searchView.setOnQueryTextListener(queryTextListener);

            if (keyboardSubmitListener != null) {
                try {
                    // search_src_text is the text field inside the support SearchView; it is
                    // looked up only when a keyboard listener is given.
                    EditText searchEditText = searchView.findViewById(R.id.search_src_text);
                    if (searchEditText != null) {
                        searchEditText.setHint(LocalizedStrings.getString(activity, 148).concat("..."));
                        searchEditText.setOnEditorActionListener(keyboardSubmitListener);
                    }
                } catch (Exception e) {
                    // A failure here is only logged; the query listener set above stays active.
                    DebugLog.logDebug("GeneralFunctionality", e.toString());
                }
            }
        }
    }

    public static void applySecureFlag(Activity activity) {
        Context context = activity.getApplicationContext();
        boolean isScreenCaptureEnabled = AppPreferences.isScreenCaptureEnabled(context);
        // Clearing first lets a window secured earlier become capturable again once the preference
        // allows it.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);

        if (!isScreenCaptureEnabled) {
            // FLAG_SECURE blocks screenshots and screen recording of this window.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

}
