/*
 * Shows one DetailInfo, together with originalDetailInfo and the listener, as cards in a
 * RecyclerView under a section title.
 */
package unnamed;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DetailInfo;

public class DetailSection extends BaseSection
{
    private DetailSectionAdapter detailAdapter;
    
    public DetailSection(Activity activity, String title, DetailInfo detailInfo, DetailInfo originalDetailInfo, FragmentListener listener)
    {
        super(activity, title);
        setDetails(detailInfo, originalDetailInfo, listener);
    }
    
    /**
     * Each call makes a new adapter and gives the RecyclerView that adapter and a fresh vertical
     * LinearLayoutManager.
     */
    public void setDetails(DetailInfo detailInfo, DetailInfo originalDetailInfo, FragmentListener listener)
    {
        detailAdapter = new DetailSectionAdapter(activity, detailInfo, originalDetailInfo, listener);
        final RecyclerView recyclerView = view.findViewById(R.id.task_section_card_list);
        recyclerView.setAdapter(detailAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * This runs from the BaseSection constructor before this class's fields are set, so it may use
     * only activity, and task_section_card must hold task_section_title.
     */
    @Override
    protected void inflateView()
    {
        view = activity.getLayoutInflater().inflate(R.layout.task_section_card, null);
    }
}
