/*
 * Shows each DisplayDataGroup of a SubDetailInfo as one RecyclerView item. Position 0 and groups
 * without children use a plain body. Later groups with children use a card titled with a localized
 * string; tapping the card opens a SubTaskFragment for that group through the navigator. Each bind
 * rebuilds the body with DisplayDataViews, with read-more disabled.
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
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.SubDetailInfo;
import com.pelbefen.tasks.screen.SubTaskFragment;

public class SubDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final FragmentListener navigator;
    private final SubDetailInfo subDetailInfo;

    public SubDetailAdapter(Context context, SubDetailInfo subDetailInfo,
                            FragmentListener navigator) {
        this.navigator = navigator;
        this.subDetailInfo = subDetailInfo;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Type 1, the card, comes from getItemViewType; any other type gets the plain body layout.
        if (viewType != 1) {
            View dynamicView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dynamic_section_without_title, parent, false);
            holder = new NoTitleSectionHolder(dynamicView);
        } else {
            View dynamicView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.dynamic_section_card_without_title, parent, false);
            holder = new CardSectionHolder(dynamicView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LinearLayout sectionLayout;
        // The view type is asked for again so the holder cast matches the holder created for that
        // type.
        if (getItemViewType(position) != 1) {
            NoTitleSectionHolder viewHolder = (NoTitleSectionHolder) holder;
            sectionLayout = viewHolder.layout;
        } else {
            CardSectionHolder viewHolder = (CardSectionHolder) holder;
            sectionLayout = viewHolder.layout;
            bindClickListener(viewHolder.card, position);
            String label = RecentsStore.getLocalizedString(context, 190);
            viewHolder.setTitle(label);
        }
        // Drops the rows a recycled holder still shows without requesting a layout pass; the new
        // body is added right after.
        clearViews(sectionLayout);
        sectionLayout.addView(createSectionView(position, sectionLayout));
    }

    @Override
    public int getItemCount() {
        return subDetailInfo.getSubDetailDataList().size();
    }

    @Override
    public int getItemViewType(int position) {
        return hasChildren(position) ? 1 : 0;
    }

    private View createSectionView(int position, LinearLayout sectionLayout) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passed as hasDetailDataSection, so only position 0 adds child rows; cards at other
        // positions show only their items.
        boolean isTitleDisplayed = position == 0;
        return DisplayDataViews.createSectionBodyFor(inflater, subDetailInfo.getSubDetailDataList()
                .get(position), isTitleDisplayed, sectionLayout, false);
    }

    /**
     * Position 0 never counts as having children. Example: child counts 3, 2 and 0 give view types
     * 0, 1 and 0.
     */
    private boolean hasChildren(int position) {
        if (position != 0) {
            return subDetailInfo.getSubDetailDataList().get(position)
                    .getChildren().size() != 0;
        }
        return false;
    }

    private void clearViews(ViewGroup sectionLayout) {
        sectionLayout.removeAllViewsInLayout();
    }

    private void bindClickListener(View sectionLayout, int position) {
        sectionLayout.setOnClickListener(createClickListener(subDetailInfo.getSubDetailDataList()
                .get(position)));
    }

    private View.OnClickListener createClickListener(DisplayDataGroup displayDataGroup) {
        return v -> openSubTask(displayDataGroup, v);
    }

    /**
     * The group is added to the arguments only when it is non-null, and nothing opens without a
     * navigator.
     */
    private void openSubTask(DisplayDataGroup displayDataGroup, View v) {
        SubTaskFragment fragment = new SubTaskFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("ManagerType", 0);
        bundle.putBoolean("IsDetailInformationSection", true);

        if (displayDataGroup != null) {
            bundle.putParcelable("DisplayDataGroup", displayDataGroup);
        }

        fragment.setArguments(bundle);

        if (navigator != null) {
            navigator.onFragmentAdded(fragment, "SubTaskFragment");
        }
    }
}
