package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * The app's one preferences store: the default SharedPreferences, which the settings screens'
 * androidx preferences also write to.
 */
public class PreferenceProvider {
    public static final PreferenceProvider instance = new PreferenceProvider();

    public SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
