/*
 * Shows one sub-detail as a card list: setSubDetail attaches a SubDetailAdapter and a
 * LinearLayoutManager to the RecyclerView in the layout from inflateView, then hides the section
 * title.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.SubDetailInfo;

public class CardSectionView extends BaseSection
{
	private SubDetailAdapter cardAdapter;
	public CardSectionView(Activity anActivity, String aTitle, SubDetailInfo aSubDetailInfo, FragmentListener aFragmentCallback)
	{
		super(anActivity, aTitle);
		setSubDetail(aSubDetailInfo, aFragmentCallback);
	}
	
	/**
	 * Each call builds a fresh adapter for the given sub-detail; view must already hold the
	 * inflated card layout, since both lookups here read from it.
	 */
	public void setSubDetail(SubDetailInfo aSubDetailInfo, FragmentListener aFragmentCallback)
	{
		cardAdapter = new SubDetailAdapter(activity, aSubDetailInfo, aFragmentCallback);
		RecyclerView cardList = view.findViewById(R.id.task_section_card_list);
		cardList.setAdapter(cardAdapter);
		cardList.setLayoutManager(new LinearLayoutManager(activity));
		cardList.setPadding(10, 80, 10, 5);
		
		hideTitle();
	}
	
	@Override
	protected void inflateView()
	{
		view = activity.getLayoutInflater().inflate(R.layout.task_section_card, null);
	}
	
	private void hideTitle()
	{
		TextView titleView = view.findViewById(R.id.task_section_title);
		titleView.setVisibility(View.GONE);
	}
}
