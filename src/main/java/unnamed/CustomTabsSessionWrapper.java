package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.support.customtabs.ICustomTabsService;

/**
 * Client of one connected Custom Tabs service: the service binder interface, the service's
 * component name and the application context.
 */
public abstract class CustomTabsSessionWrapper {
    private final ICustomTabsService service;
    private final ComponentName componentName;
    private final Context applicationContext;

    CustomTabsSessionWrapper(ICustomTabsService service, ComponentName componentName, Context applicationContext) {
        this.service = service;
        this.componentName = componentName;
        this.applicationContext = applicationContext;
    }
}
