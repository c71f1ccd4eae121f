/*
 * Wraps one action argument for passing between Android components as a Parcel: a list of server
 * ids naming the argument and the list of string values chosen for it. It has two constructors.
 * One takes the two lists from the caller. The other rebuilds the object from a Parcel by reading
 * the fields in the same order writeToParcel writes them. CREATOR lets Parcel code rebuild
 * instances and arrays of this type.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/*
 * Holds the identifier of an action argument and its values
 * */
public class ActionArgument implements Parcelable {
    //-----------------------------------------------------------------------------------
    // Members region.
    //-----------------------------------------------------------------------------------
    private final List<ServerId> actionArgumentId;
    public List<String> valueList;

    //-----------------------------------------------------------------------------------
    // Constructors region.
    //-----------------------------------------------------------------------------------
    public ActionArgument(List<ServerId> aActionArgumentId, List<String> aValueList) {
        // Both lists are stored as given, not copied, so later changes the caller makes to them
        // show through here.
        actionArgumentId = aActionArgumentId;
        valueList = aValueList;
    }

    /**
     * Reads the typed ServerId list first and the string list second, matching writeToParcel.
     * Swapping either step would misread the Parcel.
     */
    public ActionArgument(Parcel aSource) {
        actionArgumentId = new ArrayList<>();
        aSource.readTypedList(actionArgumentId, ServerId.CREATOR);
        valueList = new ArrayList<>();
        aSource.readStringList(valueList);
    }

    //-----------------------------------------------------------------------------------
    // Public methods region.
    //-----------------------------------------------------------------------------------
    public List<ServerId> getActionArgumentId() {
        return actionArgumentId;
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
        dest.writeTypedList(actionArgumentId);
        dest.writeStringList(valueList);
    }
    public static final Creator<ActionArgument> CREATOR = new Creator<ActionArgument>() {
        @Override
        public ActionArgument createFromParcel(Parcel source) {
            return new ActionArgument(source);
        }

        @Override
        public ActionArgument[] newArray(int size) {
            return new ActionArgument[size];
        }
    };
}
