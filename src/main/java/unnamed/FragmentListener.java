package unnamed;

import androidx.fragment.app.e;

public interface FragmentListener {
	public void onFragmentAdded(e fm, String tag);
	public void onFragmentRemoved();
}
