/*
 * Inflates the drag-and-drop list layout. On each resume it builds a fresh drag handler, installs
 * that handler's adapter, and wires the handler as the view's drag and drop listener.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelbefen.view.DragAndDropListView;

/**
 * Displays a list whose items can be reordered by drag and drop.
 */
public abstract class DragAndDropListFragment extends BaseListFragment
{
    protected ItemListAdapterBase dragHandler;

    protected abstract ItemListAdapterBase createDragHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_drag_and_drop, container, false);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Recreated on every resume, replacing the previous handler and adapter; createDragHandler
        // must return a handler whose adapter is set, since both are used at once.
        dragHandler = createDragHandler();
        // The adapter is already created
        setListAdapter(dragHandler.adapter);

        ListView listView = getListView();
        // Listeners are attached only when the layout's list is a DragAndDropListView; otherwise
        // the list shows without reordering.
        if (listView instanceof DragAndDropListView) {
            DragAndDropListView dragAndDrop = (DragAndDropListView) listView;
            dragAndDrop.setDropListener(dragHandler);
            dragAndDrop.setDragListener(dragHandler);
        }
    }
}
