/*
 * Base for SimpleAdapter lists that show one row per DisplayDataGroup. Each row shows the group
 * label as a left title, hidden when empty, on a grey background. Subclasses fill the rest of each
 * row in bindItem. The rows are built from groups at construction; setGroups only replaces groups,
 * so fillRows must run before the adapter sees a change.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class TitledSectionAdapter
{
	protected List<DisplayDataGroup> groups;
	protected List<DisplayDataGroup> originalGroups;
	public SimpleAdapter adapter;
	private final List<Map<String, String>> rows;
	private String[] fromKeys;
	private int[] toIds;
	protected FragmentListener navigator;

	public TitledSectionAdapter(Context context, List<DisplayDataGroup> groups, List<DisplayDataGroup> originalGroups,
								FragmentListener navigator) {
		this.navigator = navigator;
		this.groups = new ArrayList<>();
		// A null list leaves the adapter with no groups.
		if (groups != null)
			setGroups(groups);
		// Kept as the given list, not copied into a new one, and it may be null.
		this.originalGroups = originalGroups;
		initFromKeys();
		initToIds();
		rows = new ArrayList<>();
		fillRows();

		createAdapter(context);
	}

	protected void setGroups(List<DisplayDataGroup> groups) {
		this.groups.clear();
		this.groups.addAll(groups);
	}

	private void createAdapter(final Context context) {
		this.adapter = new SimpleAdapter(context, rows, R.layout.dynamic_section_with_left_title,
				fromKeys, toIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (view == null) {
					view = inflater.inflate(R.layout.dynamic_section_with_left_title, parent, false);
				}

				View labelView = view.findViewById(R.id.dynamicSectionWithTitleLabel);
				// makeRow stores group.label as it is, so the key is present even for a null
				// label, and requireNonNull then throws a NullPointerException.
				if (labelView != null && rows.get(position) != null && rows.get(position).containsKey("DynamicSectionWithTitleLabel")) {
					labelView.setVisibility(Objects.requireNonNull(rows.get(position).get("DynamicSectionWithTitleLabel")).isEmpty() ? View.GONE : View.VISIBLE);
				}

				// The subclass binds its content after the label visibility is set, and the
				// background is applied last.
				bindItem(position, inflater, view);
				applyBackground(view);
				return view;
			}
		};
	}

	private void initFromKeys() {
		fromKeys = new String[] { "DynamicSectionWithTitleLabel" };
	}

	private void initToIds() {
		toIds = new int[] { R.id.dynamicSectionWithTitleLabel };
	}

	private void applyBackground(View view) {
		view.setBackgroundResource(R.color.grey8);
	}

	/**
	 * position indexes groups and rows alike, and container is the inflated row view.
	 */
	protected abstract void bindItem(int position, LayoutInflater inflater, View container);

	protected void fillRows () {
		// Clearing first makes the call rebuild the rows rather than append, one per group, in
		// group order.
		rows.clear();
		if (groups != null) {
			for (DisplayDataGroup group : groups) {
				Map<String, String> map = makeRow(group.label);
				rows.add(map);
			}
		}
	}

	private HashMap<String, String> makeRow(String displayDataLabel) {
		HashMap<String, String> row = new HashMap<>();
		row.put("DynamicSectionWithTitleLabel", displayDataLabel);
		return row;
	}
}
