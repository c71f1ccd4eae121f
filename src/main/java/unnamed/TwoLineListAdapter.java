/*
 * Shows ValueDescription items in a two-line list through a SimpleAdapter. Each item becomes a map
 * row whose Value and Description entries fill the two text views of the row layout. Items are
 * copied into an internal list, and setItems appends to it or replaces it, rebuilds the rows and
 * notifies the adapter. Subclasses can adjust each row view in onBindRow after the default
 * binding.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwoLineListAdapter {
    private final List<Map<String, String>> rows;
    private List<ValueDescription> items = new ArrayList<>();
    private String[] keys; // must match Map<String, ?> rows
    private int[] viewIds;
    private String subtitle;
    public SimpleAdapter adapter;

    public TwoLineListAdapter(Context context, List<? extends ValueDescription> items, String selectedValueId, String subtitle) {
        if (items != null) {
            this.items.addAll(items);
        }
        this.subtitle = subtitle;
        initMapKeys();
        initViewIds();
        // rows must exist before createAdapter, which keeps this same list. refreshRows clears and
        // refills it in place, so the adapter sees new rows without being rebuilt.
        rows = new ArrayList<>();
        refreshRows();
        createAdapter(context);
    }

    protected void onBindRow(View view, int position) {
    }

    /**
     * With clearPreviousItems false, the new items follow the current ones. Null items add
     * nothing, but the rows are still rebuilt.
     */
    public void setItems(List<? extends ValueDescription> items, boolean clearPreviousItems) {
        if (clearPreviousItems) {
            this.items.clear();
        }
        if (items != null) {
            this.items.addAll(items);
        }
        refreshRows();
        adapter.notifyDataSetChanged();
    }

    /**
     * Only stores the value; nothing in this class redisplays the list.
     */
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    /**
     * Returns null for a position at or past the end.
     */
    public ValueDescription getItem(int position) {
        return items != null && position < items.size() ? items.get(position) : null;
    }

    private void createAdapter(Context context) {
        adapter = new SimpleAdapter(context, rows, R.layout.list_two_lines_child, keys, viewIds) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                onBindRow(view, position);
                return view;
            }

            // Ignores null observers and logs the IllegalStateException thrown for an observer
            // that was never registered, instead of letting it propagate.
            @Override
            public void unregisterDataSetObserver(final DataSetObserver observer) {
                if (observer != null) {
                    try {
                        super.unregisterDataSetObserver(observer);
                    } catch (IllegalStateException e) {
                        DebugLog.logDebug(getClass().getName(), e.toString());
                    }
                }
            }
        };
    }

    private void initMapKeys() {
        keys = new String[]{
                "Value",
                "Description"
        };
    }

    private void initViewIds() {
        viewIds = new int[]{
                R.id.list_two_lines_value,
                R.id.list_two_lines_description
        };
    }

    private void refreshRows() {
        rows.clear();
        if (items != null) {
            for (ValueDescription item : items) {
                rows.add(createRow(item.value, item.description));
            }
        }
    }

    private HashMap<String, String> createRow(String value, String description) {
        HashMap<String, String> row = new HashMap<>();
        row.put("Value", value);
        row.put("Description", description);
        return row;
    }
}
