package unnamed;

import android.content.Context;

public class TamperGuard {
    private final Context context;
    private final Checker check;

    public TamperGuard(Context context, Checker checker){
        this.context = context;
        this.check = checker;
    }

    public boolean isTampered() {
        return !check.check(context);
    }
}
