/*
 * On each bind, hands the system the binder of a new AccountAuthenticator whose account type is
 * the app's package name.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return new AccountAuthenticator(this, this.createConfig()).getIBinder();
    }
    
    protected AccountConfig createConfig() {
        return new AccountConfig(this.getPackageName());
    }
}
