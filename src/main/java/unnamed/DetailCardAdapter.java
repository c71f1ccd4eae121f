/*
 * Shows each DetailInfo as a RecyclerView card that holds the detail's first data group, built
 * next to the entry at the same position in the original list so the two can be compared. The
 * constructor copies the details into the adapter's own list and turns boolean values into text
 * booleans on the way. Each bind clears the card, sets its title and adds a freshly built section
 * view. Unless the adapter is read-only, tapping a card opens a SubTaskFragment through the
 * FragmentListener, with arguments that carry the detail, its original, its position and the task
 * ids.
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
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.screen.SubTaskFragment;

import java.util.ArrayList;
import java.util.List;

public class DetailCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
	private final ArrayList<ServerId> taskIds;
	private final Context context;
	private final List<DetailInfo> details;
	private final boolean readOnly;
	/**
	 * Read by position alongside details, so entry i is taken as the original of details entry i;
	 * it may be null.
	 */
	private final List<DetailInfo> originalDetails;
	private final FragmentListener navigator;

	public DetailCardAdapter(Context context, ArrayList<ServerId> taskIds, List<DetailInfo> details,
							 List<DetailInfo> detailsOriginal, FragmentListener navigator, boolean readOnly) {
		this.context = context;
		this.readOnly = readOnly;
		this.navigator = navigator;
		this.taskIds = taskIds;
		this.details = new ArrayList<>();
		// A null list leaves the adapter with no rows instead of failing.
		if (details != null)
			addDetails(details);
		this.originalDetails = detailsOriginal;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.dynamic_section_card, parent, false);
		return new TitledSectionHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Every row can be cast this way because onCreateViewHolder always creates a
		// TitledSectionHolder.
		TitledSectionHolder h = (TitledSectionHolder) holder;
		LinearLayout container = h.layout;
		// Holders are recycled, so without this clear a reused card would keep the previous row's
		// section view and show both.
		clearLayout(container);

		setTitle(holder, details.get(position).label);

		View view = createItemView(position, container);
		container.addView(view);
		bindClickListener(h.card, position);

		CardSectionHolder cardHolder = (CardSectionHolder) holder;
		cardHolder.setTitle(RecentsStore.getLocalizedString(context, 190));
	}

	private void setTitle(RecyclerView.ViewHolder holder, String text) {
		// A missing or empty label hides the label view instead of showing blank text.
		if (text == null || text.isEmpty()) {
			((TitledSectionHolder) holder).labelContainer
					.findViewById(R.id.dynamicSectionWithTitleLabel).setVisibility(View.GONE);
		} else {
			((TitledSectionHolder) holder).titleView.setText(text);
		}
	}

	@Override
	public int getItemCount() {
		return details.size();
	}

	private void addDetails(List<DetailInfo> details) {
		// Clearing first makes the call replace the list rather than append to it.
		this.details.clear();
		for (DetailInfo detail : details)
			addDetail(detail);
	}

	private void addDetail(DetailInfo detail) {
		for (DisplayDataGroup group : detail.getDetailDataList()) {
			for (DisplayData data : group.getItems()) {
				// equalsIgnoreCase is called on valueType itself, so a DisplayData whose valueType
				// is null throws here.
				if (data.valueType.equalsIgnoreCase(DisplayData.TYPE_BOOLEAN)) {
					// Boolean fields are shown as text booleans.
					data.valueType = DisplayData.TYPE_TEXT_BOOLEAN;
				}
			}
		}
		this.details.add(detail);
	}

	private View createItemView(int position, LinearLayout parent) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		DetailInfo current = details.get(position);

		View view;
		// A detail with no data groups is shown as a title view built from its label. Otherwise
		// only group 0 is shown, however many groups the detail has.
		if (current.getDetailDataList().isEmpty()) {
			view = DisplayDataViews.createTitleView(layoutInflater, current.label, parent);
		} else {
			DisplayDataGroup group = current.getDetailDataList().get(0);
			DisplayDataGroup originalGroup = null;
			// When originalDetails is null, or the original entry or its group list is null, the
			// NullPointerException is caught and logged, and the section is built with a null
			// original group.
			try {
				originalGroup = originalDetails.get(position).getDetailDataList().get(0);
			} catch (NullPointerException e) {
				DebugLog.logError(getClass().getName(), "There is not original data");
			}
			view = DisplayDataViews.createTitledSection(
					layoutInflater, group, originalGroup,
					false,
					false, false);
		}
		return view;
	}

	private void clearLayout(ViewGroup layout) {
		layout.removeAllViewsInLayout();
	}

	private void bindClickListener(View view, int position) {
		DetailInfo subInfo = details.get(position);
		DetailInfo subInfoOriginal = originalDetails != null
				? originalDetails.get(position)
				: null;
		view.setOnClickListener(detailClickListener(subInfo, subInfoOriginal, position));
		// This must follow setOnClickListener, which makes the view clickable again. In read-only
		// mode it turns clicking back off, so taps do nothing.
		view.setClickable(!readOnly);
	}

	private View.OnClickListener detailClickListener(DetailInfo subInfo, DetailInfo subInfoOriginal, int position) {
		// The lambda captures this row's detail, original and position at bind time.
		return view -> onDetailClicked(subInfo, subInfoOriginal, position, view);
	}

	private void onDetailClicked(DetailInfo subInfo, DetailInfo subInfoOriginal, int position, View view) {
		SubTaskFragment subTaskFragment = new SubTaskFragment();
		subTaskFragment.setArguments(buildArguments(subInfo, subInfoOriginal, position));

		// Without a navigator the fragment is created but never shown.
		if (navigator != null)
			navigator.onFragmentAdded(subTaskFragment, "SubTaskFragment");
	}

	private Bundle buildArguments(DetailInfo subInfo, DetailInfo subInfoOriginal, int position) {
		Bundle bundle = new Bundle();
		// This path passes ManagerType 1. DetailSectionAdapter passes 0 for a group and 2 for a
		// sub-detail.
		bundle.putInt("ManagerType", 1);
		bundle.putInt("com.pelbefen.tasks.DETAIL_INDEX", position);
		bundle.putBoolean("IsDetailInformationSection", true);
		// Each optional argument is added only when present, so the fragment must allow any of
		// these keys to be absent.
		if (taskIds != null)
			bundle.putParcelableArrayList("com.pelbefen.tasks.TASK_ID", taskIds);
		if (subInfo != null)
			bundle.putParcelable("DetailInfo", subInfo);
		if (subInfoOriginal != null)
			bundle.putParcelable("DetailInfoOriginal", subInfoOriginal);
		return bundle;
	}
}
