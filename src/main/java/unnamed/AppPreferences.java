/*
 * Keeps account, login, passcode, TLS, server-certificate, sign-in and session settings in the
 * SharedPreferences store returned by PreferenceProvider.instance for a Context. Instance methods
 * scope the selected-account keys by the account type from getStorageKey, which a subclass may
 * override, and each construction records its store in a static field so the static getPassCode
 * can read it without a Context. Static helpers fetch the store again on each call and write
 * through an editor with apply, except setSslConfigured, which uses commit. Several setters remove
 * a key group before writing, so a null or empty argument leaves the keys absent and the getters
 * return their defaults.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Account and app settings over the store of PreferenceProvider: the selected account, the login
 * step statuses, the passcode and the security settings. The account data itself lives in
 * AccountManager (AccountAuthenticator).
 */
public class AppPreferences {
    // Keys of the settings XML (preference_security, preference_about, preference_session).
    public static final String securityKey = "securityKey";
    /**
     * Not a storage key: updateTwoStatePreferences maps a switch with this key to the
     * ENABLE_SCREEN_CAPTURE value through isScreenCaptureEnabled.
     */
    public static final String screenCaptureKey = "screenCaptureKey";
    public static final String passCodeLockKey = "passCodeLockKey";
    /**
     * Also the storage key of the switch value, so the preference screen and
     * isAllowUntrustedCertificates read and write the same entry.
     */
    public static final String allowUntrustedCertificatesKey = "allowUntrustedCertificatesKey";
    public static final String clientCertificateKey = "clientCertificateKey";
    public static final String aboutCategoryKey = "aboutCategoryKey";
    public static final String aboutKey = "aboutKey";
    public static final String sessionKey = "sessionKey";
    public static final String logOutKey = "logOutKey";

    /**
     * The account type is appended directly, so with the default getStorageKey and a package name
     * of a.b the key is CURRENT_ACCOUNT_a.b.
     */
    private static final String CURRENT_ACCOUNT = "CURRENT_ACCOUNT_";
    private static final String CURRENT_ACCOUNT_LAST_CHANGE_DATE = "CURRENT_ACCOUNT_LAST_CHANGE_DATE_";
    /**
     * The step number is appended without a separator, giving the keys STEP_STATUS-1, STEP_STATUS0
     * and STEP_STATUS1.
     */
    private static final String STEP_STATUS = "STEP_STATUS";
    /**
     * Every step that resetStepStatuses clears; a step whose number is not listed here keeps its
     * status through resetStepStatuses and logOut.
     */
    private static final int[] STEPS = { -1, 0, 1 };
    /**
     * Not scoped by account type, so the store holds a single passcode whichever account is
     * selected.
     */
    private static final String PASS_CODE = "PASS_CODE";
    private static final String REQUEST_PASSWORD = "REQUEST_PASSWORD";
    /**
     * The alias is kept under this key, not under clientCertificateKey, which only names the
     * settings entry.
     */
    private static final String CLIENT_CERTIFICATE_ALIAS = "CLIENT_CERTIFICATE_ALIAS";

    /** Store of the last instance built; getPassCode is static and reads it. */
    private static SharedPreferences passCodeStore;

    /**
     * Protected so that subclasses can read and write their own keys in the same store.
     */
    protected final SharedPreferences sharedPreferences;
    private final Context context;

    public AppPreferences(Context context) {
        this.context = context;
        this.sharedPreferences = PreferenceProvider.instance.getPreferences(context);
        // Overwritten on every construction; until the first AppPreferences is built, getPassCode
        // returns an empty string.
        passCodeStore = this.sharedPreferences;
    }

    /** The account type that scopes the selected account; subclasses pick their backend's. */
    protected AccountConfig getStorageKey() {
        // By default the account type is the app's package name.
        return new AccountConfig(context.getPackageName());
    }

    /** Checked state of a two-state preference that is not backed by a key of this class. */
    protected boolean isCustomPreference(Preference preference) {
        // The default reports false, so a two-state preference with a key this class does not know
        // is shown unchecked unless a subclass overrides this.
        return false;
    }

    // Selected account (its name in AccountManager).

    public String getCurrentAccount() {
        // Returns an empty string, not null, when no account is selected for this account type.
        return sharedPreferences.getString(CURRENT_ACCOUNT + getStorageKey().getAccountType(), "");
    }

    public void saveCurrentAccount(String accountName) {
        // apply updates the in-memory store at once and writes to disk in the background, so a
        // following getCurrentAccount already sees the new name.
        sharedPreferences.edit().putString(CURRENT_ACCOUNT + getStorageKey().getAccountType(), accountName).apply();
    }

    public void setCurrentAccountLastChangeDate(Date date) {
        // Stored as milliseconds since the epoch; date must not be null because getTime is called
        // on it.
        sharedPreferences.edit().putLong(CURRENT_ACCOUNT_LAST_CHANGE_DATE + getStorageKey().getAccountType(), date.getTime()).apply();
    }

    public void clearAccount() {
        // Both account keys are removed in one editor and one apply, so they disappear together.
        sharedPreferences.edit().remove(CURRENT_ACCOUNT + getStorageKey().getAccountType())
                .remove(CURRENT_ACCOUNT_LAST_CHANGE_DATE + getStorageKey().getAccountType()).apply();
    }

    // Login steps: -1 extra, 0 server, 1 credentials. Status 0 OK, 1 NOT OK, 2 not verified.

    public void setStepStatus(int step, int status) {
        // For example setStepStatus(-1, 0) stores 0 under STEP_STATUS-1.
        sharedPreferences.edit().putInt(STEP_STATUS + step, status).apply();
    }

    public int getStatus(int step) {
        // A step never written reads as 2, so after a fresh install or resetStepStatuses every
        // step counts as not verified.
        return sharedPreferences.getInt(STEP_STATUS + step, 2);
    }

    public void resetStepStatuses() {
        // All removals go into one editor that is applied once at the end.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (int step : STEPS) {
            editor.remove(STEP_STATUS + step);
        }
        editor.apply();
    }

    /** True when the login steps passed, the extra step included when the backend uses it. */
    public boolean isSessionValid(boolean usesExtraStep) {
        // With server and credentials at 0 and the extra step at its default 2, the result is true
        // when usesExtraStep is false and false when it is true.
        return getStatus(0) == 0 && getStatus(1) == 0 && (!usesExtraStep || getStatus(-1) == 0);
    }

    /** Ends the session: the account selection, the step statuses and the passcode. */
    public void logOut() {
        // Only these three groups are cleared; verified hostnames, certificate data, sign-in
        // parameters and the other static settings remain in the store.
        clearAccount();
        resetStepStatuses();
        clearPassCode();
    }

    // Passcode lock.

    public static String getPassCode() {
        // An empty string means either that no instance has been built yet or that no passcode is
        // stored; callers cannot tell the two apart.
        return passCodeStore == null ? "" : passCodeStore.getString(PASS_CODE, "");
    }

    public void setPassCode(String passCode) {
        // Writes to this instance's store, which is the one getPassCode reads when this is the
        // most recently built instance.
        sharedPreferences.edit().putString(PASS_CODE, passCode).apply();
    }

    public void clearPassCode() {
        sharedPreferences.edit().remove(PASS_CODE).apply();
    }

    public boolean isRequestPassword() {
        // Defaults to false when never set.
        return sharedPreferences.getBoolean(REQUEST_PASSWORD, false);
    }

    public void setRequestPassword(boolean requestPassword) {
        sharedPreferences.edit().putBoolean(REQUEST_PASSWORD, requestPassword).apply();
    }

    // TLS settings.

    /** The value of the "allow untrusted certificates" switch. */
    public boolean isAllowUntrustedCertificates() {
        // Defaults to false, so untrusted certificates count as not allowed until the switch is
        // turned on.
        return sharedPreferences.getBoolean(allowUntrustedCertificatesKey, false);
    }

    public void setAllowUntrustedCertificates(boolean allow) {
        sharedPreferences.edit().putBoolean(allowUntrustedCertificatesKey, allow).apply();
    }

    public String getClientCertificate() {
        // Returns null, not an empty string, when no alias has been chosen.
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
        // stringIds must have at least as many entries as preferences, since the same index is
        // used for both arrays.
        for (int i = 0; i < preferences.length; i++) {
            if (preferences[i] != null) {
                preferences[i].setTitle(LocalizedStrings.getString(context, stringIds[i]));
            }
        }
    }

    /** Shows each switch with the value the app reads (screen capture is kept as its own key). */
    public void updateTwoStatePreferences(Preference[] preferences) {
        // Entries that are not TwoStatePreference, including nulls, are skipped without change.
        for (Preference preference : preferences) {
            if (preference instanceof TwoStatePreference) {
                String key = preference.getKey();
                // The key is checked against screen capture first, then untrusted certificates;
                // any other key goes to the subclass hook isCustomPreference.
                boolean checked = screenCaptureKey.equals(key) ? isScreenCaptureEnabled(context)
                        : allowUntrustedCertificatesKey.equals(key) ? isAllowUntrustedCertificates()
                        : isCustomPreference(preference);
                ((TwoStatePreference) preference).setChecked(checked);
            }
        }
    }

    /**
     * Recent server addresses are kept under LATEST_URL0, LATEST_URL1 and LATEST_URL2.
     */
    private static final String LATEST_URL_PREFERENCE = "LATEST_URL";
    private static final int NUM_STORED_LATEST_URLS = 3;

    /**
     * Hostnames are kept under VERIFIED_HOSTNAME0, VERIFIED_HOSTNAME1 and so on; the readers stop
     * at the first missing index.
     */
    private static final String VERIFIED_HOSTNAME_PREFERENCE = "VERIFIED_HOSTNAME";

    private static final String WEBSERVICE_VERSION_PREFERENCE = "WEBSERVICE_VERSION";
    private static final String BACKEND_PREFERENCE = "BACKEND";
    private static final String LABEL_BACKEND_PREFERENCE = "LABEL_BACKEND";
    private static final String TIME_PAUSED_PREFERENCE = "TIME_PAUSED";
    private static final String TIME_FOR_NEXT_REFRESH = "TIME_FOR_NEXT_REFRESH";
    private static final String PUBLIC_KEY_SERVER_CERTIFICATE_PREFERENCE = "PUBLIC_KEY_SERVER_CERTIFICATE";
    /**
     * Both attempt counters start at 5 when absent; getAttemptsKey picks one by type.
     */
    private static final String ATTEMPTS_LEFT_PASSCODE = "PASSCODE_NUM_ATTEMPS_LEFT";
    private static final String ATTEMPTS_LEFT_PASSWORD = "PASSWORD_NUM_ATTEMPTS_LEFT";
    private static final String AUTO_LOGIN_WITHOUT_CREDENTIALS_PREFERENCE = "AUTO_LOGIN_WITHOUT_CREDENTIALS";
    /**
     * The IV and salt are stored beside the encrypted client secret and are needed to decrypt it.
     */
    private static final String IV = "IV";
    private static final String SALT = "SALT";
    private static final String HYBRID_FLOW_CLIENT_SECRET = "HYBRID_FLOW_CLIENT_SECRET";
    private static final String SSL_CONFIGURED_KEY = "SSLConfiguredKey";
    private static final String IDS_PARAMETERS_IS_ENABLED = "IDS_PARAMETERS_IS_ENABLED";
    private static final String IDS_PARAMETERS_BASE_URL = "IDS_PARAMETERS_BASE_URL";
    private static final String IDS_PARAMETERS_TENANT_ID = "IDS_PARAMETERS_TENANT_ID";
    private static final String IDS_PARAMETERS_SCOPE_NAME = "IDS_PARAMETERS_SCOPE_NAME";
    private static final String IDS_PARAMETERS_CLIENT_ID = "IDS_PARAMETERS_CLIENT_ID";
    private static final String ENABLE_SCREEN_CAPTURE = "ENABLE_SCREEN_CAPTURE";
    private static final String MOBILE_DIAGNOSTICS_SERVER_CERTIFICATE = "MOBILE_DIAGNOSTICS_SERVER_CERTIFICATE";
    private static final String MOBILE_DIAGNOSTICS_ROOTED_DEVICE_STI = "MOBILE_DIAGNOSTICS_ROOTED_DEVICE_STI";
    private static final String MOBILE_DIAGNOSTICS_TAMPER_DEVICE = "MOBILE_DIAGNOSTICS_TAMPER_DEVICE";
    private static final String SERVER_CERTIFICATE_ISSUED_TO_COMMON_NAME = "SERVER_CERTIFICATE_ISSUED_TO_COMMON_NAME";
    private static final String SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATIONAL_UNIT = "SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATIONAL_UNIT";
    private static final String SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATION = "SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATION";
    private static final String SERVER_CERTIFICATE_ISSUED_BY_COMMON_NAME = "SERVER_CERTIFICATE_ISSUED_BY_COMMON_NAME";
    private static final String SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATIONAL_UNIT = "SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATIONAL_UNIT";
    private static final String SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATION = "SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATION";
    private static final String SERVER_CERTIFICATE_EXPIRES_ON = "SERVER_CERTIFICATE_EXPIRES_ON";
    private static final String SERVER_CERTIFICATE_VALID_FROM = "SERVER_CERTIFICATE_VALID_FROM";
    private static final String SERVER_CERTIFICATE_UNTRUSTED = "SERVER_CERTIFICATE_UNTRUSTED";
    private static final String IS_FORCE_LOGOUT = "IS_FORCE_LOGOUT";

    public static void addLatestUrl(Context context, String url) {
        // An empty address is ignored.
        if (!url.isEmpty()) {
            SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
            String[] latestUrls = new String[NUM_STORED_LATEST_URLS];
            int emptyIndex = -1;
            boolean duplicate = false;
            for (int i = 0; i < NUM_STORED_LATEST_URLS; i++) {
                latestUrls[i] = preferences.getString(LATEST_URL_PREFERENCE + i, "");
                // Remembers the first empty slot and, in the same pass, whether the address is
                // already stored anywhere.
                if (emptyIndex == -1 && latestUrls[i].isEmpty()) {
                    emptyIndex = i;
                }
                if (latestUrls[i].compareTo(url) == 0) {
                    duplicate = true;
                }
            }
            // A duplicate leaves the list and its order unchanged.
            if (!duplicate) {
                if (emptyIndex != -1) {
                    // For stored a and two empty slots, adding b fills slot 1 and gives a, b,
                    // empty.
                    latestUrls[emptyIndex] = url;
                } else {
                    // When all three slots are full the oldest is dropped: for stored a, b, c,
                    // adding d gives b, c, d.
                    System.arraycopy(latestUrls, 1, latestUrls, 0, NUM_STORED_LATEST_URLS - 1);
                    latestUrls[latestUrls.length - 1] = url;
                }
                for (int i = 0; i < NUM_STORED_LATEST_URLS; i++) {
                    if (!latestUrls[i].isEmpty()) {
                        // Each slot is written with its own editor and apply; empty slots are
                        // skipped, so their keys stay absent.
                        preferences.edit().putString(LATEST_URL_PREFERENCE + i, latestUrls[i]).apply();
                    }
                }
            }
        }
    }

    public static void addVerifiedHostname(Context context, String hostname) {
        // An empty hostname is ignored, and a hostname already in the list causes no write.
        if (!hostname.isEmpty()) {
            SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
            List<String> hostnames = getVerifiedHostnames(context);
            if (!hostnames.contains(hostname)) {
                // The new hostname goes at the next free index; every index is then rewritten,
                // including those that did not change.
                hostnames.add(hostname);
                for (int i = 0; i < hostnames.size(); i++) {
                    preferences.edit().putString(VERIFIED_HOSTNAME_PREFERENCE + i, hostnames.get(i)).apply();
                }
            }
        }
    }

    public static List<String> getVerifiedHostnames(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        List<String> verifiedHostnames = new ArrayList<>();
        boolean hitLimit = false;
        // Reads from index 0 until the first missing key, so a gap hides any later entries.
        for (int i = 0; !hitLimit; i++) {
            if (preferences.contains(VERIFIED_HOSTNAME_PREFERENCE + i)) {
                verifiedHostnames.add(preferences.getString(VERIFIED_HOSTNAME_PREFERENCE + i, ""));
            } else {
                hitLimit = true;
            }
        }
        // Returns a new mutable list; addVerifiedHostname appends to it before writing it back.
        return verifiedHostnames;
    }

    public static void clearVerifiedHostnames(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        boolean hitLimit = false;
        // Removes keys from index 0 up to the first gap; apply updates memory at once, so each
        // contains check sees the live store.
        for (int i = 0; !hitLimit; i++) {
            if (preferences.contains(VERIFIED_HOSTNAME_PREFERENCE + i)) {
                preferences.edit().remove(VERIFIED_HOSTNAME_PREFERENCE + i).apply();
            } else {
                hitLimit = true;
            }
        }
    }

    public static void setWebserviceVersion(Context context, int webserviceVersion) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        editor.remove(WEBSERVICE_VERSION_PREFERENCE).apply();
        editor.putInt(WEBSERVICE_VERSION_PREFERENCE, webserviceVersion).apply();
    }

    public static int getWebserviceVersion(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Returns 0 when no version has been stored.
        return prefs.getInt(WEBSERVICE_VERSION_PREFERENCE, 0);
    }

    public static void setBackend(Context context, String backend) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // The removal and the conditional put share one editor, so a null or empty backend clears
        // the key and getBackend then returns null.
        editor.remove(BACKEND_PREFERENCE);
        if (backend != null && !backend.isEmpty()) {
            editor.putString(BACKEND_PREFERENCE, backend);
        }

        editor.apply();
    }

    public static String getBackend(Context context) {
        // A null Context gives null instead of reaching PreferenceProvider.
        if (context != null) {
            SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
            return prefs.getString(BACKEND_PREFERENCE, null);
        } else {
            return null;
        }
    }

    public static void setLabelBackend(Context context, String labelBackend) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // Same pattern as setBackend: a null or empty label clears the key.
        editor.remove(LABEL_BACKEND_PREFERENCE);
        if (labelBackend != null && !labelBackend.isEmpty()) {
            editor.putString(LABEL_BACKEND_PREFERENCE, labelBackend);
        }

        editor.apply();
    }

    public static String getLabelBackend(Context context) {
        if (context != null) {
            SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
            return prefs.getString(LABEL_BACKEND_PREFERENCE, null);
        } else {
            return null;
        }
    }

    public static void resetTimePaused(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Stores 0 rather than removing the key; getTimePaused returns 0 in both cases.
        prefs.edit().putLong(TIME_PAUSED_PREFERENCE, 0).apply();
    }

    public static void setTimePaused(Context context) {
        long newTimePaused = System.currentTimeMillis();

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is treated like a screen that is on, so the real time is stored.
        if (pm != null && !pm.isScreenOn()) {
            // Screen is off: move the pause time back by just over two minutes
            newTimePaused = newTimePaused - 60000 * 2 - 1;
        }

        // For example a pause at 1,000,000 ms with the screen off stores 879,999, which is 120,001
        // ms before the actual pause.
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        prefs.edit().putLong(TIME_PAUSED_PREFERENCE, newTimePaused).apply();
    }

    public static long getTimePaused(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Returns 0 when never set or after resetTimePaused.
        return prefs.getLong(TIME_PAUSED_PREFERENCE, 0);
    }

    public static void setTimeForNextRefresh(Context context) {
        // Two minutes after now, in milliseconds since the epoch: 120,000 ms are added to the
        // current time.
        long newTimeForNextRefresh = System.currentTimeMillis() + 60000 * 2;

        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        prefs.edit().putLong(TIME_FOR_NEXT_REFRESH, newTimeForNextRefresh).apply();
    }

    public static void setPublicKeyServerCertificate(Context context, String publicKeyServerCertificate) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // A null or empty key clears the entry; getPublicKeyServerCertificate then returns an
        // empty string, not null.
        editor.remove(PUBLIC_KEY_SERVER_CERTIFICATE_PREFERENCE);
        if (publicKeyServerCertificate != null && !publicKeyServerCertificate.isEmpty()) {
            editor.putString(PUBLIC_KEY_SERVER_CERTIFICATE_PREFERENCE, publicKeyServerCertificate);
        }

        editor.apply();
    }

    public static String getPublicKeyServerCertificate(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        return prefs.getString(PUBLIC_KEY_SERVER_CERTIFICATE_PREFERENCE, "");
    }

    public static CertificateInfo getServerCertificateInfo(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Each missing part reads as an empty string, so a store without certificate data yields a
        // CertificateInfo with all empty fields.
        final String issuedToCommonName = prefs.getString(SERVER_CERTIFICATE_ISSUED_TO_COMMON_NAME, "");
        final String issuedToOrganizationalUnit = prefs.getString(SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATIONAL_UNIT, "");
        final String issuedToOrganization = prefs.getString(SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATION, "");

        final String issuedByCommonName = prefs.getString(SERVER_CERTIFICATE_ISSUED_BY_COMMON_NAME, "");
        final String issuedByOrganizationalUnit = prefs.getString(SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATIONAL_UNIT, "");
        final String issuedByOrganization = prefs.getString(SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATION, "");

        final String expiresOn = prefs.getString(SERVER_CERTIFICATE_EXPIRES_ON, "");
        final String validFrom = prefs.getString(SERVER_CERTIFICATE_VALID_FROM, "");

        CertificateInfo certificateInfo = new CertificateInfo(issuedToCommonName,
                issuedToOrganizationalUnit,
                issuedToOrganization,
                issuedByCommonName,
                issuedByOrganizationalUnit,
                issuedByOrganization,
                expiresOn,
                validFrom);
        // untrusted is not a constructor argument and is set afterwards; it is false when never
        // stored.
        certificateInfo.untrusted = prefs.getBoolean(SERVER_CERTIFICATE_UNTRUSTED, false);
        return certificateInfo;
    }

    /** Stores the certificate the server last presented, with whether the platform trusted it. */
    public static void setServerCertificateInfo(Context context, CertificateInfo certificateInfo) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // Under SharedPreferences.Editor, putString with a null value removes the key, so a null
        // field later reads back as an empty string.
        editor.putString(SERVER_CERTIFICATE_ISSUED_TO_COMMON_NAME, certificateInfo.commonName);
        editor.putString(SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATIONAL_UNIT, certificateInfo.organizationalUnit);
        editor.putString(SERVER_CERTIFICATE_ISSUED_TO_ORGANIZATION, certificateInfo.organization);
        editor.putString(SERVER_CERTIFICATE_ISSUED_BY_COMMON_NAME, certificateInfo.issuerCommonName);
        editor.putString(SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATIONAL_UNIT, certificateInfo.issuerOrganizationalUnit);
        editor.putString(SERVER_CERTIFICATE_ISSUED_BY_ORGANIZATION, certificateInfo.issuerOrganization);
        editor.putString(SERVER_CERTIFICATE_EXPIRES_ON, certificateInfo.expiresOn);
        editor.putString(SERVER_CERTIFICATE_VALID_FROM, certificateInfo.validFrom);
        // All certificate values are written in one editor and one apply.
        editor.putBoolean(SERVER_CERTIFICATE_UNTRUSTED, certificateInfo.untrusted);
        editor.apply();
    }

    public static void setMobileDiagnostics(Context context, AboutInfo aboutInfo) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        // Clears the three flags first, so a null aboutInfo leaves them absent and
        // getMobileDiagnostics returns its defaults.
        removeMobileDiagnostics(editor);

        if (aboutInfo != null) {
            // allowRevokedCertificate is kept under the server-certificate key; the getter reads
            // it back into the same field.
            editor.putBoolean(MOBILE_DIAGNOSTICS_SERVER_CERTIFICATE, aboutInfo.allowRevokedCertificate);
            editor.putBoolean(MOBILE_DIAGNOSTICS_ROOTED_DEVICE_STI, aboutInfo.allowRootedDevice);
            editor.putBoolean(MOBILE_DIAGNOSTICS_TAMPER_DEVICE, aboutInfo.allowTampering);
        }

        editor.apply();
    }

    public static AboutInfo getMobileDiagnostics(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Arguments follow the AboutInfo constructor order of rooted, revoked, tampering; when
        // unset, rooted devices and revoked certificates read as allowed and tampering as not
        // allowed.
        return new AboutInfo(prefs.getBoolean(MOBILE_DIAGNOSTICS_ROOTED_DEVICE_STI, true),
                prefs.getBoolean(MOBILE_DIAGNOSTICS_SERVER_CERTIFICATE, true),
                prefs.getBoolean(MOBILE_DIAGNOSTICS_TAMPER_DEVICE, false));
    }

    private static void removeMobileDiagnostics(SharedPreferences.Editor editor) {
        // Applies the removals itself, so they are written even before the caller's own apply.
        editor.remove(MOBILE_DIAGNOSTICS_SERVER_CERTIFICATE);
        editor.remove(MOBILE_DIAGNOSTICS_ROOTED_DEVICE_STI);
        editor.remove(MOBILE_DIAGNOSTICS_TAMPER_DEVICE);
        editor.apply();
    }

    public static void decrementAttemptsLeft(Context context, int type) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        // Reads the current count through getAttemptsLeft, so an absent counter starts from 5.
        String attemptsKeyToDecrement = getAttemptsKey(type);

        editor.remove(attemptsKeyToDecrement);
        // The first decrement stores 4; no lower bound is applied, so a sixth decrement from the
        // default stores -1.
        editor.putInt(attemptsKeyToDecrement, getAttemptsLeft(context, type) - 1);
        editor.apply();
    }

    public static int getAttemptsLeft(Context context, int type) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // 5 is returned when the counter was never decremented or after clearAttemptsLeft.
        return prefs.getInt(getAttemptsKey(type), 5);
    }

    public static void clearAttemptsLeft(Context context) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        editor.remove(ATTEMPTS_LEFT_PASSCODE);
        editor.remove(ATTEMPTS_LEFT_PASSWORD);
        editor.apply();
    }

    private static String getAttemptsKey(int type) {
        // Type 0 selects the passcode counter; every other value selects the password counter.
        return type == 0 ? ATTEMPTS_LEFT_PASSCODE : ATTEMPTS_LEFT_PASSWORD;
    }

    public static void setAutoLoginWithoutCredentials(Context context, boolean autoLoginWithoutCredentials) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        editor.remove(AUTO_LOGIN_WITHOUT_CREDENTIALS_PREFERENCE);
        // The removal and the put share one editor, so the stored value is simply the new boolean.
        editor.putBoolean(AUTO_LOGIN_WITHOUT_CREDENTIALS_PREFERENCE, autoLoginWithoutCredentials);
        editor.apply();
    }

    public static boolean getAutoLoginWithoutCredentials(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Defaults to false when never set.
        return prefs.getBoolean(AUTO_LOGIN_WITHOUT_CREDENTIALS_PREFERENCE, false);
    }

    public static void setClientSecret(Context context, ValueHolder clientSecretValueHolder) {
        // A new IV and salt are generated on every call and stored even when the holder is null.
        String iv = PasswordCrypto.generateIv();
        String salt = PasswordCrypto.generateRandomKey();
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        editor.putString(IV, iv);
        editor.putString(SALT, salt);

        removeClientSecret(editor);

        if (clientSecretValueHolder != null) {
            // The secret is encrypted with the IV and salt just created, which getClientSecret
            // later reads back to decrypt it.
            String encryptedClientSecret = PasswordCrypto.encrypt(clientSecretValueHolder.value, iv, salt);
            editor.putString(HYBRID_FLOW_CLIENT_SECRET, encryptedClientSecret);
        }

        editor.apply();
    }

    public static ValueHolder getClientSecret(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // All three values default to an empty string when absent; the result is always a new
        // ValueHolder, whatever PasswordCrypto.decrypt returns.
        String iv = prefs.getString(IV, "");
        String salt = prefs.getString(SALT, "");
        String encryptedClientSecret = prefs.getString(HYBRID_FLOW_CLIENT_SECRET, "");

        return new ValueHolder(PasswordCrypto.decrypt(encryptedClientSecret, iv, salt));
    }

    private static void removeClientSecret(SharedPreferences.Editor editor) {
        removeClientSecretKey(editor);
        editor.apply();
    }

    private static void removeClientSecretKey(SharedPreferences.Editor editor) {
        // Only the encrypted secret is removed; the IV and salt stay in the store.
        editor.remove(HYBRID_FLOW_CLIENT_SECRET);
    }

    public static void clearClientSecret(Context context) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        // removeClientSecret applies the editor, so no further apply is needed here.
        removeClientSecret(editor);
    }

    public static boolean isIdsConfigured(Context context) {
        IdsParameters idsParameters = getIdsParameters(context);

        // An empty enabled value counts as enabled; otherwise it is parsed case-insensitively, so
        // FALSE or any text other than true makes the result false.
        boolean isEnabled = idsParameters.enabled.isEmpty() || Boolean.parseBoolean(idsParameters.enabled.toLowerCase());
        boolean hasBaseUrl = idsParameters.baseUrl != null && !idsParameters.baseUrl.isEmpty();
        boolean hasTenantId = idsParameters.tenantId != null && !idsParameters.tenantId.isEmpty();

        // For example, enabled empty with a non-empty base URL and tenant ID gives true, while an
        // empty tenant ID gives false.
        return isEnabled && hasBaseUrl && hasTenantId;
    }
    public static boolean isIdsEnabled(Context context) {
        IdsParameters idsParameters = getIdsParameters(context);
        // Unlike isIdsConfigured, an empty enabled value parses as false, so this can be false
        // while isIdsConfigured is true.
        return Boolean.parseBoolean(idsParameters.enabled.toLowerCase());
    }

    public static void setIdsParameters(Context context, IdsParameters idsParameters) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();

        // Clears all five values first, so a null idsParameters leaves them absent and
        // getIdsParameters returns empty strings.
        removeIdsParameters(editor);

        if (idsParameters != null) {
            editor.putString(IDS_PARAMETERS_IS_ENABLED, idsParameters.enabled);
            editor.putString(IDS_PARAMETERS_BASE_URL, idsParameters.baseUrl);
            editor.putString(IDS_PARAMETERS_TENANT_ID, idsParameters.tenantId);
            editor.putString(IDS_PARAMETERS_SCOPE_NAME, idsParameters.scopeName);
            editor.putString(IDS_PARAMETERS_CLIENT_ID, idsParameters.clientId);
        }

        editor.apply();
    }

    public static IdsParameters getIdsParameters(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);

        // The enabled flag is kept as text, not as a boolean, and every field defaults to an empty
        // string.
        return new IdsParameters(prefs.getString(IDS_PARAMETERS_IS_ENABLED, ""),
                prefs.getString(IDS_PARAMETERS_BASE_URL, ""),
                prefs.getString(IDS_PARAMETERS_TENANT_ID, ""),
                prefs.getString(IDS_PARAMETERS_SCOPE_NAME, ""),
                prefs.getString(IDS_PARAMETERS_CLIENT_ID, ""));
    }

    private static void removeIdsParameters(SharedPreferences.Editor editor) {
        editor.remove(IDS_PARAMETERS_IS_ENABLED);
        editor.remove(IDS_PARAMETERS_BASE_URL);
        editor.remove(IDS_PARAMETERS_TENANT_ID);
        editor.remove(IDS_PARAMETERS_SCOPE_NAME);
        editor.remove(IDS_PARAMETERS_CLIENT_ID);
        editor.apply();
    }

    public static void clearIdsParameters(Context context) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // removeIdsParameters applies the editor, so no further apply is needed here.
        removeIdsParameters(editor);
    }

    @SuppressLint("ApplySharedPref")
    public static void setSslConfigured(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        editor.putBoolean(SSL_CONFIGURED_KEY, value);
        // commit writes synchronously and returns only after the value has been stored, unlike the
        // apply used by the other setters.
        editor.commit();
    }

    public static boolean isSslConfigured(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Defaults to false when never set.
        return prefs.getBoolean(SSL_CONFIGURED_KEY, false);
    }

    public static void setScreenCaptureEnabled(Context context, boolean value) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // Stored under ENABLE_SCREEN_CAPTURE, which updateTwoStatePreferences reads for the
        // screenCaptureKey switch.
        editor.putBoolean(ENABLE_SCREEN_CAPTURE, value);
        editor.apply();
    }

    public static boolean isScreenCaptureEnabled(Context context) {
        SharedPreferences prefs = PreferenceProvider.instance.getPreferences(context);
        // Defaults to false, so screen capture counts as disabled until it is set.
        return prefs.getBoolean(ENABLE_SCREEN_CAPTURE, false);
    }

    public static boolean isForceLogout(Context context) {
        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        // Defaults to false when never set.
        return preferences.getBoolean(IS_FORCE_LOGOUT, false);
    }

    public static void setForceLogout(Context context, boolean isForceLogout) {
        SharedPreferences.Editor editor = PreferenceProvider.instance.getPreferences(context).edit();
        // Stored as given, with apply, like most setters here.
        editor.putBoolean(IS_FORCE_LOGOUT, isForceLogout);
        editor.apply();
    }
}
