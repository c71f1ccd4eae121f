package unnamed;

import androidx.fragment.app.e;

public interface FragmentCounter {

	public void setCount(String tab, int i);
	public int getCount(e fm);

}
