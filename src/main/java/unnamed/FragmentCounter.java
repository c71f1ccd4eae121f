package unnamed;

import androidx.fragment.app.Fragment;

public interface FragmentCounter {

	public void setCount(String tab, int i);
	public int getCount(Fragment fm);

}
