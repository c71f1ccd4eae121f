/*
 * Describes one action a user can take on a task: a label, the server ids naming it, a type code
 * (neutral, negative or positive) and its list of argument descriptions. The field constructor
 * copies the incoming lists into new ones. The copy constructor deep-copies the ids and arguments,
 * so the copy's answers can be edited independently. The Parcel constructor reads label, ids, type
 * and arguments in the order writeToParcel writes them, and each argument is nested in its own
 * parcelled form. Type codes convert to and from text names, with unknown input mapping to
 * neutral.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/*
 * An action a user can do in a Task, with its arguments
 * */
public class ActionInfo implements Parcelable {
    //-----------------------------------------------------------------------------------
    // Types region.
    //-----------------------------------------------------------------------------------
    public final static int ACTION_TYPE_NEUTRAL = 0;
    /**
     * Values actionType holds. parseActionType and formatActionType pair them with the names
     * below.
     */
    public final static int ACTION_TYPE_NEGATIVE = 1;
    public final static int ACTION_TYPE_POSITIVE = 2;

    private final static String sACTION_TYPE_NEUTRAL_PATTERN = "Neutral";
    private final static String sACTION_TYPE_NEGATIVE_PATTERN = "Negative";
    private final static String sACTION_TYPE_POSITIVE_PATTERN = "Positive";

    //-----------------------------------------------------------------------------------
    // Members region.
    //-----------------------------------------------------------------------------------
    public String label; // Human friendly name
    /**
     * Kept as an ArrayList because getActionId exposes that concrete type.
     */
    private ArrayList<ServerId> mActionId;
    public int actionType;
    private List<ActionArgumentInfo> mActionArgumentList; // Zero,one or n

    //-----------------------------------------------------------------------------------
    // Constructors region.
    //-----------------------------------------------------------------------------------

    public ActionInfo(String aLabel, List<ServerId> aActionId, int aActionType, List<ActionArgumentInfo> aActionArgumentList) {
        // Both setters copy with addAll, so aActionId and aActionArgumentList must be non-null.
        setActionId(aActionId);
        label = aLabel;
        actionType = aActionType;
        setActionArgumentList(aActionArgumentList);
    }

    /**
     * Reads the same sequence writeToParcel writes. The argument list uses ActionArgumentInfo's
     * own Parcel layout for each entry.
     */
    public ActionInfo(Parcel aSource) {
        label = aSource.readString();
        mActionId = new ArrayList<ServerId>();
        aSource.readTypedList(mActionId, ServerId.CREATOR);
        actionType = aSource.readInt();
        mActionArgumentList = new ArrayList<ActionArgumentInfo>();
        aSource.readTypedList(mActionArgumentList, ActionArgumentInfo.CREATOR);
    }

    /**
     * Each argument goes through ActionArgumentInfo's copy constructor, so entered values,
     * selections and choices are duplicated, not shared.
     */
    public ActionInfo(ActionInfo aSource) {
        mActionId = new ArrayList<ServerId>();
        for (ServerId actionId : aSource.getActionId()) {
            mActionId.add(new ServerId(actionId));
        }
        label = aSource.label;
        actionType = aSource.actionType;
        mActionArgumentList = new ArrayList<ActionArgumentInfo>();
        for (ActionArgumentInfo actionArgument : aSource.getActionArgumentList()) {
            mActionArgumentList.add(new ActionArgumentInfo(actionArgument));
        }
    }

    //-----------------------------------------------------------------------------------
    // Public methods region.
    //-----------------------------------------------------------------------------------

    public ArrayList<ServerId> getActionId() {
        return mActionId;
    }

    private void setActionId(List<ServerId> value) {
        mActionId = new ArrayList<ServerId>();
        mActionId.addAll(value);
    }

    public List<ActionArgumentInfo> getActionArgumentList() {
        return mActionArgumentList;
    }

    /**
     * The list is new, but the ActionArgumentInfo objects in it are the caller's, so edits to
     * their answers are shared.
     */
    public void setActionArgumentList(List<ActionArgumentInfo> aActionArgumentList) {
        mActionArgumentList = new ArrayList<ActionArgumentInfo>();
        mActionArgumentList.addAll(aActionArgumentList);
    }

    public static int parseActionType(String aActionType) {
        // Example: " POSITIVE" becomes "positive" and gives 2. An unrecognised name gives 0
        // (neutral). A null argument throws.
        int result = ACTION_TYPE_NEUTRAL;
        aActionType = aActionType.toLowerCase().trim();
        if (aActionType.compareTo(sACTION_TYPE_NEUTRAL_PATTERN.toLowerCase()) == 0) {
            result = ACTION_TYPE_NEUTRAL;
        } else if (aActionType.compareTo(sACTION_TYPE_NEGATIVE_PATTERN.toLowerCase()) == 0) {
            result = ACTION_TYPE_NEGATIVE;
        } else if (aActionType.compareTo(sACTION_TYPE_POSITIVE_PATTERN.toLowerCase()) == 0) {
            result = ACTION_TYPE_POSITIVE;
        }
        return  result;
    }

    public String formatActionType() {
        // Codes other than 1 and 2 report as "Neutral".
        String result = sACTION_TYPE_NEUTRAL_PATTERN;
        switch (actionType) {
            case ACTION_TYPE_NEGATIVE: {
                result = sACTION_TYPE_NEGATIVE_PATTERN;
                break;
            }
            case ACTION_TYPE_POSITIVE: {
                result = sACTION_TYPE_POSITIVE_PATTERN;
                break;
            }
            default: {
                result = sACTION_TYPE_NEUTRAL_PATTERN;
            }
        }
        return  result;
    }

    //-----------------------------------------------------------------------------------
    // Parcelable implementation region.
    //-----------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: label, ids, type, arguments.
        dest.writeString(label);
        dest.writeTypedList(mActionId);
        dest.writeInt(actionType);
        dest.writeTypedList(mActionArgumentList);
    }
    public static final Creator<ActionInfo> CREATOR = new Creator<ActionInfo>() {
        @Override
        public ActionInfo createFromParcel(Parcel source) {
            return new ActionInfo(source);
        }

        @Override
        public ActionInfo[] newArray(int size) {
            return new ActionInfo[size];
        }
    };

    //-----------------------------------------------------------------------------------
    // Overrided methods region.
    //-----------------------------------------------------------------------------------
    @Override
    public boolean equals(Object aComparedObject) {
        // Argument equality includes entered answers, so the same action with different answers is
        // not equal.
        boolean result = false;
        if (aComparedObject instanceof ActionInfo)
        {
            final ActionInfo that = (ActionInfo)aComparedObject;
            result =
                    AppUtils.stringsEqual(label, that.label) &&
                            AppUtils.listsEqual(mActionId, that.getActionId()) &&
                    actionType == that.actionType &&
                    AppUtils.listsEqual(mActionArgumentList, that.getActionArgumentList());
        }
        return result;
    }
}
