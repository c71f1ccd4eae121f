/*
 * Adds the full detail of a task to its TaskInfo summary: header and related display groups,
 * detail sections, available actions, workflow log events and attached documents. Its setters
 * clear the list in place and then copy the given elements, so every list must already exist
 * before a setter runs. writeToParcel first writes the TaskInfo fields, then the five lists, then
 * a flag and the documents, and the Parcel constructor reads them back in that same order.
 * copyTask builds a deep copy, while equals can leave the actions out of the comparison.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;
import unnamed.DebugLog;

public class Task extends TaskInfo {

    /**
     * Created at the declaration because neither Task(TaskInfo) nor Task(Parcel) allocates this
     * list, and both setTaskHeaderDataList and readTypedList fill it in place.
     */
    private List<DisplayDataGroup> mTaskHeaderDataList = new ArrayList<>();

    private List<DisplayDataGroup> mRelatedInfo;

    private List<DetailInfo> mDetailList;

    private List<ActionInfo> mActions;

    private List<WorkflowLogEvent> mWorkflowLog;

    public AttachedDocumentsInfo attachedDocumentsInfo;

    public Task(TaskInfo taskInfo, List<DisplayDataGroup> headerInfoDisplayData,
                List<DisplayDataGroup> relatedInfoDisplayData, List<DetailInfo> detailList,
                List<ActionInfo> itemActionsList,
                List<WorkflowLogEvent> workflowLogEvents,
                AttachedDocumentsInfo attachedDocumentsInfo) {
        // Delegating first allocates the lists that the setters below clear and refill.
        this(taskInfo);
        setTaskHeaderDataList(headerInfoDisplayData);
        setRelatedInfo(relatedInfoDisplayData);
        setDetailList(detailList);
        setActions(itemActionsList);
        setWorkflowLogEvent(workflowLogEvents);
        // A null attachedDocumentsInfo stays null here, and writeToParcel marks it as absent.
        if (attachedDocumentsInfo != null) {
            this.attachedDocumentsInfo = new AttachedDocumentsInfo(attachedDocumentsInfo.primaryDocumentId,
                    attachedDocumentsInfo.getDocuments());
        }
    }

    public Task(TaskInfo taskInfo) {
        super(taskInfo);
        mRelatedInfo = new ArrayList<>();
        mDetailList = new ArrayList<>();
        mActions = new ArrayList<>();
        mWorkflowLog = new ArrayList<>();
        attachedDocumentsInfo = null;
    }

    /**
     * super(in) consumes the TaskInfo fields first, and the lists below must then be read in the
     * same order writeToParcel writes them.
     */
    public Task(Parcel in) {
        super(in);
        in.readTypedList(mTaskHeaderDataList, DisplayDataGroup.CREATOR);
        mRelatedInfo = new ArrayList<>();
        in.readTypedList(mRelatedInfo, DisplayDataGroup.CREATOR);
        mDetailList = new ArrayList<>();
        in.readTypedList(mDetailList, DetailInfo.CREATOR);
        mActions = new ArrayList<>();
        in.readTypedList(mActions, ActionInfo.CREATOR);
        mWorkflowLog = new ArrayList<>();
        in.readTypedList(mWorkflowLog, WorkflowLogEvent.CREATOR);
        // A non-zero flag byte means writeToParcel wrote an AttachedDocumentsInfo right after it.
        attachedDocumentsInfo = in.readByte() != 0 ? new AttachedDocumentsInfo(in) : null;
    }

    public List<DetailInfo> getDetailList() {
        return mDetailList;
    }

    /**
     * Like the other setters, this one keeps the same list object, clears it and adds the given
     * elements; null leaves it empty. Because the getters return the live list, a reference taken
     * earlier sees the new contents.
     */
    public void setDetailList(List<DetailInfo> detailList) {
        mDetailList.clear();
        if (detailList != null) {
            mDetailList.addAll(detailList);
        }
    }

    public List<DisplayDataGroup> getRelatedInfo() {
        return mRelatedInfo;
    }

    public void setRelatedInfo(List<DisplayDataGroup> displayDataList) {
        mRelatedInfo.clear();
        if (displayDataList != null) {
            mRelatedInfo.addAll(displayDataList);
        }
    }

    public List<ActionInfo> getActions() {
        return mActions;
    }

    public void setActions(List<ActionInfo> actions) {
        mActions.clear();
        if (actions != null) {
            mActions.addAll(actions);
        }
    }

    public List<DisplayDataGroup> getTaskHeaderDataList() {
        return mTaskHeaderDataList;
    }

    public void setTaskHeaderDataList(List<DisplayDataGroup> displayGroupInfoData) {
        mTaskHeaderDataList.clear();
        if (displayGroupInfoData != null) {
            mTaskHeaderDataList.addAll(displayGroupInfoData);
        }
    }

    public List<WorkflowLogEvent> getWorkflowLogEvent() {
        return mWorkflowLog;
    }

    public void setWorkflowLogEvent(List<WorkflowLogEvent> workflowLogEvents) {
        mWorkflowLog.clear();
        if (workflowLogEvents != null) {
            mWorkflowLog.addAll(workflowLogEvents);
        }
    }
    /**
     * Walks every item of every group in every detail section and changes the value type
     * "TextBoolean" to "Boolean" in place, which alters the DisplayData objects this task holds.
     */
    public void setBooleanValue() {
        for (DetailInfo listDetail : mDetailList) {
            for (DisplayDataGroup group : listDetail.getDetailDataList()) {
                for (DisplayData displayData : group.getItems()) {
                    if (displayData.valueType.equals("TextBoolean")) {
                        displayData.valueType = "Boolean";
                    }
                }
            }
        }
    }

    /**
     * Stops at the first action whose type is ACTION_TYPE_POSITIVE; with no actions the result is
     * false.
     */
    public boolean hasPositiveAction() {
        boolean hasPositiveAction = false;
        for (ActionInfo actionInfo : mActions) {
            if (actionInfo.actionType == ActionInfo.ACTION_TYPE_POSITIVE) {
                hasPositiveAction = true;
                break;
            }
        }
        return hasPositiveAction;
    }

    /**
     * Returns the first positive action in list order, or null when there is none, so callers need
     * a null check or hasPositiveAction.
     */
    public ActionInfo getFirstPositiveAction() {
        ActionInfo positiveActionInfo = null;
        for (ActionInfo actionInfo : mActions) {
            if (actionInfo.actionType == ActionInfo.ACTION_TYPE_POSITIVE) {
                positiveActionInfo = actionInfo;
                break;
            }
        }
        return positiveActionInfo;
    }

    /**
     * Mirrors getFirstPositiveAction for ACTION_TYPE_NEGATIVE, and returns null when there is no
     * such action.
     */
    public ActionInfo getFirstNegativeAction() {
        ActionInfo negativeActionInfo = null;
        for (ActionInfo actionInfo : mActions) {
            if (actionInfo.actionType == ActionInfo.ACTION_TYPE_NEGATIVE) {
                negativeActionInfo = actionInfo;
                break;
            }
        }
        return negativeActionInfo;
    }

    public boolean hasNegativeAction() {
        boolean hasNegativeAction = false;
        for (ActionInfo actionInfo : mActions) {
            if (actionInfo.actionType == ActionInfo.ACTION_TYPE_NEGATIVE) {
                hasNegativeAction = true;
                break;
            }
        }
        return hasNegativeAction;
    }

    public boolean hasActions() {
        return (mActions.size() > 0);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The parent fields must come first so that Task(Parcel) can hand the same parcel to
        // super(in) before reading the lists.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(mTaskHeaderDataList);
        dest.writeTypedList(mRelatedInfo);
        dest.writeTypedList(mDetailList);
        dest.writeTypedList(mActions);
        dest.writeTypedList(mWorkflowLog);
        // A flag tells whether attachedDocumentsInfo follows; it is null, for example, after the
        // single-argument constructor.
        dest.writeByte((byte) (attachedDocumentsInfo != null ? 1 : 0));
        if (attachedDocumentsInfo != null)
            attachedDocumentsInfo.writeToParcel(dest, flags);
    }


    @Override
    public boolean equals(final Object object) {
        // Plain equals includes the actions.
        return this.equals(object, true);
    }

    /**
     * Compares summary fields through TaskInfo.equals, then the detail lists and documents;
     * actions are compared only when includeAvailableActions is true.
     */
    public boolean equals(final Object object, boolean includeAvailableActions) {
        boolean isEquals = super.equals(object);

        // The detail fields are compared only when TaskInfo.equals has already matched label, ids
        // and info groups. Two null document infos count as equal.
        if (isEquals &&
                object != null &&
                object instanceof Task) {
            Task inObject = (Task) object;
            isEquals =
                    AppUtils.listsEqual(mTaskHeaderDataList, inObject.getTaskHeaderDataList()) &&
                            AppUtils.listsEqual(mRelatedInfo, inObject.getRelatedInfo()) &&
                            AppUtils.listsEqual(mDetailList, inObject.getDetailList()) &&
                            AppUtils.listsEqual(mWorkflowLog, inObject.getWorkflowLogEvent()) &&
                            (attachedDocumentsInfo == null ? inObject.attachedDocumentsInfo == null :
                                    attachedDocumentsInfo.equals(inObject.attachedDocumentsInfo));
            // Actions are checked last and only if everything else matched; with false, two tasks
            // that differ only in their actions are equal.
            if (includeAvailableActions && isEquals) {
                isEquals = AppUtils.listsEqual(mActions, inObject.getActions());
            }
        }
        return isEquals;
    }
    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Task(in);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    /**
     * new Task(sourceTask) goes through the TaskInfo copy constructor, which copies label, ids and
     * info groups but leaves processedAction and processedActionResponse null in the copy. Each
     * list is then rebuilt from per-element copy constructors, so the copy shares no list or
     * element objects with the source.
     */
    public static Task copyTask(Task sourceTask){
        Task newTask = new Task(sourceTask);
        newTask.mTaskHeaderDataList = new ArrayList<>();
        for (DisplayDataGroup data : sourceTask.getTaskHeaderDataList()){
            newTask.mTaskHeaderDataList.add(new DisplayDataGroup(data));
        }
        newTask.mRelatedInfo = new ArrayList<>();
        for (DisplayDataGroup data : sourceTask.getRelatedInfo()){
            newTask.mRelatedInfo.add(new DisplayDataGroup(data));
        }
        newTask.mDetailList = new ArrayList<>();
        for (DetailInfo data : sourceTask.getDetailList()){
            newTask.mDetailList.add(new DetailInfo(data));
        }
        newTask.mActions = new ArrayList<>();
        for (ActionInfo data : sourceTask.getActions()){
            newTask.mActions.add(new ActionInfo(data));
        }
        newTask.mWorkflowLog = new ArrayList<>();
        for (WorkflowLogEvent data : sourceTask.getWorkflowLogEvent()){
            newTask.mWorkflowLog.add(new WorkflowLogEvent(data));
        }
        // If building the document copy throws, for example when the source has none, the error is
        // logged and attachedDocumentsInfo keeps the null set by the Task(TaskInfo) constructor.
        try{
            newTask.attachedDocumentsInfo = new AttachedDocumentsInfo(sourceTask.attachedDocumentsInfo);
        } catch (Exception e){
            DebugLog.logDebug("Task", "Error creating documents info");
        }
        return newTask;
    }
}
