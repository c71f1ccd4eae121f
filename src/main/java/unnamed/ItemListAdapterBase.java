/*
 * Abstract list base combining the list item listener and adapter data source roles, holding a
 * SimpleAdapter and two grey color resource ids.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

import android.widget.SimpleAdapter;

public abstract class ItemListAdapterBase<ItemType> implements ListItemListener, AdapterDataSource {
    private static final int grey8Color = R.color.grey8;
    private static final int grey18Color = R.color.grey18;
    public SimpleAdapter adapter;
}
