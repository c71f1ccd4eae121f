package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds information about an action that has been processed by the server and is
 * intended to update some information about the Layout detail.
 *
 */
public class ProcessedAction implements Parcelable {
    /**
     * ID of the action which has been processed by the server.
     */
    public int processedActionId;
    /**
     * Label string describing the action.
     */
    public String actionLabel;
    /**
     * Numeric value identifying the action type.
     */
    public int actionType;
    /**
     * Identifier lists for the task and the action.
     */
    public List<ServerId> taskId;
    public List<ServerId> actionId;
    /**
     * List of instances of action arguments for this processed action.
     */
    public List<ActionArgument> actionArguments;

    /**
     * The lists are stored by reference. Null lists would make writeToParcel write them as null,
     * and they would be read back as empty lists.
     */
    public ProcessedAction(int processedActionId,
                           String actionLabel,
                           int actionType,
                           List<ServerId> taskId,
                           List<ServerId> actionId,
                           List<ActionArgument> actionArguments) {
        this.processedActionId = processedActionId;
        this.actionLabel = actionLabel;
        this.actionType = actionType;
        this.taskId = taskId;
        this.actionId = actionId;
        this.actionArguments = actionArguments;
    }

    /**
     * The read order must match writeToParcel: id, label, type, task ids, action ids, arguments.
     */
    public ProcessedAction(Parcel source) {
        processedActionId = source.readInt();
        actionLabel = source.readString();
        actionType = source.readInt();
        taskId = new ArrayList<>();
        source.readTypedList(taskId, ServerId.CREATOR);
        actionId = new ArrayList<>();
        source.readTypedList(actionId, ServerId.CREATOR);
        actionArguments = new ArrayList<>();
        source.readTypedList(actionArguments, ActionArgument.CREATOR);
    }

    public static final Parcelable.Creator<ProcessedAction> CREATOR =
            new Parcelable.Creator<ProcessedAction>() {

                @Override
                public ProcessedAction createFromParcel(Parcel source) {
                    return new ProcessedAction(source);
                }

                @Override
                public ProcessedAction[] newArray(int size) {
                    return new ProcessedAction[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(processedActionId);
        dest.writeString(actionLabel);
        dest.writeInt(actionType);
        dest.writeTypedList(taskId);
        dest.writeTypedList(actionId);
        dest.writeTypedList(actionArguments);
    }
}
