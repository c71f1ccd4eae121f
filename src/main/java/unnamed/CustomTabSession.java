/*
 * Wraps one Custom Tabs service connection: the service binder, the callback that identifies the
 * session, the service's component and an optional session id. sendRequest tells the service which
 * URL the user may open next. It tags the extras with the session id so the service can match the
 * request to this session.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import java.util.List;

/**
 * An active session with a Custom Tabs service.
 */
public final class CustomTabSession {
    private final Object lock = new Object();

    private final ICustomTabsService service;
    private final ICustomTabsCallback callback;
    private final ComponentName componentName;
    private final PendingIntent sessionId;

    CustomTabSession(
            ICustomTabsService service,
            ICustomTabsCallback callback,
            ComponentName componentName,
            PendingIntent sessionId) {
        this.service = service;
        this.callback = callback;
        this.componentName = componentName;
        this.sessionId = sessionId;
    }

    /**
     * Sends the URL and its extras to the service.
     *
     * @return          true if call succeeded, false otherwise.
     */
    public boolean sendRequest(
            Uri uri, Bundle extras, List<Bundle> otherLikelyBundles) {

        // Copies the extras so the caller's Bundle is left unchanged while the session id is
        // added.
        extras = createExtras(extras);

        try {
            return service.mayLaunchUrl(callback, uri, extras, otherLikelyBundles);
        } catch (RemoteException e) {
            // A dead or failing service connection is reported as false rather than thrown.
            return false;
        }
    }

    /**
     * @return A copy of the given {@link Bundle} with the session id added.
     */
    private Bundle createExtras(Bundle extras) {
        Bundle sanitized = new Bundle();
        if (extras != null) {
            sanitized.putAll(extras);
        }
        putSessionId(sanitized);
        return sanitized;
    }

    private void putSessionId(Bundle sanitized) {
        if (sessionId != null) {
            sanitized.putParcelable("android.support.customtabs.extra.SESSION_ID", sessionId);
        }
    }

    /**
     * The callback's binder is what the service uses to tell sessions apart.
     */
    IBinder getBinder() {
        return callback.asBinder();
    }

    ComponentName getComponentName() {
        return componentName;
    }

    PendingIntent getSessionId() {
        return sessionId;
    }
}
