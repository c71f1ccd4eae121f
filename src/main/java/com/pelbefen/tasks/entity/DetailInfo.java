package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import unnamed.AppUtils;
import unnamed.DebugLog;

/**
 * This class holds information about items that is intended to be displayed in a Layout detail.
 *
 */
public class DetailInfo implements Parcelable {

    public String label;

    /**
     * Files associated with the detail.
     */
    public AttachedDocumentsInfo attachedDocumentsInfo;

    private List<SubDetailInfo> mSubDetailList;

    private ArrayList<ServerId> mDetailId;

    private List<DisplayDataGroup> mDetailDataList;

    /**
     * Boolean indicating whether the detail's fields can be modified by the user.
     */
    public boolean editable;

    private List<WorkflowLogEvent> mWorkflowLog;

    /**
     * @param label             detail's label
     * @param detailId          detail's identifiers
     * @param subDetailList     list containing items that are children of this detail
     * @param detailDataList    list containing the members that belongs to this detail
     * @param workflowEventList list containing the log events for the workflow
     * @param editable          boolean indicating whether the detail's fields can be modified
     *                          by the user
     */
    public DetailInfo(String label,
                      List<ServerId> detailId,
                      List<SubDetailInfo> subDetailList,
                      List<DisplayDataGroup> detailDataList,
                      List<WorkflowLogEvent> workflowEventList,
                      AttachedDocumentsInfo attachedDocumentsInfo,
                      boolean editable) {
        this.label = label;
        // Every setter copies into a fresh ArrayList, so the instance never shares list objects
        // with the caller, and a null argument leaves an empty list rather than null.
        setDetailId(detailId);

        setSubDetailList(subDetailList);
        setDetailDataList(detailDataList);
        setWorkflowLog(workflowEventList);

        this.attachedDocumentsInfo = attachedDocumentsInfo;
        // A null documents holder is swapped for an empty one, because writeToParcel calls
        // attachedDocumentsInfo.writeToParcel without a null check.
        if (this.attachedDocumentsInfo == null) {
            this.attachedDocumentsInfo = new AttachedDocumentsInfo("", null);
        }

        this.editable = editable;
    }

    /**
     * Creates a new object inflating it from a received Parcel. The creation order must match
     * the one used in {@link #writeToParcel(Parcel, int)}}.
     *
     * @param source parcel containing the class information.
     */
    public DetailInfo(Parcel source) {
        // Parcel layout: detail ids, label, sub-details, data groups, workflow log, documents
        // holder, editable flag. It must match writeToParcel item for item.
        mDetailId = new ArrayList<>();
        source.readTypedList(mDetailId, ServerId.CREATOR);

        label = source.readString();

        mSubDetailList = new ArrayList<>();
        source.readTypedList(mSubDetailList, SubDetailInfo.CREATOR);

        mDetailDataList = new ArrayList<>();
        source.readTypedList(mDetailDataList, DisplayDataGroup.CREATOR);

        mWorkflowLog = new ArrayList<>();
        source.readTypedList(mWorkflowLog, WorkflowLogEvent.CREATOR);

        // Reads the fields in the same order writeToParcel writes them, so this call comes after
        // the five list and label reads and before the editable value.
        attachedDocumentsInfo = new AttachedDocumentsInfo(source);
        // The flag was written with writeValue as a boxed Boolean, so it must be read back with
        // readValue and unboxed here; a null in that slot would throw on unboxing.
        editable = (Boolean) source.readValue(boolean.class.getClassLoader());
    }

    /**
     * Creates a new DetailInfo object copying all values from another.
     *
     * @param clonePattern pattern to create the cloned object from.
     */
    public DetailInfo(DetailInfo clonePattern) {
        label = clonePattern.label;

        mDetailId = new ArrayList<>();
        // Each element is copied with its own copy constructor, so changing the clone's entries
        // does not touch the source object.
        for (ServerId detailId : clonePattern.getDetailId()) {
            mDetailId.add(new ServerId(detailId));
        }

        mSubDetailList = new ArrayList<>();
        for (SubDetailInfo subDetail : clonePattern.getSubDetailList()) {
            mSubDetailList.add(new SubDetailInfo(subDetail));
        }

        mDetailDataList = new ArrayList<>();
        for (DisplayDataGroup dataMember : clonePattern.getDetailDataList()) {
            mDetailDataList.add(new DisplayDataGroup(dataMember));
        }

        mWorkflowLog = new ArrayList<>();
        for (WorkflowLogEvent logEvent : clonePattern.getWorkflowLog()) {
            mWorkflowLog.add(new WorkflowLogEvent(logEvent));
        }

        // If copying the documents holder throws, the failure is only logged and
        // attachedDocumentsInfo stays null, and a later writeToParcel call would then throw.
        try {
            attachedDocumentsInfo = new AttachedDocumentsInfo(clonePattern.attachedDocumentsInfo);
        } catch (Exception ex) {
            DebugLog.logDebug(this.getClass().getName(), "Error creating documents info");
        }

        editable = clonePattern.editable;
    }

    public static final Creator<DetailInfo> CREATOR = new Creator<DetailInfo>() {
        @Override
        public DetailInfo createFromParcel(final Parcel source) {
            return new DetailInfo(source);
        }

        @Override
        public DetailInfo[] newArray(final int count) {
            return new DetailInfo[count];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list and not a copy, so callers that change it change this detail.
     */
    public ArrayList<ServerId> getDetailId() {
        return mDetailId;
    }

    private void setDetailId(List<ServerId> detailId) {
        mDetailId = new ArrayList<>();
        if (detailId != null) {
            mDetailId.addAll(detailId);
        }
    }

    public List<SubDetailInfo> getSubDetailList() {
        return mSubDetailList;
    }

    public void setSubDetailList(List<SubDetailInfo> subDetailList) {
        mSubDetailList = new ArrayList<>();
        if (subDetailList != null) {
            mSubDetailList.addAll(subDetailList);
        }
    }

    public List<DisplayDataGroup> getDetailDataList() {
        return mDetailDataList;
    }

    public void setDetailDataList(List<DisplayDataGroup> list) {
        mDetailDataList = new ArrayList<>();
        if (list != null) {
            mDetailDataList.addAll(list);
        }
    }

    public List<WorkflowLogEvent> getWorkflowLog() {
        return mWorkflowLog;
    }

    public void setWorkflowLog(List<WorkflowLogEvent> workflowLog) {
        mWorkflowLog = new ArrayList<>();
        if (workflowLog != null) {
            mWorkflowLog.addAll(workflowLog);
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The order here defines the parcel layout and must match the Parcel constructor.
        parcel.writeTypedList(mDetailId);
        parcel.writeString(label);
        parcel.writeTypedList(mSubDetailList);
        parcel.writeTypedList(mDetailDataList);
        parcel.writeTypedList(mWorkflowLog);
        attachedDocumentsInfo.writeToParcel(parcel, flags);
        parcel.writeValue(editable);
    }

    @Override
    public boolean equals(Object o) {
        boolean detailsEqual = false;

        if (o instanceof DetailInfo) {
            DetailInfo detail = (DetailInfo) o;
            // Lists are compared with AppUtils.listsEqual and the label with
            // AppUtils.stringsEqual. The documents holder counts as equal when both sides are null
            // or when Objects.equals holds. hashCode is not overridden to match.
            detailsEqual = this.editable == detail.editable &&
                    AppUtils.listsEqual(mDetailId, detail.getDetailId()) &&
                    AppUtils.stringsEqual(this.label, detail.label) &&
                    AppUtils.listsEqual(mSubDetailList, detail.getSubDetailList()) &&
                    AppUtils.listsEqual(mDetailDataList, detail.getDetailDataList()) &&
                    AppUtils.listsEqual(mWorkflowLog, detail.getWorkflowLog()) &&
                    (((this.attachedDocumentsInfo == null) && (detail.attachedDocumentsInfo == null)) ||
                            Objects.equals(this.attachedDocumentsInfo, detail.attachedDocumentsInfo));
        }

        return detailsEqual;
    }

}
