/*
 * Shows one display data group under a title in the task section list.
 */
package unnamed;

import android.app.Activity;
import android.widget.ListView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

public class DataGroupSection extends BaseSection
{
    private SingleSectionAdapter adapter;
    
    public DataGroupSection(Activity activity, String title, DisplayDataGroup dataGroup)
    {
        super(activity, title);
        setGroup(dataGroup);
    }
    
    /**
     * Each call replaces the stored adapter with a new SingleSectionAdapter and hands its inner
     * adapter to the list view.
     */
    public void setGroup(DisplayDataGroup dataGroup)
    {
        adapter = new SingleSectionAdapter(activity, dataGroup);
        ListView listView = view.findViewById(R.id.task_section_listview);
        listView.setAdapter(adapter.adapter);
    }
}
