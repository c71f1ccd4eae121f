/*
 * A labelled sub-detail that has its own id list and groups of display data, and is Parcelable.
 * The constructors and setters copy the given lists into new ones, so later changes to the
 * caller's list do not show up here. The elements are the same objects, though, so changing a
 * DisplayDataGroup still affects both holders.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

public class SubDetailInfo implements Parcelable {
    private List<ServerId> mDetailId;
    public String label;
    private List<DisplayDataGroup> mSubDetailDataList;

    public SubDetailInfo(String label, List<ServerId> detailId, List<DisplayDataGroup> subDetailItems) {
        this.label = label;
        setDetailId(detailId);
        setSubDetailDataList(subDetailItems);
    }

    /**
     * The read order (ids, label, data groups) must match writeToParcel.
     */
    public SubDetailInfo(Parcel in) {
        mDetailId = new ArrayList<>();
        in.readTypedList(mDetailId, ServerId.CREATOR);
        label = in.readString();
        mSubDetailDataList = new ArrayList<>();
        in.readTypedList(mSubDetailDataList, DisplayDataGroup.CREATOR);
    }
    /**
     * Builds new lists but adds the same element objects, so this copy shares its ServerId and
     * DisplayDataGroup instances with the source.
     */
    public SubDetailInfo(SubDetailInfo subDetailInfoForCopy) {
        label = subDetailInfoForCopy.label;
        mDetailId = new ArrayList<>();
        mDetailId.addAll(subDetailInfoForCopy.getDetailId());
        mSubDetailDataList = new ArrayList<>();
        mSubDetailDataList.addAll(subDetailInfoForCopy.getSubDetailDataList());
    }
    public List<ServerId> getDetailId() {
        return mDetailId;
    }

    /**
     * Replaces the id list with a new list holding the given elements, so the caller keeps sole
     * use of the list it passed in.
     */
    private void setDetailId(List<ServerId> detailId) {
        mDetailId = new ArrayList<>();
        mDetailId.addAll(detailId);
    }

    public List<DisplayDataGroup> getSubDetailDataList() {
        return mSubDetailDataList;
    }

    public void setSubDetailDataList(List<DisplayDataGroup> subDetailDisplayData) {
        mSubDetailDataList = new ArrayList<>();
        mSubDetailDataList.addAll(subDetailDisplayData);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mDetailId);
        dest.writeString(label);
        dest.writeTypedList(mSubDetailDataList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SubDetailInfo> CREATOR = new Creator<SubDetailInfo>() {
        @Override
        public SubDetailInfo createFromParcel(Parcel in) {
            return new SubDetailInfo(in);
        }

        @Override
        public SubDetailInfo[] newArray(int size) {
            return new SubDetailInfo[size];
        }
    };
    @Override
    public boolean equals(final Object object) {


        if (object instanceof SubDetailInfo) {
            SubDetailInfo inObject = (SubDetailInfo) object;
            return
                    AppUtils.listsEqual(mDetailId, inObject.getDetailId()) &&
                            AppUtils.stringsEqual(label, inObject.label) &&
                            AppUtils.listsEqual(mSubDetailDataList, inObject.getSubDetailDataList());

        }
        return false;
    }
}
