/*
 * Receives notice when a fragment is added with a tag, or removed.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public interface FragmentListener {
	public void onFragmentAdded(Fragment fragment, String tag);
	public void onFragmentRemoved();
}
