/*
 * Shows one section of a task's details, picking its content from the "ManagerType" argument: 0
 * for a display data group, 1 for a detail info with its original copy and task ids, and 2 for a
 * sub-detail info. onCreate reads the arguments, and each onResume builds a fresh section view and
 * places it in the content layout. The host activity, cast to three callback interfaces when the
 * context is ready, receives the title count, the cleared action list and navigation to the edit
 * screen. For type 1, an edit menu item opens TaskFieldsFragment on the first detail data entry,
 * and data group changes write back into that same entry.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.SubDetailInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActionListHolder;
import unnamed.BaseFragment;
import unnamed.CardSectionView;
import unnamed.DataGroupListener;
import unnamed.DataGroupSection;
import unnamed.DetailSection;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.RecentsStore;

public class SubTaskFragment extends BaseFragment implements DataGroupListener {
    /**
     * Public because the host activity reads it: data group changes are forwarded to this fragment
     * only when it is 1.
     */
    public int managerType;

    /**
     * Comma-separated list of names; the name of the first task id must be one of them.
     */
    private final String actionTypeNames = "IIN,SIN,PIN,CON";
    /**
     * The host activity is cast to each of these interfaces, so a host that lacks any one of them
     * fails with ClassCastException in bindListeners.
     */
    private FragmentCounter hostCallback;
    private FragmentListener navigator;
    private ActionListHolder actionListener;
    private LinearLayout contentLayout;
    private DisplayDataGroup displayGroup;
    private DataGroupSection groupView;
    private DetailInfo detailInfo;
    /**
     * Unedited copy that travels with detailInfo, into DetailSection and as DATA_ORIGINAL for the
     * edit screen.
     */
    private DetailInfo originalDetailInfo;
    private int detailIndex;
    /**
     * Only passed through to the edit screen, apart from the first entry's name, which
     * isEditableTask checks.
     */
    private ArrayList<ServerId> taskIds;
    private DetailSection detailView;
    private boolean isDetailSection;
    private SubDetailInfo subDetailInfo;
    private CardSectionView subDetailView;

    public SubTaskFragment() {
        super();
    }

    @Override
    protected void onContextReady(Context context) {
        bindListeners(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing argument falls back to 0, the group display. Any other value leaves all
            // content null, so nothing is shown.
            managerType = arguments.getInt("ManagerType", 0);
            switch (managerType) {
                case 0:
                    displayGroup = arguments.getParcelable("DisplayDataGroup");
                    break;
                case 1:
                    detailInfo = arguments.getParcelable("DetailInfo");
                    originalDetailInfo = arguments.getParcelable("DetailInfoOriginal");
                    detailIndex = arguments.getInt("com.pelbefen.tasks.DETAIL_INDEX");
                    taskIds = arguments.getParcelableArrayList("com.pelbefen.tasks.TASK_ID");
                    break;
                case 2:
                    subDetailInfo = arguments.getParcelable("SubDetailInfo");
                    break;
                default:
                    break;
            }
            // Read for every type. Together with managerType, it picks the title in
            // getSectionTitle.
            isDetailSection = arguments.getBoolean("IsDetailInformationSection", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sub_task, container, false);
        contentLayout = v.findViewById(R.id.content);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the count the host already holds for this fragment under the current section title.
        hostCallback.setCount(getSectionTitle(), hostCallback.getCount(this));
        // Section objects are rebuilt on every resume so changes to the held data appear.
        // removeAllViews then drops the view added on the previous resume so views don't stack up.
        rebuildContentView();
        contentLayout.removeAllViews();
        // The host turns null into an empty action list and refreshes its menu.
        actionListener.setActionInfos(null);
        switch (managerType) {
            case 0:
                if (groupView != null) {
                    contentLayout.addView(groupView.getView());
                }
                break;
            case 1:
                if (detailView != null) {
                    hideEmptySectionTitle();
                    contentLayout.addView(detailView.getView());
                }
                break;
            case 2:
                if (subDetailView != null) {
                    contentLayout.addView(subDetailView.getView());
                }
                break;
            default:
                break;
        }
    }

    private void hideEmptySectionTitle() {
        // Hide empty section title
        if (detailInfo.label == null || detailInfo.label.isEmpty()) {
            // The card list takes the title's top and bottom padding, with none at the sides, so
            // the vertical spacing stays the same once the title is GONE.
            View titleSection = detailView.getView().findViewById(R.id.task_section_title);
            detailView.getView().findViewById(R.id.task_section_card_list)
                    .setPadding(0, titleSection.getPaddingTop(), 0, titleSection.getPaddingBottom());
            titleSection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Clearing first stops items from another fragment or an earlier prepare from staying. The
        // edit item is inflated fresh every time.
        menu.clear();
        Context context = getContext();
        requireActivity().getMenuInflater().inflate(R.menu.edit_text, menu);
        MenuItem item = menu.findItem(R.id.item_edit);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setVisible(canEdit());
        item.setTitle(RecentsStore.getLocalizedString(context, 102));
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The base handling runs first. The edit item reports true whatever the base returned.
        boolean result = super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.item_edit) {
            openEditFragment();
            result = true;
        }
        return result;
    }

    /**
     * When the source data is null, the previous section object is kept, because the field is not
     * reset.
     */
    private void rebuildContentView() {
        switch (managerType) {
            case 0:
                if (displayGroup != null) {
                    groupView = new DataGroupSection(getActivity(), displayGroup.label, displayGroup);
                }
                break;
            case 1:
                if (detailInfo != null) {
                    detailView = new DetailSection(getActivity(), detailInfo.label, detailInfo, originalDetailInfo, navigator);
                }
                break;
            case 2:
                if (subDetailInfo != null) {
                    subDetailView = new CardSectionView(getActivity(), subDetailInfo.label, subDetailInfo, navigator);
                }
                break;
            default:
                break;
        }
    }

    public boolean canEdit() {
        // The null check on detailInfo must come before isEditableTask, which dereferences it.
        return managerType == 1 && detailInfo != null && isEditableTask();
    }

    public void openEditFragment() {

        TaskFieldsFragment editFragment = new TaskFieldsFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("com.pelbefen.tasks.DETAIL_INDEX", detailIndex);
        // Only the first entry of each detail data list is edited. Both lists are assumed to be
        // non-empty.
        arguments.putParcelable("com.pelbefen.tasks.DATA", detailInfo.getDetailDataList().get(0));
        // DATA and DATA_ORIGINAL are both the entry at index 0, the same entry onDataGroupChanged
        // later replaces.
        arguments.putParcelable("com.pelbefen.tasks.DATA_ORIGINAL", originalDetailInfo.getDetailDataList().get(0));
        arguments.putParcelableArrayList("com.pelbefen.tasks.TASK_ID", taskIds);
        arguments.putParcelableArrayList("com.pelbefen.tasks.TASK_DETAIL_ID", detailInfo.getDetailId());
        editFragment.setArguments(arguments);

        if (navigator != null) {
            // With no navigator, the fragment is built but never shown.
            navigator.onFragmentAdded(editFragment, "EditTaskFragment");
        }
    }

    private boolean isEditableTask() {
        // The names split into "IIN", "SIN", "PIN" and "CON". A first task id named "SIN" is
        // editable when detailInfo.editable is true, but "sin" or "SINX" is not, because contains
        // compares with exact equals.
        return detailInfo.editable && java.util.Arrays.asList(actionTypeNames.split(",")).contains(taskIds.get(0).name);
    }

    private void bindListeners(Context context) {
        hostCallback = (FragmentCounter) context;
        navigator = (FragmentListener) context;
        actionListener = (ActionListHolder) context;
    }

    @Override
    public void onDataGroupChanged(DisplayDataGroup group, int position, List<ServerId> taskId, List<ServerId> detailId) {
        // Replaces the entry that openEditFragment sent for editing; position, taskId and detailId
        // are not used. Only the section object is rebuilt, so the new view reaches the screen on
        // the next onResume.
        if (detailInfo != null && group != null) {
            detailInfo.getDetailDataList().set(0, group);
            rebuildContentView();
        }
    }

    private String getSectionTitle() {
        // Only a detail section of type 2 takes its title from the data (the sub-detail label).
        // Every other case uses a localized string.
        return isDetailSection ?
                (managerType == 2 ?
                        subDetailInfo.label :
                        RecentsStore.getLocalizedString(getActivity(), 170)) :
                RecentsStore.getLocalizedString(getActivity(), 168);
    }
}
