/*
 * Holds the result of an action run on one or more tasks: the task ids, a success flag, a label,
 * an action type code, error messages and whether the task was removed from the task list. It
 * travels between Android components as a Parcelable. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them: id list, success, label, type, error count and
 * strings, then the removal flag.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ProcessedActionResponse implements Parcelable {
    public List<ServerId> taskId;
    public boolean success;
    public String actionPerformedLabel;
    public int actionType;
    public List<String> errorList;
    public boolean removedFromTaskList;

    public ProcessedActionResponse(List<ServerId> taskId, boolean success, String actionPerformedLabel, int actionType, List<String> errorList, boolean removedFromTaskList) {
        this.taskId = taskId;
        this.success = success;
        this.actionPerformedLabel = actionPerformedLabel;
        this.actionType = actionType;
        this.errorList = errorList;
        this.removedFromTaskList = removedFromTaskList;
    }

    public ProcessedActionResponse(Parcel in) {
        taskId = new ArrayList<>();
        in.readTypedList(taskId, ServerId.CREATOR);
        // success and removedFromTaskList go through writeValue and readValue, which tag each
        // value with its type, so they come back as Boolean and are unboxed here.
        success = (Boolean) in.readValue(Boolean.class.getClassLoader());
        actionPerformedLabel = in.readString();
        actionType = in.readInt();

        // The errors are stored as a count followed by that many strings, and this count tells the
        // loop how many strings to read.
        int errorListSize = in.readInt();
        errorList = new ArrayList<>();
        for (int i = 0; i < errorListSize; i++){
            errorList.add(in.readString());
        }
        removedFromTaskList = (Boolean) in.readValue(Boolean.class
                .getClassLoader());

    }

    /**
     * Joins the messages with a space after each one, so ["a", "b"] gives "a b " with a trailing
     * space; a null list gives an empty string.
     */
    public String getErrorList() {
        StringBuilder resultError = new StringBuilder();
        if (errorList != null) {
            for (String errorString : errorList) {
                resultError.append(errorString).append(" ");
            }
        }
        return resultError.toString();

    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(taskId);
        dest.writeValue(success);
        dest.writeString(actionPerformedLabel);
        dest.writeInt(actionType);
        dest.writeInt(errorList.size());
        for (String error : errorList){
            dest.writeString(error);
        }
        dest.writeValue(removedFromTaskList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProcessedActionResponse> CREATOR = new Creator<ProcessedActionResponse>() {
        @Override
        public ProcessedActionResponse createFromParcel(Parcel in) {
            return new ProcessedActionResponse(in);
        }

        @Override
        public ProcessedActionResponse[] newArray(int size) {
            return new ProcessedActionResponse[size];
        }
    };
}
