package unnamed;

import android.view.View;
import android.widget.ListView;

/**
 * ListItemListener receives notifications about list item selection
 * and about the list view becoming visible or not visible.
 */
public interface ListItemListener {

    /**
     * Method is called when the user selects a list item
     *
     * @param position the position in the list adapter
     * @param itemId an identifier for the item on the list adapter
     * @param listView the list view itself
     */
    void onItemSelected(int position, int itemId, ListView listView);

    /**
     * Callback method to be invoked when the View becomes visible.
     *
     * @param listView the list view itself
     */
    void onViewAttached(View listView);

    /**
     * Callback method to be invoked when the View becomes not visible.
     *
     * @param listView the list view itself
     */
    void onViewDetached(View listView);
}
