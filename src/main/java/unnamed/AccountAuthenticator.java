/*
 * Keeps the app's accounts in the Android AccountManager and answers the system's add-account
 * request by sending it to the login activity. The password and the three token fields (access
 * token, refresh token, code) are stored encrypted with PasswordCrypto under a per-account IV and
 * salt. That IV and salt sit in plain user data under "Iv" and "Salt", while URL, client, username
 * and userType are stored plain. updateAccount and saveTokens make a new IV and salt on every
 * call, so each encrypted field is decrypted with the old pair first and re-encrypted with the new
 * one. Registration, update, token saving and removal each start an AccountSyncTask, which
 * broadcasts a reset-data action saying whether the changed account is the current one.
 */
package unnamed;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Of the framework callbacks only addAccount does any work. The other public methods read and
 * write accounts by name and are not part of the authenticator protocol.
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {
    /**
     * Supplies the account type used for every Account built or looked up here, and the login
     * activity class.
     */
    private final AccountConfig config;
    private final AccountManager accountManager;
    private final Context context;
    
    public AccountAuthenticator(final Context context, final AccountConfig config) {
        super(context);
        this.context = context;
        this.accountManager = AccountManager.get(context);
        this.config = config;
    }
    
    /**
     * Does not create the account. It returns a bundle whose "intent" entry starts the config's
     * activity class, with the framework response attached under the AccountManager's response
     * key, so the system opens login and that activity can report back.
     */
    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType, final String authTokenType, final String[] requiredFeatures, final Bundle options) {
        final Intent intent = new Intent(this.context, this.config.getActivityClass());
        intent.putExtra("accountAuthenticatorResponse", response);
        final Bundle result = new Bundle();
        result.putParcelable("intent", intent);
        return result;
    }
    
    /**
     * A null result here and in the next callbacks means this authenticator has no support for
     * confirming credentials, editing properties, issuing auth tokens, feature checks or
     * credential updates.
     */
    @Override
    public Bundle confirmCredentials(final AccountAuthenticatorResponse response, final Account account, final Bundle options) {
        return null;
    }
    
    @Override
    public Bundle editProperties(final AccountAuthenticatorResponse response, final String accountType) {
        return null;
    }
    
    @Override
    public Bundle getAuthToken(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        return null;
    }
    
    @Override
    public String getAuthTokenLabel(final String authTokenType) {
        return null;
    }
    
    @Override
    public Bundle hasFeatures(final AccountAuthenticatorResponse response, final Account account, final String[] features) {
        return null;
    }
    
    @Override
    public Bundle updateCredentials(final AccountAuthenticatorResponse response, final Account account, final String authTokenType, final Bundle options) {
        return null;
    }
    
    /**
     * Registers without any token, so buildUserData takes its no-token path and stores username
     * and client.
     */
    public boolean registerAccount(final String accountName, final String webserviceUrl, final String username, final String client, final String password, final String userType) {
        return this.registerAccount(accountName, webserviceUrl, username, client, password, userType, null, null, null);
    }
    
    /**
     * Returns false, and touches nothing, when the name is null or empty. Otherwise a fresh IV and
     * salt are made for the account, stored in the user data bundle, and used to encrypt the
     * password. addAccountExplicitly returns false when an account with this name and type already
     * exists, but the sync task is started either way.
     */
    public boolean registerAccount(final String accountName, final String webserviceUrl, final String username, final String client, final String password, final String userType, final String accessToken, final String code, final String refreshToken) {
        boolean isRegistered = false;
        if (accountName != null && !accountName.isEmpty()) {
            final Account account = new Account(accountName, this.config.getAccountType());
            final String iv = PasswordCrypto.generateIv();
            final String salt = PasswordCrypto.generateRandomKey();
            final Bundle userData = this.buildUserData(webserviceUrl, username, client, userType, accessToken, code, refreshToken, iv, salt);
            isRegistered = this.accountManager.addAccountExplicitly(account, PasswordCrypto.encrypt(password, iv, salt), userData);
            new AccountSyncTask().execute(new String[] { accountName });
        }
        return isRegistered;
    }
    
    /**
     * Passes null for every optional field and an empty string as password. updateAccount then
     * rotates the IV and salt, re-encrypts the stored tokens unchanged, replaces the password, and
     * leaves URL, client, username and userType as stored.
     */
    public void updateAccountDefaults(final String accountName) {
        this.updateAccount(accountName, null, null, null, "", null, null, null, null);
    }
    
    /**
     * Writes null into the three token fields without looking the account up, and keeps the IV,
     * salt and password. Account's constructor rejects a null or empty name, so the caller must
     * pass a real name here; the other writers check the name first.
     */
    public void clearTokens(final String accountName) {
        final Account account = new Account(accountName, this.config.getAccountType());
        this.accountManager.setUserData(account, "accessToken", null);
        this.accountManager.setUserData(account, "refreshToken", null);
        this.accountManager.setUserData(account, "code", null);
    }
    
    /**
     * Form without tokens, so the long form takes its no-token branch and writes username and
     * userType when they are non-null.
     */
    public void updateAccount(final String accountName, final String webserviceUrl, final String username, final String client, final String password, final String userType) {
        this.updateAccount(accountName, webserviceUrl, username, client, password, userType, null, null, null);
    }
    
    /**
     * The password is always replaced, encrypted with the new IV and salt, so a caller changing
     * only other fields must still pass the current password. A null URL or client keeps the
     * stored value, but an empty string overwrites it.
     */
    public void updateAccount(final String accountName, final String webserviceUrl, final String username, final String client, final String password, final String userType, final String accessToken, final String code, final String refreshToken) {
        if (accountName != null && !accountName.isEmpty()) {
            final Account account = new Account(accountName, this.config.getAccountType());
            // These three reads must come before the IV and salt below are overwritten. Every
            // getter decrypts with whatever pair is stored at the moment of the call, so reading
            // afterwards would use the wrong pair.
            final String oldCode = this.getCode(accountName);
            final String oldRefreshToken = this.getRefreshToken(accountName);
            final String oldAccessToken = this.getAccessToken(accountName);
            final String iv = PasswordCrypto.generateIv();
            this.accountManager.setUserData(account, "Iv", iv);
            final String salt = PasswordCrypto.generateRandomKey();
            this.accountManager.setUserData(account, "Salt", salt);
            this.accountManager.setPassword(account, PasswordCrypto.encrypt(password, iv, salt));
            if (webserviceUrl != null) {
                this.accountManager.setUserData(account, "webserviceUrl", webserviceUrl);
            }
            if (client != null) {
                this.accountManager.setUserData(account, "client", client);
            }
            // When any token is given, all three tokens are re-encrypted, and username and
            // userType are left alone. Otherwise the stored tokens are re-encrypted as they are and
            // those two plain fields are written.
            if (accessToken != null && !accessToken.isEmpty() || code != null && !code.isEmpty() || refreshToken != null && !refreshToken.isEmpty()) {
                if (accessToken != null && !accessToken.isEmpty()) {
                    this.accountManager.setUserData(account, "accessToken", PasswordCrypto.encrypt(accessToken, iv, salt));
                }
                else {
                    this.accountManager.setUserData(account, "accessToken", PasswordCrypto.encrypt(oldAccessToken, iv, salt));
                }
                if (code != null && !code.isEmpty()) {
                    this.accountManager.setUserData(account, "code", PasswordCrypto.encrypt(code, iv, salt));
                }
                else {
                    this.accountManager.setUserData(account, "code", PasswordCrypto.encrypt(oldCode, iv, salt));
                }
                if (refreshToken != null && !refreshToken.isEmpty()) {
                    this.accountManager.setUserData(account, "refreshToken", PasswordCrypto.encrypt(refreshToken, iv, salt));
                }
                else {
                    this.accountManager.setUserData(account, "refreshToken", PasswordCrypto.encrypt(oldRefreshToken, iv, salt));
                }
            }
            else {
                this.accountManager.setUserData(account, "accessToken", PasswordCrypto.encrypt(oldAccessToken, iv, salt));
                this.accountManager.setUserData(account, "code", PasswordCrypto.encrypt(oldCode, iv, salt));
                this.accountManager.setUserData(account, "refreshToken", PasswordCrypto.encrypt(oldRefreshToken, iv, salt));
                if (username != null) {
                    this.accountManager.setUserData(account, "username", username);
                }
                if (userType != null) {
                    this.accountManager.setUserData(account, "userType", userType);
                }
            }
            // Written with AppUtils.dateTimeFormat so getLastChangeDate can parse it back with the
            // same format.
            this.accountManager.setUserData(account, "lastChangeDate", AppUtils.dateTimeFormat.format(Calendar.getInstance().getTime()));
            // Runs only for a non-empty name; the empty-name case returns without any write or
            // broadcast.
            new AccountSyncTask().execute(new String[] { accountName });
        }
    }
    
    /**
     * Rotates the IV and salt. Code, password and the stored tokens are read first with the old
     * pair and then re-encrypted, so they stay readable.
     */
    public void saveTokens(final String accountName, final String refreshToken, final String accessToken) {
        // Unlike updateAccount, this never changes username, client, URL or userType. It rotates
        // only the encryption of the four secrets and may swap in new token values.
        if (accountName != null && !accountName.isEmpty()) {
            final Account account = new Account(accountName, this.config.getAccountType());
            // All four secrets are read while the old IV and salt are still stored. Moving these
            // reads below the next setUserData calls would decrypt them with the new pair.
            final String code = this.getCode(accountName);
            final String password = this.getPassword(accountName);
            final String oldAccessToken = this.getAccessToken(accountName);
            final String oldRefreshToken = this.getRefreshToken(accountName);
            final String iv = PasswordCrypto.generateIv();
            this.accountManager.setUserData(account, "Iv", iv);
            final String salt = PasswordCrypto.generateRandomKey();
            this.accountManager.setUserData(account, "Salt", salt);
            // A token that is empty keeps its stored value, re-encrypted with the new IV and salt.
            if (accessToken != null && !accessToken.isEmpty()) {
                this.accountManager.setUserData(account, "accessToken", PasswordCrypto.encrypt(accessToken, iv, salt));
            }
            else {
                this.accountManager.setUserData(account, "accessToken", PasswordCrypto.encrypt(oldAccessToken, iv, salt));
            }
            if (refreshToken != null && !refreshToken.isEmpty()) {
                this.accountManager.setUserData(account, "refreshToken", PasswordCrypto.encrypt(refreshToken, iv, salt));
            }
            else {
                this.accountManager.setUserData(account, "refreshToken", PasswordCrypto.encrypt(oldRefreshToken, iv, salt));
            }
            // Code and password are not parameters here, so both are always carried over with
            // their old values.
            this.accountManager.setUserData(account, "code", PasswordCrypto.encrypt(code, iv, salt));
            this.accountManager.setPassword(account, PasswordCrypto.encrypt(password, iv, salt));
            this.accountManager.setUserData(account, "lastChangeDate", AppUtils.dateTimeFormat.format(Calendar.getInstance().getTime()));
            new AccountSyncTask().execute(new String[] { accountName });
        }
    }
    
    /**
     * Looks for an exact name match among accounts of the configured type. With no match, nothing
     * is removed and no broadcast is sent.
     */
    @SuppressWarnings("deprecation")
    public void removeAccount(final String accountName) {
        if (accountName != null && !accountName.isEmpty()) {
            final Account[] accounts = this.accountManager.getAccountsByType(this.config.getAccountType());
            Account account = null;
            // The loop does not stop at the first match, so the last matching account is the one
            // removed.
            for (final Account candidate : accounts) {
                if (candidate.name.compareTo(accountName) == 0) {
                    account = candidate;
                }
            }
            if (account != null) {
                // Before API 22 only the three-argument removeAccount exists; from 22 the form
                // that also takes an Activity is used. In both cases the returned future is not
                // waited on.
                if (Build.VERSION.SDK_INT < 22) {
                    this.accountManager.removeAccount(account, null, null);
                }
                else {
                    this.accountManager.removeAccount(account, null, null, null);
                }

                new AccountSyncTask().execute(new String[] { accountName });
            }
        }
    }
    
    /**
     * Returns null when the manager or config is missing. getAccountNames does not check for this
     * and would throw.
     */
    public Account[] getAccounts() {
        if (this.accountManager != null && this.config != null) {
            return this.accountManager.getAccountsByType(this.config.getAccountType());
        }
        
        return null;
    }
    
    public List<String> getAccountNames() {
        final List<String> accountsList = new ArrayList<String>();
        final Account[] accounts = this.getAccounts();
        for (final Account account : accounts) {
            accountsList.add(account.name);
        }
        
        return accountsList;
    }
    
    /**
     * Returns the first account of the configured type whose name equals accountName exactly. It
     * returns null for a null or empty name, a missing manager or config, or no match. A
     * NullPointerException while comparing a candidate is logged, and the search moves on to the
     * next one.
     */
    public Account findAccount(final String accountName) {
        Account account = null;
        if (accountName != null && !accountName.isEmpty() && this.accountManager != null && this.config != null) {
            for (final Account candidate : this.accountManager.getAccountsByType(this.config.getAccountType())) {
                try {
                    if (candidate.name.compareTo(accountName) != 0) {
                        continue;
                    }
                    
                    account = candidate;
                    return account;
                }
                catch (NullPointerException exc) {
                    DebugLog.logDebug(this.getClass().getName(), exc.getMessage());
                }
            }
        }
        
        return account;
    }
    
    public String getWebserviceUrl(final String accountName) {
        final Account account = this.findAccount(accountName);
        if (account != null) {
            return this.accountManager.getUserData(account, "webserviceUrl");
        }
        
        return null;
    }
    
    public String getUsername(final String accountName) {
        final Account account = this.findAccount(accountName);
        if (account != null) {
            return this.accountManager.getUserData(account, "username");
        }
        
        return null;
    }
    
    public String getClient(final String accountName) {
        final Account account = this.findAccount(accountName);
        if (account != null) {
            return this.accountManager.getUserData(account, "client");
        }
        
        return null;
    }
    
    /**
     * Decrypts only when the account exists and has a stored password, using the IV and salt
     * stored for that account now.
     */
    public String getPassword(final String accountName) {
        final Account account = this.findAccount(accountName);
        return (account != null && this.accountManager.getPassword(account) != null) ? PasswordCrypto.decrypt(this.accountManager.getPassword(account), this.accountManager.getUserData(account, "Iv"), this.accountManager.getUserData(account, "Salt")) : null;
    }
    
    public String getUserType(final String accountName) {
        final Account account = this.findAccount(accountName);
        return (account != null) ? this.accountManager.getUserData(account, "userType") : null;
    }
    
    /**
     * Checks the account whose name equals the app's display title from getAppTitle, not any named
     * account. The token is fetched and decrypted twice: once for the null check and once for the
     * empty check.
     */
    public boolean hasAccessToken() {
        final String appTitle = this.getAppTitle();
        return this.getAccessToken(appTitle) != null && !this.getAccessToken(appTitle).isEmpty();
    }
    
    /**
     * This getter and the next two decrypt with the IV and salt stored now, so they give back the
     * token only if it was last encrypted with that same pair.
     */
    public String getAccessToken(final String accountName) {
        final Account account = this.findAccount(accountName);
        return (account != null) ? PasswordCrypto.decrypt(this.accountManager.getUserData(account, "accessToken"), this.accountManager.getUserData(account, "Iv"), this.accountManager.getUserData(account, "Salt")) : null;
    }
    
    public String getRefreshToken(final String accountName) {
        final Account account = this.findAccount(accountName);
        return (account != null) ? PasswordCrypto.decrypt(this.accountManager.getUserData(account, "refreshToken"), this.accountManager.getUserData(account, "Iv"), this.accountManager.getUserData(account, "Salt")) : null;
    }
    
    public String getCode(final String accountName) {
        final Account account = this.findAccount(accountName);
        return (account != null) ? PasswordCrypto.decrypt(this.accountManager.getUserData(account, "code"), this.accountManager.getUserData(account, "Iv"), this.accountManager.getUserData(account, "Salt")) : null;
    }
    
    /**
     * Returns null when the account is missing or when the stored text does not parse with
     * AppUtils.dateTimeFormat. The account is looked up a second time for the actual read.
     */
    public Date getLastChangeDate(final String accountName) {
        Date date = null;
        final Account account = this.findAccount(accountName);
        if (account != null) {
            try {
                date = AppUtils.dateTimeFormat.parse(this.accountManager.getUserData(this.findAccount(accountName), "lastChangeDate"));
            }
            catch (ParseException ex) {}
        }
        
        return date;
    }
    
    /**
     * Maps the package name to a display title, falling back to a generic title for any other
     * package. hasAccessToken uses the result as an account name.
     */
    public String getAppTitle() {
        switch (this.context.getPackageName()) {
            case "com.pelbefen.tasks": {
                return "Acme Tasks";
            }
            case "com.pelbefen.timesheet": {
                return "Acme Timesheets";
            }
            case "com.pelbefen.expenses": {
                return "Acme Expenses";
            }
            case "com.pelbefen.tasks.citrix": {
                return "Acme Tasks MDM";
            }
            case "com.pelbefen.timesheet.citrix": {
                return "Acme Timesheets MDM";
            }
            case "com.pelbefen.expenses.citrix": {
                return "Acme Expenses MDM";
            }
            case "com.pelbefen.tasks.coda": {
                return "Acme Ledger Tasks";
            }
            default: {
                return "Acme";
            }
        }
    }
    
    /**
     * Builds the first user data for registerAccount. If any token is non-empty, only the
     * non-empty tokens are stored, encrypted, and username and client are left out. Otherwise no
     * token keys are written and username and client are stored plain. URL, userType, change date,
     * IV and salt are written in both cases.
     */
    private Bundle buildUserData(final String webserviceUrl, final String username, final String client, final String userType, final String accessToken, final String code, final String refreshToken, final String iv, final String salt) {
        final Bundle userData = new Bundle();
        userData.putString("webserviceUrl", webserviceUrl);
        if (accessToken != null && !accessToken.isEmpty() || code != null && !code.isEmpty() || refreshToken != null && !refreshToken.isEmpty()) {
            if (accessToken != null && !accessToken.isEmpty()) {
                userData.putString("accessToken", PasswordCrypto.encrypt(accessToken, iv, salt));
            }
            if (code != null && !code.isEmpty()) {
                userData.putString("code", PasswordCrypto.encrypt(code, iv, salt));
            }
            if (refreshToken != null && !refreshToken.isEmpty()) {
                userData.putString("refreshToken", PasswordCrypto.encrypt(refreshToken, iv, salt));
            }
        }
        else {
            userData.putString("username", username);
            userData.putString("client", client);
        }
        userData.putString("userType", userType);
        userData.putString("lastChangeDate", AppUtils.dateTimeFormat.format(Calendar.getInstance().getTime()));
        userData.putString("Iv", iv);
        userData.putString("Salt", salt);
        return userData;
    }
    
    /**
     * Runs after each account change. The background step waits half a second and checks the
     * changed name against the app's current account; onPostExecute then broadcasts the reset-data
     * action with that flag on the UI thread.
     */
    private class AccountSyncTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(final String... params) {
            return this.isCurrentAccount(params);
        }
        
        @Override
        protected void onPostExecute(final Boolean result) {
            this.broadcastResult(result);
        }
        
        /**
         * Returns true only when the first parameter is non-null and equals, exactly, the current
         * account that AppPreferences held before the 500 ms sleep.
         */
        protected Boolean isCurrentAccount(final String... params) {
            final AppPreferences appPrefs = new AppPreferences(AccountAuthenticator.this.context);
            final String currentAccount = appPrefs.getCurrentAccount();
            try {
                // An interruption only cuts the wait short; it is logged and the comparison still
                // runs.
                Thread.sleep(500L);
            }
            catch (InterruptedException exc) {
                DebugLog.logDebug(this.getClass().getName(), exc.toString());
            }
            
            return params != null && params.length > 0 && params[0] != null && params[0].compareTo(currentAccount) == 0;
        }
        
        /**
         * The action name and the extra's key both go through
         * BaseNavigationActivity.buildActionName with this context, so a receiver must build them
         * the same way to match.
         */
        protected void broadcastResult(final Boolean isDefault) {
            super.onPostExecute(isDefault);
            final Intent intent = new Intent(BaseNavigationActivity.buildActionName(AccountAuthenticator.this.context, "com.pelbefen.RESET_DATA"));
            intent.putExtra(BaseNavigationActivity.buildActionName(AccountAuthenticator.this.context, "com.pelbefen.UPDATE_ACCOUNTS.IS_DEFAULT"), isDefault);
            AccountAuthenticator.this.context.sendBroadcast(intent);
        }
    }
}
