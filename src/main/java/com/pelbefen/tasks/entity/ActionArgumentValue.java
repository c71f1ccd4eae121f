/*
 * Represents one choice an action argument can offer: a label shown to the user, the value string
 * sent back, and a kind code (other, user, user group). Kind codes convert to and from text names
 * with parseValueKind and formatValueKind. Instances come from fields, from a Parcel in
 * writeToParcel's order, or as a copy of another instance. equals and hashCode use the same three
 * fields. belongsTo matches by label only.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

import unnamed.AppUtils;

/*
 * One of the values an action argument can take
 * */
public class ActionArgumentValue implements Parcelable {
    //-----------------------------------------------------------------------------------
    // Types region.
    //-----------------------------------------------------------------------------------

    public final static int VALUE_KIND_OTHER = 0;
    /**
     * These integers are the values valueKind holds. They pair with the names below.
     */
    public final static int VALUE_KIND_USER = 1;
    public final static int VALUE_KIND_USER_GROUP = 2;

    /**
     * parseValueKind matches these ignoring case and surrounding spaces. formatValueKind returns
     * them as written.
     */
    private final static String sVALUE_KIND_OTHER_PATTERN = "Other";
    private final static String sVALUE_KIND_USER_PATTERN = "User";
    private final static String sVALUE_KIND_USER_GROUP_PATTERN = "UserGroup";

    //-----------------------------------------------------------------------------------
    // Members region.
    //-----------------------------------------------------------------------------------

    public String label; // Text visible to the user
    public String value;
    public int valueKind; // Type of it (User, UserGroup, Other)

    //-----------------------------------------------------------------------------------
    // Constructors region.
    //-----------------------------------------------------------------------------------
    public ActionArgumentValue(String aLabel, String aValue, int aValueKind) {
        label = aLabel;
        value = aValue;
        valueKind = aValueKind;
    }
    public ActionArgumentValue(Parcel aSource) {
        // Java evaluates the arguments left to right, so the reads run in label, value, kind
        // order, matching writeToParcel.
        this(aSource.readString(),aSource.readString(),aSource.readInt());
    }
    public ActionArgumentValue(ActionArgumentValue aSource) {
        // The strings are immutable, so sharing them with the source is enough for an independent
        // copy.
        this(aSource.label,aSource.value,aSource.valueKind);
    }

    //-----------------------------------------------------------------------------------
    // Public methods region.
    //-----------------------------------------------------------------------------------
    public static int parseValueKind(String aValueKind) {
        // Example: " usergroup " is trimmed and lowercased and gives 2. An unknown name such as
        // "Group" stays at 0 (other). A null argument throws.
        int result = VALUE_KIND_OTHER;
        aValueKind = aValueKind.toLowerCase().trim();
        if (aValueKind.compareTo(sVALUE_KIND_OTHER_PATTERN.toLowerCase()) == 0) {
            result = VALUE_KIND_OTHER;
        } else if (aValueKind.compareTo(sVALUE_KIND_USER_PATTERN.toLowerCase()) == 0) {
            result = VALUE_KIND_USER;
        } else if (aValueKind.compareTo(sVALUE_KIND_USER_GROUP_PATTERN.toLowerCase()) == 0) {
            result = VALUE_KIND_USER_GROUP;
        }
        return  result;
    }
    public String formatValueKind() {
        // Any code other than 1 or 2 gives "Other", so unknown kinds do not survive a format and
        // parse round trip.
        String result = sVALUE_KIND_OTHER_PATTERN;
        switch (valueKind) {
            case VALUE_KIND_USER: {
                result = sVALUE_KIND_USER_PATTERN;
                break;
            }
            case VALUE_KIND_USER_GROUP: {
                result = sVALUE_KIND_USER_GROUP_PATTERN;
                break;
            }
            default: {
                result = sVALUE_KIND_OTHER_PATTERN;
            }
        }
        return  result;
    }

    public boolean belongsTo(List<ActionArgumentValue> values) {
        // Compares labels only, exact and case-sensitive through compareTo. A value with label
        // "Ann" belongs to a list holding another "Ann" even if the value and kind differ. An
        // empty label never belongs.
        boolean result = false;
        if (!this.label.isEmpty())
        {
            // values and each label in it must be non-null once this loop runs, or it throws.
            for (ActionArgumentValue actionArgumentValue : values)
            {
                if (actionArgumentValue.label.compareTo(label) == 0)
                {
                    result = true;
                    break;
                }
            }
        }
        return result;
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
        dest.writeString(label);
        dest.writeString(value);
        dest.writeInt(valueKind);
    }
    public static final Creator<ActionArgumentValue> CREATOR = new Creator<ActionArgumentValue>() {
        @Override
        public ActionArgumentValue createFromParcel(Parcel source) {
            return new ActionArgumentValue(source);
        }

        @Override
        public ActionArgumentValue[] newArray(int size) {
            return new ActionArgumentValue[size];
        }
    };

    //-----------------------------------------------------------------------------------
    // Overrided methods region.
    //-----------------------------------------------------------------------------------
    @Override
    public boolean equals(Object aComparedObject) {
        boolean result = false;
        if (aComparedObject instanceof ActionArgumentValue)
        {
            final ActionArgumentValue that = (ActionArgumentValue)aComparedObject;
            result =
                    AppUtils.stringsEqual(label, that.label) &&
                    AppUtils.stringsEqual(value, that.value) &&
                    valueKind == that.valueKind;
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields equals compares, so values that equals treats as the
        // same also land in the same hash bucket.
        return Objects.hash(label, value, valueKind);
    }
}
