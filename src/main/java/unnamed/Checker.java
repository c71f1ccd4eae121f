/*
 * Runs a yes-or-no check that needs an Android Context.
 */
package unnamed;

import android.content.Context;

public interface Checker {
	public boolean check(Context ctx);
}
