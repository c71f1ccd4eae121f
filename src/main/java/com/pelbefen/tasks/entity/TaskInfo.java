/*
 * The summary of one task: a label, a list of ServerId parts that together form its id, groups of
 * display data, and the last processed action and its response. It is Parcelable and is the base
 * class of Task, whose parcel form begins with these fields in the order writeToParcel uses.
 * hasEqualId matches ids as multisets, so the order of the parts does not matter.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

public class TaskInfo implements Parcelable {
    private ArrayList<ServerId> mTaskId;
    public String label;
    /**
     * Final, so setTaskInfoDataList refills this one list in place.
     */
    private final List<DisplayDataGroup> mTaskInfoDataList;
    public ProcessedAction processedAction;
    public ProcessedActionResponse processedActionResponse;

    public TaskInfo(String label, List<ServerId> taskId) {
        this.label = label;
        setTaskId(taskId);
        mTaskInfoDataList = new ArrayList<>();
        processedAction = null;
        processedActionResponse = null;
    }

    public TaskInfo(TaskInfo taskInfo) {
        // Only label, ids and info groups are copied; the delegated constructor leaves
        // processedAction and processedActionResponse null.
        this(taskInfo.label, taskInfo.mTaskId);
        setTaskInfoDataList(taskInfo.getTaskInfoDataList());
    }

    public TaskInfo(Parcel in) {
        label = in.readString();
        mTaskId = new ArrayList<>();
        in.readTypedList(mTaskId, ServerId.CREATOR);
        mTaskInfoDataList = new ArrayList<>();
        in.readTypedList(mTaskInfoDataList, DisplayDataGroup.CREATOR);

        // readValue pairs with writeValue, which records a null marker, so a task with no
        // processed action or response comes back with null fields.
        processedAction = (ProcessedAction) in.readValue(ProcessedAction.class.getClassLoader());
        processedActionResponse = (ProcessedActionResponse) in.readValue(ProcessedActionResponse.class.getClassLoader());
    }

    public ArrayList<ServerId> getTaskId() {
        return mTaskId;
    }

    /**
     * Copies into a new ArrayList, so the caller's list is not shared.
     */
    private void setTaskId(List<ServerId> taskId) {
        mTaskId = new ArrayList<>();
        mTaskId.addAll(taskId);
    }

    public List<DisplayDataGroup> getTaskInfoDataList() {
        return mTaskInfoDataList;
    }

    /**
     * Each group is copied with its copy constructor, so this task does not share DisplayDataGroup
     * objects with the source.
     */
    public void setTaskInfoDataList(List<DisplayDataGroup> taskInfoDataList) {
        mTaskInfoDataList.clear();
        for (DisplayDataGroup group : taskInfoDataList) {
            DisplayDataGroup data = new DisplayDataGroup(group);
            mTaskInfoDataList.add(data);
        }
    }

    // Ids match when both are non-empty, of the same size and every given id is found in this task's id
    public boolean hasEqualId(List<ServerId> inId) {
        boolean hasEqualId = false;
        if (this.mTaskId.size() > 0 && inId.size() > 0 && mTaskId.size() == inId.size()) {
            // Each given id removes at most one equal entry from a copy of this task's ids, and
            // the ids match only if the copy ends up empty. For example, [A, B] against [B, A]
            // empties the copy and gives true, while [A, B] against [A, A] leaves B and gives
            // false. Removing from the list during the for-each is allowed only because the loop
            // breaks right after the removal.
            List<ServerId> copyListServerId = new ArrayList<>(mTaskId);
            for (int i = 0; i < inId.size(); i++) {
                for (ServerId item : copyListServerId) {
                    if (inId.get(i).equals(item)) {
                        copyListServerId.remove(item);
                        break;
                    }
                }
            }
            hasEqualId = (copyListServerId.size() == 0);
        }
        return hasEqualId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeTypedList(mTaskId);
        dest.writeTypedList(mTaskInfoDataList);
        // writeValue also accepts null, so a missing action or response is written as a null
        // marker.
        dest.writeValue(processedAction);
        dest.writeValue(processedActionResponse);
    }

    public static final Creator<TaskInfo> CREATOR = new Creator<TaskInfo>() {
        @Override
        public TaskInfo createFromParcel(Parcel in) {
            return new TaskInfo(in);
        }

        @Override
        public TaskInfo[] newArray(int size) {
            return new TaskInfo[size];
        }
    };


    @Override
    public boolean equals(final Object object) {
        if (object instanceof TaskInfo) {
            TaskInfo inObject = (TaskInfo) object;
            return
                    AppUtils.stringsEqual(label, inObject.label) &&
                            AppUtils.listsEqual(mTaskId, inObject.getTaskId()) &&
                            AppUtils.listsEqual(mTaskInfoDataList, inObject.getTaskInfoDataList());

        }
        return false;
    }
}
