/*
 * Shows display-data groups in a plain ListView, backed by a PlainSectionAdapter whose inner
 * adapter is set on the list.
 */
package unnamed;

import android.app.Activity;
import android.widget.ListView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.ArrayList;
import java.util.List;

public class ListSectionView extends BaseSection
{
	private PlainSectionAdapter groupAdapter;
	
	public ListSectionView(Activity anActivity, String aTitle, List<DisplayDataGroup> aList1, List<DisplayDataGroup> aList2)
	{
		super(anActivity, aTitle);
		// Both lists are merged in order, first then second; a null list is skipped, so two nulls
		// give an empty section.
		List<DisplayDataGroup> combinedList = new ArrayList<DisplayDataGroup>();
		if(aList1 != null) combinedList.addAll(aList1);
		if(aList2 != null) combinedList.addAll(aList2);
		setDisplayGroups(combinedList);
	}
	
	public void setDisplayGroups(List<DisplayDataGroup> aDisplayGroupsList)
	{
		groupAdapter = new PlainSectionAdapter(activity, aDisplayGroupsList);
		ListView listView = view.findViewById(R.id.task_section_listview);	
		listView.setDividerHeight(-18);
		listView.setAdapter(groupAdapter.adapter);
	}
}
