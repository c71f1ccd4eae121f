/*
 * Builds Android views for DisplayDataGroup sections. createTitledSection puts a section body
 * under a title label, and createSectionBody fills a body layout with one row per item and, when
 * detail data is requested, one per child. createDataRow picks each row's layout from the item's
 * value type, and bindDataRow fills it with formatted text, a checkbox, a pie chart or a read-more
 * button. The static parentGroup is set only while createSectionBody runs, so bindPieChart can
 * walk up from it to find a background colour; this relies on bodies being built one at a time.
 * The ...For variants pass the same group as both the shown group and the original group.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.Environment;
import com.pelbefen.tasks.view.PieChartView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/**
 * Holds only static builders, which the section and task-group adapters call.
 */
class DisplayDataViews {

    /**
     * Holds the container of the section body being built; the pie chart reads it to find a
     * background colour. It is cleared once the body is built.
     */
    @SuppressLint("StaticFieldLeak")
    private static ViewGroup parentGroup;

    /**
     * Inflates the centred- or left-titled section and builds the body into the container that
     * matches that title style. The inflate has a null root, so the section's root layout params
     * are applied only when the caller adds it to a parent.
     */
    static View createTitledSection(LayoutInflater inflater, DisplayDataGroup displayDataGroup, DisplayDataGroup originalGroup,
                                    boolean hasCenteredTitle, boolean hasDetailDataSection, boolean isClickable) {
        int titledLayoutId = hasCenteredTitle ? R.layout.dynamic_section_with_centered_title : R.layout.dynamic_section_with_left_title;
        // Each title layout has its own body container id, so this choice must stay paired with
        // titledLayoutId.
        int sectionId = hasCenteredTitle ? R.id.dynamicSectionWithCenteredTitleLayout
                : R.id.dynamicSectionWithLeftTitleLayout;
        final LinearLayout sectionLayout = (LinearLayout) inflater.inflate(titledLayoutId, null);
        TextView titleLabel = sectionLayout.findViewById(R.id.dynamicSectionWithTitleLabel);
        titleLabel.setText(displayDataGroup.label);
        // An empty label is hidden with GONE, so no blank header line takes up space.
        int labelVisibility = displayDataGroup.label.isEmpty() ? View.GONE : View.VISIBLE;
        titleLabel.setVisibility(labelVisibility);
        LinearLayout sectionBodyLayout = sectionLayout.findViewById(sectionId);
        // The body container is passed as the parent group, so pie charts in this body take their
        // background colour from this container or one of its ancestors.
        View sectionBody = createSectionBody(inflater, displayDataGroup, originalGroup, hasDetailDataSection, sectionBodyLayout, isClickable);
        sectionBodyLayout.addView(sectionBody);
        return sectionLayout;
    }

    static View createTitledSectionFor(LayoutInflater inflater, DisplayDataGroup displayDataGroup, boolean hasCenteredTitle,
                                       boolean hasDetailDataSection, boolean isClickable) {
        return createTitledSection(inflater, displayDataGroup, displayDataGroup, hasCenteredTitle, hasDetailDataSection, isClickable);
    }

    /**
     * When the group has no items and either detail data is off or there are no children, the body
     * shows only the group label as a centred title. Otherwise item rows come first and, with
     * detail data on, child rows follow. Example: 0 items and 3 children with hasDetailDataSection
     * false gives just the title; with true it gives up to 3 child rows, because rows of unknown
     * type are dropped.
     */
    static View createSectionBody(LayoutInflater inflater, DisplayDataGroup displayDataGroup, DisplayDataGroup originalGroup,
                                  boolean hasDetailDataSection, ViewGroup sectionGroup, boolean isClickable) {
        // Set for the rows built below, so their background colour is resolved from this section.
        parentGroup = sectionGroup;
        // attachToRoot is false, so the body takes its layout params from sectionGroup, and the
        // caller is responsible for adding it.
        LinearLayout bodyLayout = (LinearLayout) inflater.inflate(R.layout.dynamic_section_without_title, sectionGroup, false);
        if (displayDataGroup.getItems().size() == 0 && (!hasDetailDataSection || displayDataGroup.getChildren().size() == 0)) {
            View titleView = createTitleView(inflater, displayDataGroup.label, bodyLayout);
            bodyLayout.addView(titleView);
        } else {
            // The count returned here starts the children pass at the number of item rows already
            // added.
            int rowOffset = addDataRows(inflater, displayDataGroup.getItems(), originalGroup, 0, bodyLayout, isClickable);
            if (hasDetailDataSection) {
                addDataRows(inflater, displayDataGroup.getChildren(), originalGroup, rowOffset, bodyLayout, isClickable);
            }
        }
        // Cleared after all rows are bound, so a pie chart bound outside a section build falls
        // back to the default grey.
        parentGroup = null;
        return bodyLayout;
    }

    static View createSectionBodyFor(LayoutInflater inflater, DisplayDataGroup displayDataGroup, boolean hasDetailDataSection,
                                     ViewGroup viewGroup, boolean isClickable) {
        return createSectionBody(inflater, displayDataGroup, displayDataGroup, hasDetailDataSection, viewGroup, isClickable);
    }

    /**
     * Finds each item's counterpart in originalGroup by elementName, so applyValueColor can
     * compare values; with a null originalGroup the counterpart is null. Returns rowOffset plus
     * the rows actually added. Example: offset 2 and three items, one of unknown type, returns 4.
     */
    private static int addDataRows(LayoutInflater inflater, List<DisplayData> displayDataList,
                                   DisplayDataGroup originalGroup, int rowOffset, ViewGroup sectionGroup, boolean isClickable) {
        int rowIndex = rowOffset;
        for (DisplayData displayData : displayDataList) {
            DisplayData originDisplayData = originalGroup != null
                    ? originalGroup.getDisplayData(displayData.elementName) : null;
            View dataRow = createDataRow(inflater, displayData, originDisplayData, sectionGroup, isClickable);
            // A hidden type or null data gives no row, and nothing is added for it.
            if (dataRow != null) {
                sectionGroup.addView(dataRow);
                rowIndex++;
            }
        }
        return rowIndex;
    }

    /**
     * Reuses the centred-title section layout as a single title row. A null title is shown as
     * empty text.
     */
    static View createTitleView(LayoutInflater inflater, String title, ViewGroup sectionGroup) {
        View titleView = inflater.inflate(R.layout.dynamic_section_with_centered_title, sectionGroup, false);
        TextView titleLabel = titleView.findViewById(R.id.dynamicSectionWithTitleLabel);
        if (title == null) {
            titleLabel.setText("");
        } else {
            titleLabel.setText(title);
        }
        return titleView;
    }

    /**
     * Unknown types leave rowLayoutId at -1 and produce no row. Message, warning,
     * not-my-task-detail, pie chart and boolean get their own layouts. Every other type, including
     * string, text, decimal, date-time and text-boolean, falls back to the plain text row.
     */
    private static View createDataRow(LayoutInflater inflater, DisplayData displayData, DisplayData originDisplayData,
                                      ViewGroup sectionGroup, boolean isClickable) {
        View dataRow = null;
        if (displayData != null) {
            int rowLayoutId = -1;
            int valueType = displayData.getValueType();
            switch (valueType) {
                case DisplayData.VALUE_TYPE_UNKNOWN:
                    break;
                case DisplayData.VALUE_TYPE_MESSAGE:
                    rowLayoutId = R.layout.display_data_message;
                    break;
                case DisplayData.VALUE_TYPE_WARNING:
                    rowLayoutId = R.layout.display_data_warning;
                    break;
                case DisplayData.VALUE_TYPE_NOTMYTASKDETAIL:
                    rowLayoutId = R.layout.display_data_not_my_task_detail;
                    break;
                case DisplayData.VALUE_TYPE_PIECHART:
                    rowLayoutId = R.layout.display_data_pie_chart;
                    break;
                case DisplayData.VALUE_TYPE_BOOLEAN:
                    rowLayoutId = R.layout.display_data_boolean;
                    break;
                default:
                    rowLayoutId = R.layout.display_data_text;
                    break;
            }
            if (rowLayoutId != -1) {
                dataRow = inflater.inflate(rowLayoutId, sectionGroup, false);
            }
        }
        // Called even when no row was inflated; it then returns null, and addDataRows skips null.
        return bindDataRow(dataRow, displayData, originDisplayData, isClickable);
    }

    /**
     * Order matters. formatPieChartValue rewrites displayData.value before bindPieChart and
     * bindValueText call parseValueForPieChart again. The local value was read earlier, so it
     * keeps the unclamped text for the checkbox, colour and description steps.
     */
    private static View bindDataRow(View dataRow, DisplayData displayData,
                                    DisplayData originDisplayData, boolean isClickable) {
        if (dataRow == null || displayData == null) {
            dataRow = null;
        } else {
            TextView label = dataRow.findViewById(R.id.displayDataLabel);
            setTextOrEmpty(label, displayData.label);
            int valueType = displayData.getValueType();
            TextView valueText = dataRow.findViewById(R.id.displayDataValue);
            String value = displayData.value;

            if (valueType == DisplayData.VALUE_TYPE_PIECHART) {
                formatPieChartValue(displayData);
                bindPieChart(dataRow, displayData);
            }

            if (valueType == DisplayData.VALUE_TYPE_BOOLEAN) {
                // Boolean layouts must hold a CheckBox under displayDataValue, or this cast fails.
                bindCheckBox((CheckBox) valueText, value);
            } else {
                bindValueText(valueText, displayData, valueType, dataRow.getContext());
            }

            // Pie charts skip the changed-value style.
            if (valueType != DisplayData.VALUE_TYPE_PIECHART)
                applyValueColor(valueText, value, originDisplayData != null ? originDisplayData.value : null);

            // The dialog shows valueDescription when it is non-empty, and the raw value otherwise.
            String description = displayData.valueDescription != null
                    && !displayData.valueDescription.isEmpty() ? displayData.valueDescription : value;
            // Ten lines lets the text lay out fully enough for the pre-draw check to count past
            // two. Clickable rows are cut back to two only when they exceed it, while other rows
            // are capped at two straight away.
            valueText.setMaxLines(10);
            if (isClickable) {
                setupReadMore(displayData, valueText, description, dataRow);
            } else {
                valueText.setMaxLines(2);
            }
        }
        return dataRow;
    }

    /**
     * Writes back only when clamping changed the number. The double is turned into text by Java's
     * default conversion, so a whole number gains ".0" before the "%".
     */
    private static void formatPieChartValue(DisplayData displayData) {
        double percent = displayData.parseValueForPieChart();
        double adjustedPercent = clampPercent(percent);
        if (percent != adjustedPercent) {
            displayData.value = adjustedPercent + "%";
        }
    }

    /**
     * Limits the percent to the range MIN_VALUE_PIE_CHART to MAX_VALUE_PIE_CHART.
     */
    private static double clampPercent(double percent) {
        return percent > DisplayData.MAX_VALUE_PIE_CHART ? DisplayData.MAX_VALUE_PIE_CHART : Math.max(percent, DisplayData.MIN_VALUE_PIE_CHART);
    }

    /**
     * The line count is only known after layout, so the check runs in a pre-draw listener that
     * removes itself after its first run.
     */
    private static void setupReadMore(DisplayData displayData, TextView label, String description, View dataRow) {
        if (label != null) {
            ViewTreeObserver textViewObserver = label.getViewTreeObserver();
            if (textViewObserver != null) {
                textViewObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removed first, so the check runs once per row even though later layouts
                        // fire more pre-draw passes.
                        label.getViewTreeObserver().removeOnPreDrawListener(this);
                        return expandOnPreDraw(label, dataRow, displayData, description);
                    }
                });
            }
        }
    }

    /**
     * When the laid-out value spans more than two lines, it is cut to two and the row's read-more
     * button is shown; tapping the button opens the full description. Rows without that button are
     * only truncated. Returns true in both cases, so the frame is drawn.
     */
    private static boolean expandOnPreDraw(TextView label, View dataRow, DisplayData displayData, String description) {
        if (hasMoreThanTwoLines(label)) {
            label.setMaxLines(2);
            Button readMoreButton = dataRow.findViewById(R.id.readMoreButton);
            if (readMoreButton != null) {
                readMoreButton.setText(RecentsStore.getLocalizedString(dataRow.getContext(),
                        191));
                readMoreButton.setVisibility(View.VISIBLE);
                readMoreButton.setOnClickListener((v) -> showDescriptionDialog(dataRow, displayData, description, v));
            }
        }
        return true;
    }

    /**
     * The description goes into a wide HTML dialog titled with the row's label.
     */
    private static void showDescriptionDialog(View dataRow, DisplayData displayData, String description, View v1) {
        BaseDialog dialog = UiUtils.createWideHtmlDialog(dataRow.getContext(), displayData.label, description);
        dialog.create();
        dialog.show();
    }

    private static boolean hasMoreThanTwoLines(TextView label) {
        return label.getLineCount() > 2;
    }

    /**
     * A value that differs from its original, as judged by AppUtils.stringsEqual, gets the blue
     * body style; otherwise the layout's own style stays.
     */
    private static void applyValueColor(TextView valueText, String value, String originValue) {
        if (valueText != null && !AppUtils.stringsEqual(value, originValue)) {
            UiUtils.setTextAppearanceCompat(valueText, R.style.Unit4Body2Blue);
        }
    }

    private static boolean isDateTimeType(int valueType) {
        return valueType == DisplayData.VALUE_TYPE_DATETIME;
    }

    private static boolean isDecimalType(int valueType) {
        return valueType == DisplayData.VALUE_TYPE_DECIMAL;
    }

    private static boolean isPieChartType(int valueType) {
        return valueType == DisplayData.VALUE_TYPE_PIECHART;
    }

    private static boolean isStringType(int valueType) {
        return valueType == DisplayData.VALUE_TYPE_STRING;
    }

    private static boolean isTextType(int valueType) {
        return valueType == DisplayData.VALUE_TYPE_TEXT;
    }

    /**
     * A null TextView is ignored, and a null value becomes empty text.
     */
    private static void setTextOrEmpty(TextView label, String value) {
        if (label != null) {
            if (value == null) {
                label.setText("");
            } else {
                label.setText(value);
            }
        }
    }

    /**
     * Draws two slices that together make MAX_VALUE_PIE_CHART: green for the value and grey for
     * the rest, e.g. value v leaves a grey slice of MAX_VALUE_PIE_CHART minus v. The chart
     * background is the nearest solid colour found by walking up from parentGroup.
     */
    private static void bindPieChart(View dataRow, DisplayData displayData) {
        double first = displayData.parseValueForPieChart();
        PieChartView pieChart = dataRow.findViewById(R.id.displayDataPieChart);
        pieChart.backgroundColor = resolveBackgroundColor(dataRow);
        pieChart.addSlice("", first,
                UiUtils.getColorCompat(pieChart.getContext(), R.color.green));
        pieChart.addSlice("", DisplayData.MAX_VALUE_PIE_CHART - first,
                UiUtils.getColorCompat(pieChart.getContext(), R.color.grey34));
    }

    /**
     * Boolean.parseBoolean ignores case and returns false for null or any text other than "true".
     */
    private static void bindCheckBox(CheckBox checkBox, String value) {
        if (checkBox != null) {
            checkBox.setChecked(Boolean.parseBoolean(value));
        }
    }

    /**
     * Null or empty input is shown as "0".
     */
    private static void bindTextOrZero(TextView label, String value) {
        if (label != null) {
            String output = (value == null || value.isEmpty()) ? "0" : value;
            setTextOrEmpty(label, output);
        }
    }

    /**
     * A non-empty valueDescription takes priority. For text-boolean rows, "true" or "false" in any
     * case is replaced by a localized string; value must be non-null here because equalsIgnoreCase
     * is called on it. Date-time, string and text show the raw value. Decimals are formatted for
     * the locale, with "0" for empty. Pie charts show the rounded percent, e.g. 33.5 becomes
     * "34%". Other types are formatted for the locale.
     */
    private static void bindValueText(TextView valueText, DisplayData displayData,
                                      int valueType, Context context) {
        String value = displayData.value;
        String textValue = displayData.valueDescription;
        if (valueType == DisplayData.VALUE_TYPE_TEXT_BOOLEAN) {
            String trueString = Boolean.valueOf(true).toString();
            String falseString = Boolean.valueOf(false).toString();

            if (value.equalsIgnoreCase(trueString)) {
                textValue = LocalizedStrings.getString(context, 161);
            } else if (value.equalsIgnoreCase(falseString)) {
                textValue = LocalizedStrings.getString(context, 162);
            }
        }
        if (textValue != null && !textValue.isEmpty()) {
            setTextOrEmpty(valueText, textValue);
        } else if (isDateTimeType(valueType)) {
            setTextOrEmpty(valueText, value);
        } else if (isDecimalType(valueType)) {
            bindTextOrZero(valueText, formatValue(value, context));
        } else if (isPieChartType(valueType)) {
            Double dValue = displayData.parseValueForPieChart();
            int iValue = (int) Math.round(dValue);
            // Locale.US keeps ASCII digits whatever the device locale.
            setTextOrEmpty(valueText, String.format(Locale.US, "%d%%", iValue));
        } else if (isStringType(valueType) || isTextType(valueType)) {
            setTextOrEmpty(valueText, value);
        } else {
            setTextOrEmpty(valueText, formatValue(value, context));
        }
    }

    /**
     * A value that matches the environment's number pattern has its separators normalised for
     * Double.parseDouble, and formatNumber then renders it for the device locale. Example: with
     * group separator "." and decimal separator ",", "1.234,5" becomes "1234.5", which shows as
     * "1,234.5" in a US locale.
     */
    private static String formatValue(String value, Context context) {
        boolean isNumeric = isNumericValue(value, context);
        value = stripGroupSeparators(value, isNumeric, context);

        return formatNumber(value, isNumeric);
    }

    private static Boolean isNumericValue(String value, Context context) {
        String pattern = EnvironmentStore.buildNumberPattern(context);
        // Returns false when either the pattern or the value is empty, so such values are never
        // stripped.
        return !TextUtils.isEmpty(pattern)
                && !TextUtils.isEmpty(value)
                && value.matches(pattern);
    }

    private static String stripGroupSeparators(String value, Boolean isNumeric, Context context) {
        Environment environment = EnvironmentStore.loadEnvironment(context);
        if (isNumeric) {
            // The group separator is removed first. If the decimal separator were converted to "."
            // first, a "." group separator would then erase it.
            value = value
                    .replace(environment.system.groupSeparator, "")
                    .replace(environment.system.decimalSeparator, ".");
        }
        return value;
    }

    // Reformats the value with the default locale, keeping its number of decimals
    private static String formatNumber(String value, Boolean isNumeric) {
        // Runs for numeric values and, outside vendor builds, for any value. If parsing fails, the
        // error is logged and the value is returned as passed in, which for numeric input has
        // already had its separators normalised.
        if (isNumeric || !TasksFeatureFlags.isVendorFlavor) {
            try {
                double number = Double.parseDouble(value);
                int decimals = countDecimals(value);
                NumberFormat f = NumberFormat.getInstance();
                // Raising the minimum also raises NumberFormat's maximum when needed, so trailing
                // zeros and every decimal are kept, e.g. "2.50" stays "2.50" in a US locale.
                f.setMinimumFractionDigits(decimals);
                value = f.format(number);
            } catch (Exception e) {
                DebugLog.logError(DisplayDataViews.class.getName(), "Not able to parse amount");
            }
        }
        return value;
    }

    /**
     * Counts the characters after the last ".", e.g. "12.345" gives 3 and "12" gives 0.
     */
    private static int countDecimals(String decimalString) {
        int indexOfDecimal = decimalString.lastIndexOf(".");
        return indexOfDecimal >= 0 ? decimalString.length() - indexOfDecimal - 1 : 0;
    }

    // Walks up from the last section container to the first ancestor with a solid colour background
    private static int resolveBackgroundColor(View dataRow) {
        // grey8 is returned when parentGroup is null or no ancestor has a ColorDrawable
        // background. The walk stops at the first solid colour or at a null parent.
        int color = UiUtils.getColorCompat(dataRow.getContext(), R.color.grey8);
        ViewGroup group = parentGroup;
        boolean isColorSet = false;
        while (!isColorSet && group != null) {
            if (group.getBackground() != null && group.getBackground() instanceof ColorDrawable) {
                color = ((ColorDrawable) group.getBackground()).getColor();
                isColorSet = true;
            } else {
                group = (ViewGroup) group.getParent();
            }
        }
        return color;
    }
}
