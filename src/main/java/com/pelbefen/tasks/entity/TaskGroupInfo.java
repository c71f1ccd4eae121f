/*
 * A labelled group of task summaries with its own server id list, Parcelable so it can be passed
 * between components. The task list is final: setTaskInfoDataList clears and refills it, and
 * findTaskWithEqualId searches it by comparing ids without regard to order.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class TaskGroupInfo implements Parcelable {
    private List<ServerId> mGroupId;

    public String label;

    /**
     * Final, so the getter always returns the same list object and refills show up through any
     * reference taken earlier.
     */
    private final List<TaskInfo> mTaskInfoList;

    public TaskGroupInfo(List<ServerId> groupId, String label) {
        setGroupId(groupId);
        this.label = label;
        mTaskInfoList = new ArrayList<>();
    }

    /**
     * The read order (group ids, label, tasks) must match writeToParcel.
     */
    public TaskGroupInfo(Parcel in) {
        mGroupId = new ArrayList<>();
        in.readTypedList(mGroupId, ServerId.CREATOR);
        label = in.readString();
        mTaskInfoList = new ArrayList<>();
        in.readTypedList(mTaskInfoList, TaskInfo.CREATOR);
    }

    public List<ServerId> getGroupId() {
        return mGroupId;
    }

    /**
     * Copies the given ids into a new list, so the group does not share the caller's list.
     */
    private void setGroupId(List<ServerId> groupId) {
        mGroupId = new ArrayList<>();
        mGroupId.addAll(groupId);
    }

    public List<TaskInfo> getTaskInfoList() {
        return mTaskInfoList;
    }

    /**
     * Each entry is rebuilt with the TaskInfo copy constructor, so a Task passed in is stored as a
     * plain TaskInfo without its details, and processedAction and processedActionResponse come out
     * null.
     */
    public void setTaskInfoDataList(List<TaskInfo> tasks) {
        mTaskInfoList.clear();
        for (TaskInfo task : tasks) {
            TaskInfo taskInfo = new TaskInfo(task);
            mTaskInfoList.add(taskInfo);
        }
    }

    /**
     * Look if the list contains a task whose id equals the id of [taskInfo]
     * If there is return the Task otherwise return null
     * @param taskInfo the task whose id we want to look for
     * @return task find {@code TaskInfo}
     */
    public TaskInfo findTaskWithEqualId(TaskInfo taskInfo) {
        TaskInfo task = null;
        // Returns the first match in list order. hasEqualId matches id lists without regard to
        // order, so [A, B] finds a task whose id is [B, A].
        for (TaskInfo indexTask: mTaskInfoList) {
            if (taskInfo.hasEqualId(indexTask.getTaskId())) {
                task = indexTask;
                break;
            }
        }
        return task;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mGroupId);
        dest.writeString(label);
        // Tasks are written with their TaskInfo writeToParcel and read back with TaskInfo.CREATOR,
        // so what comes back are TaskInfo objects.
        dest.writeTypedList(mTaskInfoList);
    }

    public static final Creator<TaskGroupInfo> CREATOR = new Creator<TaskGroupInfo>() {
        @Override
        public TaskGroupInfo createFromParcel(Parcel in) {
            return new TaskGroupInfo(in);
        }

        @Override
        public TaskGroupInfo[] newArray(int size) {
            return new TaskGroupInfo[size];
        }
    };
}
