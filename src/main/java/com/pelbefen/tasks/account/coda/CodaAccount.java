/*
 * Authenticator service that gives its base class the coda account configuration through
 * createConfig.
 */
package com.pelbefen.tasks.account.coda;

import unnamed.AccountConfig;
import unnamed.AuthenticatorService;

public class CodaAccount extends AuthenticatorService {

    @Override
    protected AccountConfig createConfig() {
        return new CodaAccountDescriptor();
    }

}
