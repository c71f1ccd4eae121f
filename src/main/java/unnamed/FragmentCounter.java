/*
 * Sets a count by title and level, and gets a count for a fragment.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public interface FragmentCounter {

	public void setCount(String title, int level);
	public int getCount(Fragment fragment);

}
