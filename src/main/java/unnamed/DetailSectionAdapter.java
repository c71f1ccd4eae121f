/*
 * Lists one RecyclerView row for each data group of a DetailInfo, followed by one row for each
 * sub-detail. Each row is drawn as a section body and compared with the group at the same position
 * built from the original DetailInfo. Apart from row 0, rows that belong to a sub-detail or whose
 * group has children are drawn as clickable titled cards, and the rest as plain sections. Clicking
 * a detail-group card opens a SubTaskFragment for that group; clicking a sub-detail card opens one
 * for the whole SubDetailInfo. Both fragments are handed to the FragmentListener.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.SubDetailInfo;
import com.pelbefen.tasks.screen.SubTaskFragment;

import java.util.ArrayList;
import java.util.List;

public class DetailSectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final Context context;
	private final DetailInfo detailInfo;
	private final List<DisplayDataGroup> groups;
	private final List<DisplayDataGroup> originalGroups;
	private final FragmentListener navigator;
	
	/**
	 * View types that getItemViewType returns and that onCreateViewHolder and onBindViewHolder
	 * switch on.
	 */
	private static final int VT_NO_TITLE = 0;
	private static final int VT_CARD = 1;

	public DetailSectionAdapter(Context context, DetailInfo detailInfo, DetailInfo detailInfoOriginal, FragmentListener navigator) {
		this.navigator = navigator;
		this.detailInfo = detailInfo;
		this.context = context;
		groups = new ArrayList<>();
		originalGroups = new ArrayList<>();

		// createItemView shows groups and compares them with originalGroups, position by
		// position.
		fillGroups(groups, this.detailInfo);
		// A null original leaves originalGroups empty, so every originalGroups.get in
		// createItemView throws and takes the fallback path.
		fillGroups(originalGroups, detailInfoOriginal);
	}

	/**
	 * Takes every detail data group, then only the first data group of each sub-detail; a
	 * sub-detail with no data adds an empty group with its label, so each row has its group.
	 */
	private void fillGroups(List<DisplayDataGroup> groups, DetailInfo detailInfo) {
		groups.clear();
		if (detailInfo != null) {
			groups.addAll(detailInfo.getDetailDataList());
			for (SubDetailInfo info : detailInfo.getSubDetailList()) {
				if (!info.getSubDetailDataList().isEmpty())
					groups.add(info.getSubDetailDataList().get(0));
				else
					groups.add(new DisplayDataGroup(info.label));
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType comes from getItemViewType, so the holder class created here always matches the
		// cast made in onBindViewHolder for the same position.
		if (viewType == VT_CARD) {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.dynamic_section_card_without_title, parent, false);
			return new CardSectionHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.dynamic_section_without_title, parent, false);
			return new NoTitleSectionHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		LinearLayout layout;

		// Only card rows get a click listener and a card title; plain rows are not clickable.
		if (getItemViewType(position) == VT_CARD) {
			CardSectionHolder h = (CardSectionHolder) holder;
			layout = h.layout;
			bindClickListener(h.card, position);
			h.setTitle(RecentsStore.getLocalizedString(context, 190));
		}
		else {
			NoTitleSectionHolder h = (NoTitleSectionHolder) holder;
			layout = h.layout;
		}
		// The holder may be recycled, so its old section view is removed before the new one is
		// added.
		clearLayout(layout);

		View view = createItemView(position, layout);
		layout.addView(view);
	}

	@Override
	public int getItemCount() {
		// Counts every sub-detail, including empty ones, which fillGroups gives an empty group.
		return detailInfo.getDetailDataList().size() + detailInfo.getSubDetailList().size();
	}

	@Override
	public int getItemViewType(int position) {
		return isCardItem(position) ? VT_CARD : VT_NO_TITLE;
	}

	private View createItemView(int position, LinearLayout parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View result;
		DisplayDataGroup originalGroup = null;
		// Only row 0 is built as the first header.
		boolean isFirstHeader = position == 0;
		// Any exception, including a missing original group or a failure inside createSectionBody,
		// falls back to the body built from the shown group alone.
		try {
			originalGroup = originalGroups.get(position);
			result = DisplayDataViews.createSectionBody(
					layoutInflater,
					groups.get(position),
					originalGroup,
					isFirstHeader,
					parent,
					true);
		} catch (Exception e) {
			DebugLog.logError(getClass().getName(), "There is no original data");
			// This fallback still indexes groups, which has a group for every position of this
			// detail.
			result = DisplayDataViews.createSectionBodyFor(
					layoutInflater,
					groups.get(position),
					isFirstHeader,
					parent,
					true);
		}
		return result;
	}

	/**
	 * Row 0 is never a card. For any other row, position <= 0 is false, so the row is a card when
	 * it is a sub-detail row or when its group has children. For example, with two detail groups
	 * and one sub-detail, row 1 is a card only if groups[1] has children, and row 2 always is.
	 */
	private boolean isCardItem(int position) {
		return position != 0
				&& (position <= 0 || position >= detailInfo.getDetailDataList().size()
				|| !groups.get(position).getChildren().isEmpty());
	}

	private void openFragment(SubTaskFragment fragment) {
		// Without a navigator a click builds the fragment but nothing is shown.
		if (navigator != null)
			navigator.onFragmentAdded(fragment, "SubTaskFragment");
	}

	private void clearLayout(ViewGroup layout) {
		layout.removeAllViewsInLayout();
	}

	private void bindClickListener(View view, int position) {
		// Positions below the number of detail groups map to those groups. The remaining positions
		// map to sub-details, offset by that number, so with two detail groups position 3 opens
		// sub-detail 1.
		if (position < detailInfo.getDetailDataList().size()) {
			DisplayDataGroup group = detailInfo.getDetailDataList().get(position);
			view.setOnClickListener(groupClickListener(group));
		} else {
			SubDetailInfo subInfo = detailInfo.getSubDetailList().get(position - detailInfo.getDetailDataList().size());
			// The whole SubDetailInfo is passed on, not just the single group shown in the row.
			view.setOnClickListener(subDetailClickListener(subInfo));
		}
	}

	private View.OnClickListener groupClickListener(DisplayDataGroup group) {
		return view -> onGroupClicked(group, view);
	}

	private void onGroupClicked(DisplayDataGroup group, View view) {
		SubTaskFragment subTaskFragment = new SubTaskFragment();
		Bundle args = new Bundle();
		// ManagerType 0 goes with a DisplayDataGroup argument here, while onSubDetailClicked sends
		// 2 with a SubDetailInfo.
		args.putInt("ManagerType", 0);
		args.putBoolean("IsDetailInformationSection", true);
		if (group != null)
			args.putParcelable("DisplayDataGroup", group);
		subTaskFragment.setArguments(args);
		openFragment(subTaskFragment);
	}

	private View.OnClickListener subDetailClickListener(SubDetailInfo subInfo) {
		return v -> onSubDetailClicked(subInfo, v);
	}

	private void onSubDetailClicked(SubDetailInfo subInfo, View view) {
		SubTaskFragment subTaskFragment = new SubTaskFragment();
		Bundle args = new Bundle();
		args.putInt("ManagerType", 2);
		args.putBoolean("IsDetailInformationSection", true);
		if (subInfo != null)
			args.putParcelable("SubDetailInfo", subInfo);
		subTaskFragment.setArguments(args);
		openFragment(subTaskFragment);
	}
}
