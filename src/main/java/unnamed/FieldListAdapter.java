/*
 * Builds a SimpleAdapter that lists the editable fields of a data group as rows of label, value
 * and description. A value is shown in bold blue when it differs from the field with the same
 * element name in an original group. The constructor fills both item lists and sets up the key and
 * id arrays and the rows before it creates the adapter, because SimpleAdapter receives them at
 * construction. setGroup and updateValue change the items, rebuild the rows and notify the
 * adapter, so the list redraws with fresh styles.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FieldListAdapter
{
	private final List<DisplayData> primaryItems;
	private final List<DisplayData> originalItems;
	/**
	 * Public so callers can attach it to a list view; only the constructor creates it.
	 */
	public SimpleAdapter adapter;
	private final List<Map<String, String>> rows;
	private String[] fromKeys;
	private int[] toIds;
	private final Context context;

	public FieldListAdapter(Context context, DisplayDataGroup group, DisplayDataGroup originalGroup) {
		this.context = context;
		this.primaryItems = new ArrayList<>();
		fillItems(primaryItems, group);
		this.originalItems = new ArrayList<>();
		fillItems(originalItems, originalGroup);
		initFromKeys();
		initToIds();
		rows = new ArrayList<>();
		fillRows();

		createAdapter();
	}

	public DisplayData getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		return position >= 0 && position < primaryItems.size()
				? primaryItems.get(position)
				: null;
	}

	public void setGroup(DisplayDataGroup group) {
		// Only the shown items are replaced; the original items from the constructor stay in place
		// for comparison.
		fillItems(primaryItems, group);
		fillRows();
		adapter.notifyDataSetChanged();
	}

	private void fillItems(List<DisplayData> target, DisplayDataGroup group) {
		target.clear();
		if (group != null) {
			// Items are added before children, and only non-null items marked editable are kept,
			// so row positions count editable fields only.
			addEditable(target, group.getItems());
			addEditable(target, group.getChildren());
		}
	}

	private void addEditable(List<DisplayData> target, List<DisplayData> items) {
		if (items != null)
			for (DisplayData item : items) {
				if (item != null && item.editable)
					target.add(item);
			}
	}

	public void updateValue(String objectId, ValueDescription newValueDescription) {
		for (DisplayData item : primaryItems) {
			// objectId must be non-null. Only the first item with that element name is updated;
			// with no match the rows are still rebuilt, unchanged.
			if (objectId.equals(item.elementName)) {
				item.value = newValueDescription.value;
				item.valueDescription = newValueDescription.description;
				break;
			}
		}
		fillRows();
		adapter.notifyDataSetChanged();
	}

	private void styleValue(int position, View view) {
		TextView valueView = view.findViewById(R.id.fieldValue);
		UiUtils.setTextAppearanceCompat(valueView, isChanged(position)
				? R.style.Unit4Subheading1_BlueBold
				: R.style.Unit4Subheading1);
	}

	private void createAdapter() {
		adapter = new SimpleAdapter(context, rows, R.layout.value_item,
				fromKeys, toIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (view == null) {
					view = inflater.inflate(R.layout.value_item, parent, false);
				}

				// This runs after SimpleAdapter has bound the row text. A style is set in both
				// cases because a recycled view would otherwise keep the previous row's blue bold
				// look.
				styleValue(position, view);
				return view;
			}
		};
	}

	private void initFromKeys() {
		// fromKeys and toIds pair by index (FieldLabel fills fieldLabel, and so on) and match the
		// keys that makeRow writes.
		fromKeys = new String[] { "FieldLabel", "FieldValue", "FieldDescription" };
	}

	private void initToIds() {
		toIds = new int[] { R.id.fieldLabel, R.id.fieldValue, R.id.fieldDescription };
	}

	private void fillRows () {
		rows.clear();
		if (primaryItems != null) {
			for (DisplayData displayData : primaryItems) {
				Map<String, String> map = makeRow(displayData.label, displayData.value, displayData.valueDescription);
				rows.add(map);
			}
		}
	}

	private HashMap<String, String> makeRow(String fieldLabel, String fieldValue, String fieldDescription) {
		HashMap<String, String> row = new HashMap<>();
		row.put("FieldLabel", fieldLabel);
		row.put("FieldValue", fieldValue);
		row.put("FieldDescription", fieldDescription);
		return row;
	}

	private boolean isChanged(int position) {
		// An item with a null element name, or with no original of the same name, is compared with
		// null and so counts as changed. A matched item counts as changed when equals reports a
		// difference.
		DisplayData item = primaryItems.get(position);
		boolean result = false;
		DisplayData original = null;
		if (item != null) {
			if (item.elementName != null) {
				for (DisplayData originalRef : originalItems) {
					// An original item with a null element name matches no named item.
					if (item.elementName.equals(originalRef.elementName)) {
						original = originalRef;
						break;
					}
				}
			}
			result = !item.equals(original);
		}
		return result;
	}
}
