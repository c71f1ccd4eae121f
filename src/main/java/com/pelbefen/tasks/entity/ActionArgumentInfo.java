/*
 * Describes one argument of an action: its identifying server ids, label, kind code, list of
 * offered choices, default and the user's answer. Multiple-choice arguments keep their answer in
 * selectedValueList as value strings. Every other kind keeps it in value. hasValue, getValue and
 * getValuesInAList pick between the two by argumentKind, and the last two fall back to
 * defaultValue. Kind codes convert to and from their text names with parseArgumentKind and
 * formatArgumentKind. Instances are built from fields, rebuilt from a Parcel in writeToParcel's
 * order, or deep-copied from another instance.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/*
 * Description of an action argument: its label, kind, possible values and the entered value
 * */
public class ActionArgumentInfo implements Parcelable {
    //-----------------------------------------------------------------------------------
    // Types region.
    //-----------------------------------------------------------------------------------
    public final static int ARGUMENT_KIND_TEXT = 0;
    /**
     * These integers are the values argumentKind holds. The matching names below are what
     * parseArgumentKind reads and formatArgumentKind writes.
     */
    public final static int ARGUMENT_KIND_INTEGER = 1;
    public final static int ARGUMENT_KIND_DECIMAL = 2;
    public final static int ARGUMENT_KIND_BOOLEAN = 3;
    public final static int ARGUMENT_KIND_DATETIME = 4;
    public final static int ARGUMENT_KIND_SINGLECHOICELIST = 5;
    public final static int ARGUMENT_KIND_MULTIPLECHOICELIST = 6;
    public final static int ARGUMENT_KIND_SEARCH = 7;

    /**
     * parseArgumentKind compares against these names in lower case after trimming.
     * formatArgumentKind returns them exactly as written.
     */
    private final static String sARGUMENT_KIND_TEXT_PATTERN = "Text";
    private final static String sARGUMENT_KIND_INTEGER_PATTERN = "Integer";
    private final static String sARGUMENT_KIND_DECIMAL_PATTERN = "Decimal";
    private final static String sARGUMENT_KIND_BOOLEAN_PATTERN = "Boolean";
    private final static String sARGUMENT_KIND_DATETIME_PATTERN = "DateTime";
    private final static String sARGUMENT_KIND_SINGLECHOICELIST_PATTERN = "SingleChoiceList";
    private final static String sARGUMENT_KIND_MULTIPLECHOICELIST_PATTERN = "MultipleChoiceList";
    private final static String sARGUMENT_KIND_SEARCH_PATTERN = "Search";

    //-----------------------------------------------------------------------------------
    // Members region.
    //-----------------------------------------------------------------------------------
    private List<ServerId> mActionArgumentId;
    public String label; // The question itself
    public int argumentKind; // How to present it, one of the ARGUMENT_KIND_* values
    /**
     * Offered choices. setValueList always replaces this with a new list, so the caller's list is
     * not shared, though its elements are.
     */
    private List<ActionArgumentValue> mValueList;
    public List<String> selectedValueList; // Used for multiple choice lists to hold the selected values
    public boolean mandatory;
    /**
     * Returned by getValue and getValuesInAList when no answer has been entered.
     */
    public String defaultValue;
    public String value; // Used for every other kind of argument
    /**
     * Stored, compared and parcelled here, but not checked against value anywhere in this class.
     */
    public int maxLength;

    //-----------------------------------------------------------------------------------
    // Constructors region.
    //-----------------------------------------------------------------------------------
    public ActionArgumentInfo(List<ServerId> aActionArgumentId, String aLabel,
                              int aArgumentKind, List<ActionArgumentValue> aValueList, boolean aMandatory, String aDefaultValue, int aMaxLength) {
        // Both setters copy into new lists with addAll, so aActionArgumentId and aValueList must
        // be non-null or construction throws.
        setActionArgumentId(aActionArgumentId);
        label = aLabel;
        argumentKind = aArgumentKind;
        setValueList(aValueList);
        // Passing null yields an empty selection list rather than null, which hasValue and
        // getValuesInAList rely on.
        setSelectedValueList(null);
        mandatory = aMandatory;
        defaultValue = aDefaultValue;
        // Starts empty, so hasValue is false for non-multiple-choice kinds until an answer is
        // entered.
        value = "";
        maxLength = aMaxLength;
    }
    /**
     * Field order must stay the same as in writeToParcel: ids, label, kind, choices, selections,
     * mandatory, default, value, maxLength.
     */
    public ActionArgumentInfo(Parcel aSource) {
        mActionArgumentId = new ArrayList<ServerId>();
        aSource.readTypedList(mActionArgumentId, ServerId.CREATOR);
        label = aSource.readString();
        argumentKind = aSource.readInt();
        mValueList = new ArrayList<ActionArgumentValue>();
        aSource.readTypedList(mValueList, ActionArgumentValue.CREATOR);
        selectedValueList = new ArrayList<String>();
        aSource.readStringList(selectedValueList);
        // mandatory is written with writeValue as a Boolean, so it is read back with readValue and
        // unboxed rather than with readInt.
        mandatory = (boolean)aSource.readValue(boolean.class.getClassLoader());
        defaultValue = aSource.readString();
        value = aSource.readString();
        maxLength = aSource.readInt();
    }
    /**
     * Deep copy: each ServerId and ActionArgumentValue is rebuilt through its copy constructor,
     * and the selections go into a fresh list. A null source selection list becomes empty. Editing
     * the copy's answers leaves the source untouched.
     */
    public ActionArgumentInfo(ActionArgumentInfo aSource) {
        mActionArgumentId = new ArrayList<ServerId>();
        for (ServerId actionArgumentId : aSource.getActionArgumentId()) {
            mActionArgumentId.add(new ServerId(actionArgumentId));
        }
        label = aSource.label;
        argumentKind = aSource.argumentKind;
        mValueList = new ArrayList<ActionArgumentValue>();
        for (ActionArgumentValue value : aSource.getValueList()) {
            mValueList.add(new ActionArgumentValue(value));
        }
        selectedValueList = new ArrayList<String>();
        if (aSource.selectedValueList != null) {
            selectedValueList.addAll(aSource.selectedValueList);
        }
        mandatory = aSource.mandatory;
        defaultValue = aSource.defaultValue;
        value = aSource.value;
        maxLength = aSource.maxLength;
    }

    //-----------------------------------------------------------------------------------
    // Public methods region.
    //-----------------------------------------------------------------------------------
    public List<ServerId> getActionArgumentId() {
        return mActionArgumentId;
    }
    private void setActionArgumentId(List<ServerId> value) {
        mActionArgumentId = new ArrayList<ServerId>();
        mActionArgumentId.addAll(value);
    }
    public List<ActionArgumentValue> getValueList() {
        return mValueList;
    }
    public void setValueList(List<ActionArgumentValue> aValueList) {
        mValueList = new ArrayList<ActionArgumentValue>();
        mValueList.addAll(aValueList);
    }
    /**
     * Keeps only each entry's value string, not its label or kind, so isValueSelected later
     * matches by value.
     */
    public void setSelectedValueList(List<ActionArgumentValue> aSelectedValueList) {
        selectedValueList = new ArrayList<String>();
        if (aSelectedValueList != null) {
            for (ActionArgumentValue actionArgumentValue : aSelectedValueList) {
                selectedValueList.add(actionArgumentValue.value);
            }
        }
    }
    /**
     * Matches by the value string alone. A null argument or an argument with a null value gives
     * false instead of searching.
     */
    public boolean isValueSelected(ActionArgumentValue aActionArgumentValue) {
        final boolean result = ((aActionArgumentValue != null) && (aActionArgumentValue.value != null)) ? selectedValueList.contains(aActionArgumentValue.value) : false;
        return result;
    }
    /**
     * Case and surrounding spaces are ignored. " SingleChoiceList " becomes "singlechoicelist" and
     * gives 5. An unknown name such as "Number" stays at the starting 0 (text). A null argument
     * throws.
     */
    public static int parseArgumentKind(String aArgumentKind) {
        int result = ARGUMENT_KIND_TEXT;
        aArgumentKind = aArgumentKind.toLowerCase().trim();
        if (aArgumentKind.compareTo(sARGUMENT_KIND_TEXT_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_TEXT;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_INTEGER_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_INTEGER;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_DECIMAL_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_DECIMAL;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_BOOLEAN_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_BOOLEAN;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_DATETIME_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_DATETIME;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_SINGLECHOICELIST_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_SINGLECHOICELIST;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_MULTIPLECHOICELIST_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_MULTIPLECHOICELIST;
        } else if (aArgumentKind.compareTo(sARGUMENT_KIND_SEARCH_PATTERN.toLowerCase()) == 0) {
            result = ARGUMENT_KIND_SEARCH;
        }
        return  result;
    }
    /**
     * Any code outside 1..7, for example 9, falls to the default branch and gives "Text". Parsing
     * that name back therefore gives 0, not 9.
     */
    public String formatArgumentKind() {
        String result = sARGUMENT_KIND_TEXT_PATTERN;
        switch (argumentKind) {
            case ARGUMENT_KIND_INTEGER: {
                result = sARGUMENT_KIND_INTEGER_PATTERN;
                break;
            }
            case ARGUMENT_KIND_DECIMAL: {
                result = sARGUMENT_KIND_DECIMAL_PATTERN;
                break;
            }
            case ARGUMENT_KIND_BOOLEAN: {
                result = sARGUMENT_KIND_BOOLEAN_PATTERN;
                break;
            }
            case ARGUMENT_KIND_DATETIME: {
                result = sARGUMENT_KIND_DATETIME_PATTERN;
                break;
            }
            case ARGUMENT_KIND_SINGLECHOICELIST: {
                result = sARGUMENT_KIND_SINGLECHOICELIST_PATTERN;
                break;
            }
            case ARGUMENT_KIND_MULTIPLECHOICELIST: {
                result = sARGUMENT_KIND_MULTIPLECHOICELIST_PATTERN;
                break;
            }
            case ARGUMENT_KIND_SEARCH: {
                result = sARGUMENT_KIND_SEARCH_PATTERN;
                break;
            }
            default: {
                result = sARGUMENT_KIND_TEXT_PATTERN;
            }
        }
        return  result;
    }

    /**
     * Looks only at the user's answer and ignores defaultValue. It can be false while getValue
     * still returns the default. It needs selectedValueList or value to be non-null for the kind
     * in use.
     */
    public boolean hasValue() {
        return (argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST) ? !selectedValueList.isEmpty() : !value.isEmpty();
    }

    /**
     * Examples: multiple choice with selections ["A","B"] gives "A, B". Multiple choice with no
     * selections gives defaultValue. A text kind with value "" and defaultValue "5" gives "5".
     */
    public String getValue() {
        String result;
        if (argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST) {
            // Tolerates a null selection list here, unlike hasValue and getValuesInAList.
            if (selectedValueList != null && !selectedValueList.isEmpty()) {
                result = getValuesSeparatedByComma();
            } else {
                result = defaultValue;
            }
        } else {
            result = value.isEmpty() ? defaultValue : value;
        }
        return result;
    }

    /**
     * Same choice rule as getValue, but returned as a list. With selections present it returns
     * selectedValueList itself, not a copy. Otherwise it returns a one-element list, which may
     * hold null if defaultValue is null.
     */
    public List<String> getValuesInAList() {
        return (argumentKind == ActionArgumentInfo.ARGUMENT_KIND_MULTIPLECHOICELIST) ? selectedValueList.size()>0 ? selectedValueList : toList(defaultValue) :
                toList(value.isEmpty() ? defaultValue : value);
    }

    /**
     * ["A","B","C"] gives "A, B, C". An empty list gives "".
     */
    private String getValuesSeparatedByComma() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedValueList.size(); i++) {
            sb.append(selectedValueList.get(i));
            if (i < selectedValueList.size() - 1) sb.append(", "); //add comma after every value except the last one
        }
        return sb.toString();
    }

    /**
     * Always a one-element list, even for an empty or null string.
     */
    private List<String> toList(String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    //-----------------------------------------------------------------------------------
    // Parcelable implementation region.
    //-----------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * This write order is the contract the Parcel constructor reads back. Adding a field means
     * adding it at the same position in both places.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mActionArgumentId);
        dest.writeString(label);
        dest.writeInt(argumentKind);
        dest.writeTypedList(mValueList);
        dest.writeStringList(selectedValueList);
        dest.writeValue(Boolean.valueOf(mandatory));
        dest.writeString(defaultValue);
        dest.writeString(value);
        dest.writeInt(maxLength);
    }
    public static final Creator<ActionArgumentInfo> CREATOR = new Creator<ActionArgumentInfo>() {
        @Override
        public ActionArgumentInfo createFromParcel(Parcel source) {
            return new ActionArgumentInfo(source);
        }

        @Override
        public ActionArgumentInfo[] newArray(int size) {
            return new ActionArgumentInfo[size];
        }
    };

    //-----------------------------------------------------------------------------------
    // Overrided methods region.
    //-----------------------------------------------------------------------------------
    @Override
    public boolean equals(Object aComparedObject) {
        // Every field takes part, including the entered value and selections. Two descriptions of
        // the same argument differ once their answers differ.
        boolean result = false;
        if (aComparedObject instanceof ActionArgumentInfo)
        {
            final ActionArgumentInfo that = (ActionArgumentInfo)aComparedObject;
            result =
                AppUtils.listsEqual(this.mActionArgumentId, that.getActionArgumentId()) &&
                AppUtils.stringsEqual(label, that.label) &&
                argumentKind == that.argumentKind &&
                AppUtils.listsEqual(mValueList, that.getValueList()) &&
                AppUtils.listsEqual(selectedValueList, that.selectedValueList) &&
                mandatory == that.mandatory &&
                AppUtils.stringsEqual(defaultValue, that.defaultValue) &&
                AppUtils.stringsEqual(value, that.value) &&
                maxLength == that.maxLength;
        }
        return result;
    }
}
