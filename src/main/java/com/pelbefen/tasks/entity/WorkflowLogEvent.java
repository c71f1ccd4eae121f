/*
 * Holds one workflow log entry and carries it between Android components as a Parcelable.
 * writeToParcel writes the fields in the order the Parcel constructor reads them back, and sends a
 * null timestamp as -1. equals compares all five fields, while hashCode uses only the first three,
 * so equal events still hash alike.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

import unnamed.AppUtils;

/**
 * One event of a task's or detail's workflow log: when, what, who, the user's comment and the
 * server's text for it.
 */
public class WorkflowLogEvent implements Parcelable {
    public Date timeStamp;
    public String eventType;
    public String userId;
    public String userComment;
    public String eventFriendlyText;

    public WorkflowLogEvent(Date timeStamp, String eventType, String userId, String userComment,
                            String eventFriendlyText) {
        this.timeStamp = timeStamp;
        this.eventType = eventType;
        this.userId = userId;
        this.userComment = userComment;
        this.eventFriendlyText = eventFriendlyText;
    }

    /**
     * The Date is cloned through its millisecond value, so changing the copy's timeStamp object
     * leaves the source untouched. The strings are shared, which does no harm because String is
     * immutable.
     */
    public WorkflowLogEvent(WorkflowLogEvent source) {
        this(source.timeStamp == null ? null : new Date(source.timeStamp.getTime()), source.eventType,
                source.userId, source.userComment, source.eventFriendlyText);
    }

    protected WorkflowLogEvent(Parcel in) {
        // -1 is the marker writeToParcel uses for a missing timestamp, so it comes back as null
        // rather than as a Date.
        long time = in.readLong();
        timeStamp = time == -1 ? null : new Date(time);
        eventType = in.readString();
        userId = in.readString();
        userComment = in.readString();
        eventFriendlyText = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(timeStamp == null ? -1 : timeStamp.getTime());
        dest.writeString(eventType);
        dest.writeString(userId);
        dest.writeString(userComment);
        dest.writeString(eventFriendlyText);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<WorkflowLogEvent> CREATOR = new Creator<WorkflowLogEvent>() {
        @Override
        public WorkflowLogEvent createFromParcel(Parcel in) {
            return new WorkflowLogEvent(in);
        }

        @Override
        public WorkflowLogEvent[] newArray(int size) {
            return new WorkflowLogEvent[size];
        }
    };

    @Override
    public boolean equals(final Object object) {
        if (object instanceof WorkflowLogEvent) {
            WorkflowLogEvent inObject = (WorkflowLogEvent) object;
            return Objects.equals(timeStamp, inObject.timeStamp)
                    && AppUtils.stringsEqual(eventType, inObject.eventType)
                    && AppUtils.stringsEqual(userId, inObject.userId)
                    && AppUtils.stringsEqual(userComment, inObject.userComment)
                    && AppUtils.stringsEqual(eventFriendlyText, inObject.eventFriendlyText);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from a subset of the fields that equals compares, so any two equal events get the
        // same hash.
        return Objects.hash(timeStamp, eventType, userId);
    }
}
