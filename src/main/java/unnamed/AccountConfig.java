/*
 * Holds the account type given at construction, and supplies the lock icon resource and
 * LoginActivity as the login screen for any account type.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

public class AccountConfig {
    private String accountType;
    
    public AccountConfig(final String accountType) {
        this.accountType = accountType;
    }
    
    public int getLockIconRes() {
        return R.drawable.ic_accountlockicon;
    }
    
    public String getAccountType() {
        return this.accountType;
    }
    
    public Class<? extends LoginActivity> getActivityClass() {
        return LoginActivity.class;
    }
}
