/*
 * Shows a list of display data groups under a title in the shared task section layout.
 */
package unnamed;

import android.app.Activity;
import android.widget.ListView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.List;

public class DataGroupListSection extends BaseSection
{
    public DataGroupListSection(Activity activity, String title, List<DisplayDataGroup> groups,
            FragmentListener listener)
    {
        super(activity, title);
        setGroups(groups, listener);
    }
    
    /**
     * Each call builds a new LeftTitleSectionAdapter and attaches its inner adapter field, not the
     * wrapper itself, to the list view.
     */
    public void setGroups(List<DisplayDataGroup> groups, FragmentListener listener)
    {
        LeftTitleSectionAdapter adapter = new LeftTitleSectionAdapter(activity, groups, listener);
        ListView listView = view.findViewById(R.id.task_section_listview);
        listView.setAdapter(adapter.adapter);
    }
}
