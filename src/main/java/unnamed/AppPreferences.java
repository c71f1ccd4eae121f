package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.util.Date;

/**
 * Account and app settings over the store of PreferenceProvider: the selected account, the login
 * step statuses, the passcode and the security settings. The account data itself lives in
 * AccountManager (AccountAuthenticator).
 */
public class AppPreferences {
    // Keys of the settings XML (preference_security, preference_about, preference_session).
    public static final String securityKey = "securityKey";
    public static final String screenCaptureKey = "screenCaptureKey";
    public static final String passCodeLockKey = "passCodeLockKey";
    public static final String allowUntrustedCertificatesKey = "allowUntrustedCertificatesKey";
    public static final String clientCertificateKey = "clientCertificateKey";
    public static final String aboutCategoryKey = "aboutCategoryKey";
    public static final String aboutKey = "aboutKey";
    public static final String sessionKey = "sessionKey";
    public static final String logOutKey = "logOutKey";

    private static final String CURRENT_ACCOUNT = "CURRENT_ACCOUNT_";
    private static final String CURRENT_ACCOUNT_LAST_CHANGE_DATE = "CURRENT_ACCOUNT_LAST_CHANGE_DATE_";
    private static final String STEP_STATUS = "STEP_STATUS";
    private static final int[] STEPS = { -1, 0, 1 };
    private static final String PASS_CODE = "PASS_CODE";
    private static final String REQUEST_PASSWORD = "REQUEST_PASSWORD";
    private static final String CLIENT_CERTIFICATE_ALIAS = "CLIENT_CERTIFICATE_ALIAS";

    /** Store of the last instance built; getPassCode is static and reads it. */
    private static SharedPreferences passCodeStore;

    protected final SharedPreferences sharedPreferences;
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceProvider.instance.getPreferences(context);
        passCodeStore = this.sharedPreferences;
    }

    /** The account type that scopes the selected account; subclasses pick their backend's. */
    protected AccountConfig getStorageKey() {
        return new AccountConfig(context.getPackageName());
    }

    /** Checked state of a two-state preference that is not backed by a key of this class. */
    protected boolean isCustomPreference(Preference preference) {
        return false;
    }

    // Selected account (its name in AccountManager).

    public String getCurrentAccount() {
        return sharedPreferences.getString(CURRENT_ACCOUNT + getStorageKey().getAccountType(), "");
    }

    public void saveCurrentAccount(String accountName) {
        sharedPreferences.edit().putString(CURRENT_ACCOUNT + getStorageKey().getAccountType(), accountName).apply();
    }

    public void setCurrentAccountLastChangeDate(Date date) {
        sharedPreferences.edit().putLong(CURRENT_ACCOUNT_LAST_CHANGE_DATE + getStorageKey().getAccountType(), date.getTime()).apply();
    }

    public void clearAccount() {
        sharedPreferences.edit().remove(CURRENT_ACCOUNT + getStorageKey().getAccountType())
                .remove(CURRENT_ACCOUNT_LAST_CHANGE_DATE + getStorageKey().getAccountType()).apply();
    }

    // Login steps: -1 extra, 0 server, 1 credentials. Status 0 OK, 1 NOT OK, 2 not verified.

    public void setStepStatus(int step, int status) {
        sharedPreferences.edit().putInt(STEP_STATUS + step, status).apply();
    }

    public int getStatus(int step) {
        return sharedPreferences.getInt(STEP_STATUS + step, 2);
    }

    public void resetStepStatuses() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int step : STEPS) {
            editor.remove(STEP_STATUS + step);
        }
        editor.apply();
    }

    /** True when the login steps passed, the extra step included when the backend uses it. */
    public boolean isSessionValid(boolean usesExtraStep) {
        return getStatus(0) == 0 && getStatus(1) == 0 && (!usesExtraStep || getStatus(-1) == 0);
    }

    /** Ends the session: the account selection, the step statuses and the passcode. */
    public void logOut() {
        clearAccount();
        resetStepStatuses();
        clearPassCode();
    }

    // Passcode lock.

    public static String getPassCode() {
        return passCodeStore == null ? "" : passCodeStore.getString(PASS_CODE, "");
    }

    public void setPassCode(String passCode) {
        sharedPreferences.edit().putString(PASS_CODE, passCode).apply();
    }

    public void clearPassCode() {
        sharedPreferences.edit().remove(PASS_CODE).apply();
    }

    public boolean isRequestPassword() {
        return sharedPreferences.getBoolean(REQUEST_PASSWORD, false);
    }

    public void setRequestPassword(boolean requestPassword) {
        sharedPreferences.edit().putBoolean(REQUEST_PASSWORD, requestPassword).apply();
    }

    // TLS settings.

    /** The value of the "allow untrusted certificates" switch. */
    public boolean isAllowUntrustedCertificates() {
        return sharedPreferences.getBoolean(allowUntrustedCertificatesKey, false);
    }

    public void setAllowUntrustedCertificates(boolean allow) {
        sharedPreferences.edit().putBoolean(allowUntrustedCertificatesKey, allow).apply();
    }

    public String getClientCertificate() {
        return sharedPreferences.getString(CLIENT_CERTIFICATE_ALIAS, null);
    }

    public void setClientCertificate(String alias) {
        sharedPreferences.edit().putString(CLIENT_CERTIFICATE_ALIAS, alias).apply();
    }

    public void clearClientCertificate() {
        sharedPreferences.edit().remove(CLIENT_CERTIFICATE_ALIAS).apply();
    }

    // Settings screens.

    /** Sets each preference's title to the localised string of the same index; nulls are skipped. */
    public void updatePreferenceSummaries(Preference[] preferences, int[] stringIds) {
        for (int i = 0; i < preferences.length; i++) {
            if (preferences[i] != null) {
                preferences[i].setTitle(LocalizedStrings.getString(context, stringIds[i]));
            }
        }
    }

    /** Shows each switch with the value the app reads (screen capture is kept as its own key). */
    public void updateTwoStatePreferences(Preference[] preferences) {
        for (Preference preference : preferences) {
            if (preference instanceof TwoStatePreference) {
                String key = preference.getKey();
                boolean checked = screenCaptureKey.equals(key) ? AppPreferences2.isScreenCaptureEnabled(context)
                        : allowUntrustedCertificatesKey.equals(key) ? isAllowUntrustedCertificates()
                        : isCustomPreference(preference);
                ((TwoStatePreference) preference).setChecked(checked);
            }
        }
    }
}
