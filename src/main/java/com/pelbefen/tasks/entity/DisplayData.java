/*
 * Describes one labelled value of a layout detail and normalizes it on construction. The declared
 * type string may be replaced by DateTime or Decimal when DateTextFormatter reports the value as a
 * parseable date or as decimal text, and the value is then adjusted to match: a "%" suffix for pie
 * charts, reformatted text for DateTime. getValueType turns the type string into one of the
 * VALUE_TYPE_ codes, and parseValueForPieChart reads the percentage back as a double whichever
 * decimal separator it uses. Every constructor except the copy constructor runs this
 * normalization, including the Parcel one, which reads fields in the order writeToParcel writes
 * them.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapEntity;
import com.pelbefen.parser.mapper.SoapField;

import unnamed.AppUtils;
import unnamed.DateTextFormatter;

/**
 * This class holds information about a specific data member that is intended to be displayed
 * in a Layout detail.
 *
 */
@SoapEntity("DisplayData")
public class DisplayData implements Parcelable {

    /**
     * Numeric codes that getValueType returns for the TYPE_ strings below; they are not in
     * declaration order (NOTMYTASKDETAIL is 9, TEXT and TEXT_BOOLEAN are 10 and 11), and UNKNOWN
     * (-1) covers any other string.
     */
    public static final int VALUE_TYPE_UNKNOWN = -1;
    public static final int VALUE_TYPE_STRING = 0;
    public static final int VALUE_TYPE_INTEGER = 1;
    public static final int VALUE_TYPE_DECIMAL = 2;
    public static final int VALUE_TYPE_BOOLEAN = 3;
    public static final int VALUE_TYPE_DATETIME = 4;
    public static final int VALUE_TYPE_PIECHART = 5;
    static final int VALUE_TYPE_ICON = 6;
    public static final int VALUE_TYPE_MESSAGE = 7;
    public static final int VALUE_TYPE_WARNING = 8;
    /**
     * Constant used to identify a label that is only Text without any identifier.
     */
    public static final int VALUE_TYPE_TEXT = 10;
    /**
     * Constant used to identify a label that is only a Text without any identifier but with a
     * Boolean value.
     */
    public static final int VALUE_TYPE_TEXT_BOOLEAN = 11;
    /**
     * Constant used to identify a data that indicates how a report or a report task was
     * opened.
     */
    public static final int VALUE_TYPE_NOTMYTASKDETAIL = 9;
    /**
     * Suffix that setValue appends to pie chart values and that parseValueForPieChart strips
     * before parsing.
     */
    private static final String sPERCENTAGE = "%";
    /**
     * MIN_VALUE_PIE_CHART is also what parseValueForPieChart returns when the text does not parse.
     */
    public static final double MAX_VALUE_PIE_CHART = 100.0d;
    public static final double MIN_VALUE_PIE_CHART = 0.0d;

    /**
     * Type names as they appear in valueType; getValueType matches them exactly and
     * case-sensitively.
     */
    public static final String TYPE_STRING = "String";
    public static final String TYPE_INTEGER = "Integer";
    public static final String TYPE_DECIMAL = "Decimal";
    public static final String TYPE_BOOLEAN = "Boolean";
    public static final String TYPE_DATETIME = "DateTime";
    public static final String TYPE_PIECHART = "PieChart";
    public static final String TYPE_ICON = "Icon";
    public static final String TYPE_MESSAGE = "Message";
    public static final String TYPE_WARNING = "Warning";
    public static final String TYPE_TEXT = "Text";
    public static final String TYPE_TEXT_BOOLEAN = "TextBoolean";
    public static final String TYPE_NOTMYTASKDETAIL = "NotMyTaskDetail";

    @SoapDeserialize
    @SoapField("ElementName")
    public String elementName;

    @SoapDeserialize
    @SoapField("Label")
    public String label;

    /**
     * May differ from the type passed to the constructor, because setValueType can replace it with
     * DateTime or Decimal.
     */
    @SoapDeserialize
    @SoapField("ValueType")
    public String valueType;

    /**
     * After construction a pie chart value ends with %, and a DateTime value holds the text
     * produced by DateTextFormatter.formatDate.
     */
    @SoapDeserialize
    @SoapField("Value")
    public String value;

    @SoapDeserialize
    @SoapField("ValueDescription")
    public String valueDescription;

    @SoapDeserialize
    @SoapField("Editable")
    public Boolean editable;

    @SoapDeserialize
    @SoapField("CanZoom")
    public Boolean canZoom;

    /**
     * Read by setValueType and setValue, so the constructor assigns it before calling them.
     */
    @SoapDeserialize
    @SoapField("DateFormat")
    public String dateFormat;

    @SoapDeserialize
    @SoapField("TriggerValidation")
    public Boolean triggerValidation;

    /**
     * Empty strings and false throughout, still passed through the main constructor's type and
     * value normalization.
     */
    public DisplayData() {
        this("", "", "", "", "", false, false, false, "");
    }

    public DisplayData(final String elementName,
                       final String label,
                       String valueType,
                       String value,
                       final String valueDescription,
                       final boolean canZoom,
                       final boolean editable,
                       final boolean triggerValidation,
                       final String dateFormat) {
        this.elementName = elementName;
        this.label = label;
        // dateFormat must be set first, because setValueType and setValue both pass it to
        // DateTextFormatter.
        this.dateFormat = dateFormat;
        // The type is settled before the value because setValue chooses its adjustment from
        // getValueType.
        setValueType(valueType, value);
        setValue(value);
        this.valueDescription = valueDescription;
        this.canZoom = canZoom;
        this.editable = editable;
        this.triggerValidation = triggerValidation;
    }

    /**
     * Creates a new object inflating it from a received Parcel. The creation order must match
     * the one used in {@link #writeToParcel(Parcel, int)}}.
     *
     * @param source parcel containing the class information.
     */
    public DisplayData(final Parcel source) {
        // Arguments are evaluated left to right, so the reads follow writeToParcel's order. Each
        // Boolean is unboxed into a boolean parameter, so a null written there would throw
        // NullPointerException. Going through the main constructor runs the normalization again on
        // the read values; a pie chart value already ending in % is not given a second one.
        this(source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString(),
                ((Boolean) source.readValue(Boolean.class.getClassLoader())),
                ((Boolean) source.readValue(Boolean.class.getClassLoader())),
                ((Boolean) source.readValue(Boolean.class.getClassLoader())),
                source.readString());
    }

    /**
     * Creates a new DisplayData object copying all values from another.
     *
     * @param clonePattern pattern to create the cloned object from.
     */
    public DisplayData(DisplayData clonePattern) {
        // Fields are copied directly without the setters, so the copy keeps the source's type and
        // value exactly instead of deriving them again.
        elementName = clonePattern.elementName;
        label = clonePattern.label;
        dateFormat = clonePattern.dateFormat;
        valueType = clonePattern.valueType;
        value = clonePattern.value;
        valueDescription = clonePattern.valueDescription;
        canZoom = clonePattern.canZoom;
        editable = clonePattern.editable;
        triggerValidation = clonePattern.triggerValidation;

    }

    public static final Creator<DisplayData> CREATOR = new Creator<DisplayData>() {
        @Override
        public DisplayData createFromParcel(final Parcel source) {
            return new DisplayData(source);
        }

        @Override
        public DisplayData[] newArray(final int count) {
            return new DisplayData[count];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * valueType must be non-null here, as compareTo is called on it. Example: "PieChart" gives 5,
     * while "piechart" matches nothing and gives VALUE_TYPE_UNKNOWN.
     */
    public int getValueType() {
        int type;

        if (valueType.compareTo(TYPE_STRING) == 0) {
            type = VALUE_TYPE_STRING;
        } else if (valueType.compareTo(TYPE_INTEGER) == 0) {
            type = VALUE_TYPE_INTEGER;
        } else if (valueType.compareTo(TYPE_DECIMAL) == 0) {
            type = VALUE_TYPE_DECIMAL;
        } else if (valueType.compareTo(TYPE_BOOLEAN) == 0) {
            type = VALUE_TYPE_BOOLEAN;
        } else if (valueType.compareTo(TYPE_DATETIME) == 0) {
            type = VALUE_TYPE_DATETIME;
        } else if (valueType.compareTo(TYPE_PIECHART) == 0) {
            type = VALUE_TYPE_PIECHART;
        } else if (valueType.compareTo(TYPE_ICON) == 0) {
            type = VALUE_TYPE_ICON;
        } else if (valueType.compareTo(TYPE_MESSAGE) == 0) {
            type = VALUE_TYPE_MESSAGE;
        } else if (valueType.compareTo(TYPE_WARNING) == 0) {
            type = VALUE_TYPE_WARNING;
        } else if (valueType.compareTo(TYPE_NOTMYTASKDETAIL) == 0) {
            type = VALUE_TYPE_NOTMYTASKDETAIL;
        } else if (valueType.compareTo(TYPE_TEXT) == 0) {
            type = VALUE_TYPE_TEXT;
        } else if (valueType.compareTo(TYPE_TEXT_BOOLEAN) == 0) {
            type = VALUE_TYPE_TEXT_BOOLEAN;
        } else {
            type = VALUE_TYPE_UNKNOWN;
        }

        return type;
    }

    /**
     * Accepts either '.' or ',' as decimal separator: whichever occurs last is taken as the
     * decimal separator and the other as grouping.
     */
    public double parseValueForPieChart() {
        double parsedValue = MIN_VALUE_PIE_CHART;
        String textToParse = value.replace(sPERCENTAGE, "");
        int lastDotIndex = textToParse.lastIndexOf(".");
        int lastCommaIndex = textToParse.lastIndexOf(",");

        // Examples: "1.234,5%" has its dot before its comma, so dots are dropped and the comma
        // becomes a dot, giving 1234.5; "1,234.5" has the dot last, so commas are dropped, giving
        // 1234.5; "12,5" has only a comma, which becomes a dot, giving 12.5. Text with dots only
        // is left as it is.
        if (lastCommaIndex >= 0) {
            if (lastDotIndex >= 0) {
                if (lastDotIndex < lastCommaIndex) {
                    textToParse = textToParse.replace(".", "").replace(",", ".");
                } else {
                    textToParse = textToParse.replace(",", "");
                }
            } else {
                textToParse = textToParse.replace(",", ".");
            }
        }

        // Unparseable text such as "abc", or "1,2,3" (which becomes "1.2.3"), leaves the result at
        // MIN_VALUE_PIE_CHART.
        try {
            parsedValue = Double.parseDouble(textToParse);
        } catch (NumberFormatException nfe) {
        }

        return parsedValue;
    }

    /**
     * Write order must match the read order in the Parcel constructor, with dateFormat last.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(elementName);
        parcel.writeString(label);
        parcel.writeString(valueType);
        parcel.writeString(value);
        parcel.writeString(valueDescription);
        parcel.writeValue(canZoom);
        parcel.writeValue(editable);
        parcel.writeValue(triggerValidation);
        parcel.writeString(dateFormat);
    }

    @Override
    public boolean equals(Object o) {
        boolean areEqual = false;

        if (o != null && o instanceof DisplayData) {
            DisplayData displayData = (DisplayData) o;
            areEqual = AppUtils.stringsEqual(this.elementName, displayData.elementName) &&
                    AppUtils.stringsEqual(this.label, displayData.label) &&
                    AppUtils.stringsEqual(this.valueType, displayData.valueType) &&
                    AppUtils.stringsEqual(this.value, displayData.value) &&
                    AppUtils.stringsEqual(this.valueDescription,
                            displayData.valueDescription) &&
                    (this.canZoom == displayData.canZoom) &&
                    (this.editable == displayData.editable) &&
                    (this.triggerValidation == displayData.triggerValidation) &&
                    AppUtils.stringsEqual(this.dateFormat, displayData.dateFormat);
        }

        return areEqual;
    }

    /**
     * Example: type PieChart with value "45" becomes "45%", while "45%" stays unchanged; the else
     * branch runs only for DateTime.
     */
    private void setValue(String value) {
        this.value = value;
        if (getValueType() == VALUE_TYPE_PIECHART && !this.value.contains(sPERCENTAGE)) {
            this.value += sPERCENTAGE;
        } else if (getValueType() == DisplayData.VALUE_TYPE_DATETIME) {
            this.value = DateTextFormatter.formatDate(value, dateFormat);
        }
    }

    /**
     * valueType must be non-null, as equals is called on it. A PieChart type is kept whatever the
     * value is; any other declared type, even String, becomes DateTime when DateTextFormatter
     * accepts the value as a date in dateFormat, otherwise Decimal when it reports decimal text,
     * so the date check takes priority.
     */
    private void setValueType(String valueType, String value) {
        this.valueType = valueType;

        if (valueType.equals(DisplayData.TYPE_PIECHART)) {
            return;
        }
        if (DateTextFormatter.isParseableDate(value, dateFormat)) {
            this.valueType = DisplayData.TYPE_DATETIME;
        } else if (DateTextFormatter.isDecimalText(value)) {
            this.valueType = DisplayData.TYPE_DECIMAL;
        }
    }
}
