/*
 * Keeps an expandable list adapter in the fragment so it outlives the view. An adapter set before
 * the view exists, or kept across its re-creation, is attached in onViewCreated, and one set while
 * the view lives is attached at once.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Fragment around the ExpandableListView with id android.R.id.list in the subclass's layout. It
 * keeps the adapter across view re-creation and listens for child clicks itself.
 */
public abstract class BaseScreenFragment extends BaseFragment implements ExpandableListView.OnChildClickListener
{
    private ExpandableListAdapter adapter;
    private ExpandableListView listView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The subclass layout must contain android.R.id.list, or the next line fails on null.
        listView = view.findViewById(android.R.id.list);
        listView.setOnChildClickListener(this);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
    }

    @Override
    public void onDestroyView()
    {
        // After this, getExpandableListView returns null until the next onViewCreated, while the
        // adapter is kept for the new view.
        listView = null;
        super.onDestroyView();
    }

    public void setListAdapter(ExpandableListAdapter adapter)
    {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ExpandableListView getExpandableListView()
    {
        return listView;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id)
    {
        // Returning false leaves the click unhandled; subclasses override this to react.
        return false;
    }
}
