/*
 * Shows workflow log events in the section's ListView through a LogEventAdapter; inflateView
 * reuses the base layout and then resets that list's margins and divider height.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.WorkflowLogEvent;

import java.util.List;

public class LogSectionView extends BaseSection
{
	private LogEventAdapter logAdapter;
	public LogSectionView(Activity anActivity, String aTitle, List<WorkflowLogEvent> anEventList)
	{
		super(anActivity, aTitle);
		setEvents(anEventList);
	}
	
	@Override
	protected void inflateView()
	{
		// The list must exist before resetListLayout looks it up, so the base inflation runs
		// first.
		super.inflateView();
		resetListLayout();
	}
	
	public void setEvents(List<WorkflowLogEvent> anEventList)
	{
		logAdapter = new LogEventAdapter(activity, anEventList);
		ListView listView = view.findViewById(R.id.task_section_listview);
		listView.setAdapter(logAdapter.adapter);
	}
	
	private void resetListLayout()
	{
        View list = view.findViewById(R.id.task_section_listview);
        // The cast needs the list's layout params to carry margins; any other params type would
        // throw ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)list.getLayoutParams();
        layoutParams.setMargins(0,0,0,0);
        list.setLayoutParams(layoutParams);
        ListView listView = (ListView) list;
        listView.setDividerHeight((int) activity.getResources().getDimension(R.dimen.separator_height));
	}
}
