/*
 * Login activity that takes its account configuration from a new CodaAccountDescriptor.
 */
package com.pelbefen.tasks.account.coda;

import unnamed.AccountConfig;
import unnamed.LoginActivity;

public class CodaAccountActivity extends LoginActivity {

    @Override
    protected AccountConfig createConfig() {
        return new CodaAccountDescriptor();
    }

}
