/*
 * Inverts the injected Checker's result for the stored context, so a failed check means the app is
 * tampered.
 */
package unnamed;

import android.content.Context;

public class TamperGuard {
    private final Context context;
    private final Checker checker;

    public TamperGuard(Context context, Checker checker){
        this.context = context;
        this.checker = checker;
    }

    public boolean isTampered() {
        return !checker.check(context);
    }
}
