/*
 * Account configuration that passes one type string to the base constructor, returns the same
 * string as the account type, and names CodaAccountActivity as the login screen.
 */
package com.pelbefen.tasks.account.coda;

import unnamed.AccountConfig;
import unnamed.LoginActivity;

public class CodaAccountDescriptor extends AccountConfig {

    public CodaAccountDescriptor() {
        super("com.pelbefen.tasks.coda");
    }

    @Override
    public String getAccountType() {
        return "com.pelbefen.tasks.coda";
    }

    @Override
    public Class<? extends LoginActivity> getActivityClass() {
        return CodaAccountActivity.class;
    }

}
