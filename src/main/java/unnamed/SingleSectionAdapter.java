/*
 * Wraps one DisplayDataGroup in a SimpleAdapter with a single empty row, and rebuilds that row as
 * a section body from group every time getView runs.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleSectionAdapter
{
	/**
	 * getView reads this field on each call, so assigning a new group shows it the next time the
	 * row is drawn.
	 */
	public DisplayDataGroup group;
	public SimpleAdapter adapter;

	private final List<Map<String, String>> rows;
	private String[] fromKeys;
	private int[] toIds;

	public SingleSectionAdapter(Context context, DisplayDataGroup group) {
		this.group = group;
		initFromKeys();
		initToIds();
		rows = new ArrayList<>();
		initRows();
		createAdapter(context);
	}

	private void populateLayout(LayoutInflater inflater, View view) {
		LinearLayout parent = view.findViewById(R.id.dynamicSectionWithoutTitleLayout);
		// Removing the old views stops a recycled row from stacking a second body.
		parent.removeAllViews();
		parent.addView(DisplayDataViews.createSectionBodyFor(inflater, this.group, true, parent, true));
	}

	private void createAdapter(Context context) {
		this.adapter = new SimpleAdapter(context, rows, R.layout.dynamic_section_without_title,
				fromKeys, toIds) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (view == null) {
					view = inflater.inflate(R.layout.dynamic_section_without_title, parent, false);
				}

				populateLayout(inflater, view);
				return view;
			}
		};
	}

	private void initFromKeys() {
		// With no keys or ids, SimpleAdapter binds nothing itself and populateLayout draws the
		// whole row.
		fromKeys = new String[] {};
	}

	private void initToIds() {
		toIds = new int[] {};
	}

	private void initRows () {
		rows.clear();
		// The single empty map exists only so the adapter reports one item.
		rows.add(new HashMap<>());
	}
}
