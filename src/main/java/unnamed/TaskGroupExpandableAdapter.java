/*
 * Adapts task groups for an expandable list. The base SimpleExpandableListAdapter fills group and
 * child text from the map lists built by TaskGroupListModel. This class adds expand arrows,
 * per-task section rows, stamps and selection backgrounds. Child rows are read from taskGroups,
 * which runs parallel to those map lists, so both must change together. selectedGroup and
 * selectedChild mark one child, but its styling shows only on tablets.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;

import androidx.core.content.ContextCompat;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.TaskGroupInfo;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.view.StampView;

import java.util.List;
import java.util.Map;

public class TaskGroupExpandableAdapter extends SimpleExpandableListAdapter {
    private final Context context;
    /**
     * Start at 0, so on tablets the first child of the first group shows as selected until
     * setSelectedPosition changes it.
     */
    public int selectedGroup;
    public int selectedChild;
    private List<TaskGroupInfo> taskGroups;

    TaskGroupExpandableAdapter(Context context,
                                      List<TaskGroupInfo> taskGroups,
                                      List<? extends Map<String, ?>> groupData,
                                      int groupLayout,
                                      String[] groupFrom,
                                      int[] groupTo,
                                      List<? extends List<? extends Map<String, ?>>> childData,
                                      int childLayout,
                                      String[] childFrom,
                                      int[] childTo) {
        super(context, groupData, groupLayout,
                groupFrom, groupTo, childData, childLayout, childFrom, childTo);
        this.context = context;
        this.taskGroups = taskGroups;
        this.selectedGroup = 0;
        this.selectedChild = 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The custom parent layout is inflated only when there is no view to reuse. The base class
        // then reuses this non-null view and binds the group text into it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.task_groups_parent, parent, false);
        }
        View groupView = super.getGroupView(groupPosition, isExpanded, convertView, parent);
        updateGroupArrow(groupView, isExpanded);
        if (groupPosition >= 0) {
            // Top padding of 10 is in pixels, as setPadding takes.
            groupView.setPadding(0, 10, 0, 0);
        }
        return groupView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Fetched before the null check because bindChildRows also needs it.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.task_groups_child, parent, false);
        }

        View childView = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

        bindChildRows(groupPosition, childPosition, inflater, childView);

        return childView;
    }

    /**
     * Replaces only the list used to build child rows. The base class's maps are the lists that
     * TaskGroupListModel refills in place.
     */
    void setTaskGroups(List<TaskGroupInfo> taskGroups) {
        this.taskGroups = taskGroups;
    }

    /**
     * Stores the selection on any device. On tablets a null view triggers
     * notifyDataSetInvalidated, so the old and new selections are restyled; with a non-null view
     * nothing is redrawn here.
     */
    protected void setSelectedPosition(int selectedGroup, int selectedChild, View view) {
        this.selectedGroup = selectedGroup;
        this.selectedChild = selectedChild;

        if (UiUtils.isTablet(context)) {
            if (null == view) {
                notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Builds one centred-title section per DisplayDataGroup of the task, with no detail rows and
     * no read-more. Each section gets a ripple background, or grey8 with no right padding when the
     * child is selected. The stamp is then bound, and only after that do the arrow and backgrounds
     * run, because both read the stamp's visibility.
     */
    private void bindChildRows(int groupPosition, int childPosition, LayoutInflater inflater, View childView) {
        LinearLayout childListLayout = childView
                .findViewById(R.id.dynamicSectionWithLeftTitleLayout);
        // Cleared because a reused child view may still hold another task's rows.
        childListLayout.removeAllViews();

        TaskGroupInfo taskGroup = taskGroups.get(groupPosition);
        TaskInfo task = taskGroup.getTaskInfoList().get(childPosition);
        for (DisplayDataGroup displayDataGroup : task.getTaskInfoDataList()) {
            View dataRow = DisplayDataViews.createTitledSectionFor(inflater, displayDataGroup, true, false, false);
            dataRow.setBackgroundResource(R.drawable.ripple_selector);
            if (isSelectedChild(groupPosition, childPosition)) {
                dataRow.setBackgroundResource(R.color.grey8);
                dataRow.setPadding(dataRow.getPaddingLeft(),
                        dataRow.getPaddingTop(),
                        0,
                        dataRow.getPaddingBottom());
            }
            childListLayout.addView(dataRow);
        }
        StampView stampView = bindStamp(childView, task);
        updateArrow(childView, stampView);
        showDivider(childView);
        applyBottomPadding(childListLayout);
        updateChildBackground(groupPosition, childPosition, childView, childListLayout);
    }

    private void updateChildBackground(int groupPosition, int childPosition, View childView, LinearLayout childListLayout) {
        View grandParent = (View) childListLayout.getParent();
        View defaultBackground = childView.findViewById(R.id.dynamicSectionWithTitleLabel);
        View customBackground = childView.findViewById(R.id.dynamicSectionWithCenteredTitleLayout);
        // Selected children and children with a visible stamp share the grey8 background; the rest
        // get the ripple. customBackground may be absent, but the label view and the list layout's
        // parent are expected to exist.
        if (isSelectedChild(groupPosition, childPosition) || isStampVisible(childView)) {
            grandParent.setBackgroundResource(R.color.grey8);
            defaultBackground.setBackgroundResource(R.color.grey8);
            if (customBackground != null) {
                customBackground.setBackgroundResource(R.color.grey8);
            }
        } else {
            grandParent.setBackgroundResource(R.drawable.ripple_selector);
            defaultBackground.setBackgroundResource(R.drawable.ripple_selector);
        }
    }

    private boolean isSelectedChild(int groupPosition, int childPosition) {
        // Always false on phones, so selection styling is tablet-only.
        return UiUtils.isTablet(context) && groupPosition == selectedGroup && childPosition == selectedChild;
    }

    private StampView bindStamp(View childView, TaskInfo task) {
        StampView stampView = childView.findViewById(R.id.taskGroupsStamp);
        stampView.setPadding(0, 0, 0,0);
        TaskStampBinder.bindStamp(context, task, stampView);
        return stampView;
    }

    private void updateArrow(View childView, StampView stampView) {
        View arrow = childView.findViewById(R.id.arrow);
        // The arrow and the stamp never show together; the arrow appears only when there is no
        // visible stamp.
        if (stampView.getVisibility() == View.VISIBLE) {
            arrow.setVisibility(View.GONE);
        } else {
            arrow.setVisibility(View.VISIBLE);
        }
    }

    private boolean isStampVisible(View childView) {
        return childView.findViewById(R.id.taskGroupsStamp).getVisibility() == View.VISIBLE;
    }

    private void showDivider(View childView) {
        childView.findViewById(R.id.divider_line).setVisibility(View.VISIBLE);
    }

    private void applyBottomPadding(View childListLayout) {
        // getDimension returns pixels as a float, which is truncated here.
        childListLayout.setPadding(0, 0, 0, (int) context.getResources().getDimension(R.dimen.padding_bottom));
    }

    private void updateGroupArrow(View view, Boolean isExpanded) {
        if (view != null) {
            ImageView image = view.findViewById(R.id.arrowImage);
            // The arrow points up when the group is expanded and down when it is collapsed.
            int icon = isExpanded ? R.drawable.ic_keyboard_arrow_up : R.drawable.ic_keyboard_arrow_down;
            image.setImageDrawable(ContextCompat.getDrawable(context, icon));
        }
    }
}
