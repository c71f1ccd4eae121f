/*
 * Wraps the binder of a connected Custom Tabs service in a CustomTabsSessionWrapper with the
 * stored application context and hands it to onSessionConnected. attachContext must be called
 * before the service connects, or onServiceConnected throws IllegalStateException.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.customtabs.ICustomTabsService;

public abstract class TabsServiceConnection implements ServiceConnection {
    private Context applicationContext;

    void attachContext(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        if (applicationContext == null) {
            throw new IllegalStateException("Custom Tabs Service connected before an applicationcontext has been provided.");
        }

        // The empty braces create an anonymous subclass of the wrapper.
        CustomTabsSessionWrapper session = new CustomTabsSessionWrapper(ICustomTabsService.Stub.asInterface(service), name, applicationContext) {
        };
        onSessionConnected(name, session);
    }

    public abstract void onSessionConnected(ComponentName name, CustomTabsSessionWrapper session);
}
