/*
 * Turns TaskGroupInfo lists into the maps SimpleExpandableListAdapter needs. Each group gets one
 * map with its label and task count, and a list of maps with one per task label. The map lists are
 * created once and handed to TaskGroupExpandableAdapter, so setTaskGroups clears and refills those
 * same lists before notifying the adapter. The key arrays and view-id arrays pair up by index.
 */
package unnamed;

import android.content.Context;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.TaskGroupInfo;
import com.pelbefen.tasks.entity.TaskInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskGroupListModel {
    public TaskGroupExpandableAdapter adapter;
    private final List<Map<String, String>> groupData;
    private String[] groupFromKeys;
    private int[] groupToIds;
    private final List<ArrayList<Map<String, String>>> childData;
    private String[] childFromKeys;
    private int[] childToIds;
    private List<TaskGroupInfo> taskGroups;

    public TaskGroupListModel(Context context, List<TaskGroupInfo> taskGroups) {
        this.taskGroups = taskGroups;

        // Keys and ids are set before the adapter is created, because its constructor receives
        // these arrays.
        initGroupKeys();
        initGroupIds();
        groupData = new ArrayList<Map<String, String>>();
        buildGroupData();

        initChildKeys();
        initChildIds();
        childData = new ArrayList<ArrayList<Map<String, String>>>();
        buildChildData();

        adapter = new TaskGroupExpandableAdapter(context, taskGroups, groupData,
                R.layout.task_groups_parent, groupFromKeys, groupToIds,
                childData, R.layout.task_groups_child, childFromKeys, childToIds);
    }

    public void setTaskGroups(List<TaskGroupInfo> taskGroups) {
        this.taskGroups = taskGroups;
        adapter.setTaskGroups(taskGroups);
        // Refilled in place because the adapter holds these exact list objects. Group data comes
        // first because buildChildData loops over groupData's size.
        buildGroupData();
        buildChildData();
        adapter.notifyDataSetChanged();
    }

    public void setSelectedChild(int selectedGroupIndex, int selectedChildIndex) {
        // A null view makes tablets rebuild every row to show the new selection.
        adapter.setSelectedPosition(selectedGroupIndex, selectedChildIndex, null);
    }

    private void initGroupKeys() {
        // These keys must match the ones createGroupRow writes, in the same order as groupToIds.
        groupFromKeys = new String[]{"TaskGroupInfoDescription",
                "TaskGroupInfoNumber"};
    }

    private void initGroupIds() {
        groupToIds = new int[]{R.id.taskGroupsDescription,
                R.id.taskGroupsNumber};
    }

    private void buildGroupData() {
        groupData.clear();
        // A null list leaves groupData empty.
        if (taskGroups != null) {
            for (TaskGroupInfo taskGroup : taskGroups) {
                String taskGroupDescription = taskGroup.label;
                // The task count is stored as text, e.g. 3 tasks gives "3".
                String taskGroupNumber = String.valueOf(taskGroup.getTaskInfoList().size());
                Map<String, String> group = createGroupRow(taskGroupDescription, taskGroupNumber);

                groupData.add(group);
            }
        }
    }

    private HashMap<String, String> createGroupRow(String taskGroupDescription, String taskGroupNumber) {
        HashMap<String, String> group = new HashMap<>();
        group.put("TaskGroupInfoDescription", taskGroupDescription);
        group.put("TaskGroupInfoNumber", taskGroupNumber);
        return group;
    }

    private void initChildKeys() {
        childFromKeys = new String[]{"DynamicSectionWithTitleLabel"};
    }

    private void initChildIds() {
        childToIds = new int[]{R.id.dynamicSectionWithTitleLabel};
    }

    private void buildChildData() {
        childData.clear();
        // Loops over groupData's size, so a null taskGroups, which leaves groupData empty, never
        // reaches taskGroups.get. Index i links each group's child list to the group map at the
        // same index.
        for (int i = 0; i < groupData.size(); i++) {
            TaskGroupInfo taskGroup = taskGroups.get(i);
            ArrayList<Map<String, String>> childDataItem = new ArrayList<Map<String, String>>();
            for (TaskInfo taskInfo : taskGroup.getTaskInfoList()) {
                childDataItem.add(createChildRow(taskInfo.label));
            }
            childData.add(childDataItem);
        }
    }

    private HashMap<String, String> createChildRow(String title) {
        HashMap<String, String> child = new HashMap<>();
        child.put("DynamicSectionWithTitleLabel", title);

        return child;
    }
}
