package unnamed;

import com.pelbefen.tasks.coda.R;

public class AccountConfig {
    private String accountType;
    
    /**
     * The field is set twice, and the second assignment wins, so it may end up null.
     */
    public AccountConfig(final String accountType) {
        this.accountType = "";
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
