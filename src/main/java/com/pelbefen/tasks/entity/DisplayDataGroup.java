/*
 * Pairs a label with two lists of DisplayData, items and children, that can be copied, parcelled,
 * compared and searched by element name. The two lists are created once in each constructor and
 * never replaced; the setters clear them and fill them with copies of the given entries, so a
 * group does not hold the DisplayData objects it was given. Lookup by element name searches items
 * before children and returns the stored object itself.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/**
 * This class holds information about data members that is intended to be displayed in a Layout
 * detail.
 *
 */
public class DisplayDataGroup implements Parcelable {

    /**
     * Both lists are final; setItems and setChildren refill them rather than replacing them.
     */
    @SoapDeserialize
    @SoapField("Items")
    private final List<DisplayData> mItems;
    @SoapDeserialize
    @SoapField("Children")
    private final List<DisplayData> mChildren;
    @SoapDeserialize
    @SoapField("Label")
    public String label;

    public DisplayDataGroup() {
        this("");
    }

    public DisplayDataGroup(String label) {
        this.label = label;
        mItems = new ArrayList<>();
        mChildren = new ArrayList<>();
    }

    /**
     * Deep copy: the delegated constructor creates empty lists, and the setters fill them with new
     * DisplayData copies of the pattern's entries.
     */
    public DisplayDataGroup(DisplayDataGroup pattern) {
        this(pattern.label);
        setItems(pattern.getItems());
        setChildren(pattern.getChildren());
    }

    /**
     * Reads label, items, then children, the order writeToParcel writes them.
     */
    public DisplayDataGroup(final Parcel source) {
        label = source.readString();
        mItems = new ArrayList<>();
        source.readTypedList(mItems, DisplayData.CREATOR);
        mChildren = new ArrayList<>();
        source.readTypedList(mChildren, DisplayData.CREATOR);
    }

    public static final Creator<DisplayDataGroup> CREATOR = new Creator<DisplayDataGroup>() {
        @Override
        public DisplayDataGroup createFromParcel(final Parcel source) {
            return new DisplayDataGroup(source);
        }

        @Override
        public DisplayDataGroup[] newArray(final int count) {
            return new DisplayDataGroup[count];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the live list, so changes to it change the group.
     */
    public List<DisplayData> getItems() {
        return mItems;
    }

    /**
     * items must be non-null and must not be this group's own list, because that list is cleared
     * before the loop reads it.
     */
    public void setItems(List<DisplayData> items) {
        mItems.clear();
        for (DisplayData item : items) {
            DisplayData newItem = new DisplayData(item);
            mItems.add(newItem);
        }
    }

    public List<DisplayData> getChildren() {
        return mChildren;
    }

    public void setChildren(List<DisplayData> children) {
        mChildren.clear();
        for (DisplayData child : children) {
            DisplayData newChild = new DisplayData(child);
            mChildren.add(newChild);
        }
    }

    /**
     * A null name returns null without searching; otherwise an entry in items is returned before
     * any entry of the same name in children.
     */
    public DisplayData getDisplayData(final String elementName) {
        DisplayData displayData = null;

        if (elementName != null) {
            displayData = getDisplayData(elementName, mItems);

            if (displayData == null) {
                displayData = getDisplayData(elementName, mChildren);
            }
        }

        return displayData;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(label);
        parcel.writeTypedList(mItems);
        parcel.writeTypedList(mChildren);
    }

    /**
     * Returns the first entry whose elementName matches exactly, or null when none does; each
     * entry's elementName must be non-null, as it is passed to compareTo.
     */
    private DisplayData getDisplayData(final String elementName, final List<DisplayData> items) {
        DisplayData displayData = null;

        for (DisplayData item : items) {
            if (elementName.compareTo(item.elementName) == 0) {
                displayData = item;
                break;
            }
        }

        return displayData;
    }

    @Override
    public boolean equals(Object pattern) {
        boolean areEqual = false;

        if (pattern instanceof DisplayDataGroup) {
            DisplayDataGroup group = (DisplayDataGroup) pattern;
            areEqual = AppUtils.stringsEqual(this.label, group.label) &&
                    AppUtils.listsEqual(this.mItems, group.getItems()) &&
                    AppUtils.listsEqual(this.mChildren, group.getChildren());
        }
        return areEqual;
    }

}
