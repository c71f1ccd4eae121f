/*
 * Lists detail cards for a set of server ids in a RecyclerView under a title. Each set comes with
 * its DetailInfo list and original DetailInfo list, and readOnly goes to the card adapter.
 */
package unnamed;

import android.app.Activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.ServerId;

import java.util.ArrayList;
import java.util.List;

public class ServerIdCardSection extends BaseSection
{
    /**
     * Replaced on each setCards call.
     */
    private DetailCardAdapter cardAdapter;
    
    public ServerIdCardSection(Activity activity, String title, ArrayList<ServerId> serverIds,
            List<DetailInfo> detailInfoList, List<DetailInfo> originalDetailInfoList,
            FragmentListener listener, boolean readOnly)
    {
        super(activity, title);
        setCards(serverIds, detailInfoList, originalDetailInfoList, listener, readOnly);
    }
    
    /**
     * Each call builds a new DetailCardAdapter from all five values and resets the RecyclerView's
     * adapter and layout manager.
     */
    public void setCards(ArrayList<ServerId> serverIds, List<DetailInfo> detailInfoList, List<DetailInfo> originalDetailInfoList,
            FragmentListener listener, boolean readOnly)
    {
        cardAdapter = new DetailCardAdapter(activity, serverIds,
                detailInfoList, originalDetailInfoList, listener, readOnly);
        final RecyclerView recyclerView = view.findViewById(R.id.task_section_card_list);
        recyclerView.setAdapter(cardAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
    }

    /**
     * This runs from the BaseSection constructor before cardAdapter is set, so it may use only
     * activity.
     */
    @Override
    protected void inflateView()
    {
        view = activity.getLayoutInflater().inflate(R.layout.task_section_card, null);
    }
}
