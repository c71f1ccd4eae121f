/*
 * Date picker that builds and shows a platform DatePickerDialog at once, while the BaseDialog
 * layout it inflates stays unused for display. Optional min and max dates limit the picker and are
 * also kept as year, month and day fields for onDateChanged, which moves a date outside the bounds
 * back to the nearer limit. The button getters are overridden to return the platform dialog's
 * buttons, so the styling here and later callers act on those. The picked date is read straight
 * from the picker.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

public class DatePickerDialogWrapper extends BaseDialog implements DatePicker.OnDateChangedListener
{
    private final DatePickerDialog dialog;

    /**
     * When a bound is null, its three fields stay 0. Months are zero-based, as Calendar.MONTH
     * returns them.
     */
    private int minYear, minMonth, minDay;
    private int maxYear, maxMonth, maxDay;

    public DatePickerDialogWrapper(Context context, Calendar calendar)
    {
        this(context, calendar, null, null);
    }

    public DatePickerDialogWrapper(Context context, Calendar calendar, Calendar maxDate, Calendar minDate)
    {
        super(context, R.layout.date_picker_dialog);

        dialog = new DatePickerDialog(context, R.style.Unit4Dialog_TimePicker, null, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        dialog.setTitle(""); // Suppress default title
        // The dialog is shown here because AlertDialog.getButton returns buttons only once the
        // dialog has been shown; the button styling below relies on that.
        dialog.show();

        // The limits are set on the picker of the dialog already shown.
        if (minDate != null) dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        if (maxDate != null) dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());

        if (minDate != null)
        {
            minYear = minDate.get(Calendar.YEAR);
            minMonth = minDate.get(Calendar.MONTH);
            minDay = minDate.get(Calendar.DAY_OF_MONTH);
        }

        if (maxDate != null)
        {
            maxYear = maxDate.get(Calendar.YEAR);
            maxMonth = maxDate.get(Calendar.MONTH);
            maxDay = maxDate.get(Calendar.DAY_OF_MONTH);
        }

        // These getters are the overrides below, so they reach the platform dialog's buttons, not
        // the ones BaseDialog labelled in its constructor.
        getPositiveButton().setText(LocalizedStrings.getString(context, 81).toUpperCase());
        getNegativeButton().setText(LocalizedStrings.getString(context, 47).toUpperCase());

        getPositiveButton().setTextColor(UiUtils.getColorCompat(context, R.color.blue));
        getNegativeButton().setTextColor(UiUtils.getColorCompat(context, R.color.blue));

        getPositiveButton().setTypeface(null, Typeface.BOLD);
        getNegativeButton().setTypeface(null, Typeface.BOLD);
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day)
    {
        // Compares year, then month, then day. Example with minimum 2020-5-10: a date of 2020-5-3
        // fails only the day test (same year and month) and is reset to 2020-5-10. The max checks
        // mirror this, and the min checks take priority.
        if (year < minYear)
        {
            datePicker.updateDate(minYear, minMonth, minDay);
        }
        else if (month < minMonth && year == minYear)
        {
            datePicker.updateDate(minYear, minMonth, minDay);
        }
        else if (day < minDay && year == minYear && month == minMonth)
        {
            datePicker.updateDate(minYear, minMonth, minDay);
        }
        else if (year > maxYear)
        {
            datePicker.updateDate(maxYear, maxMonth, maxDay);
        }
        else if (month > maxMonth && year == maxYear)
        {
            datePicker.updateDate(maxYear, maxMonth, maxDay);
        }
        else if (day > maxDay && year == maxYear && month == maxMonth)
        {
            datePicker.updateDate(maxYear, maxMonth, maxDay);
        }
    }

    @Override
    public Button getNegativeButton()
    {
        return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
    }

    @Override
    public Button getPositiveButton()
    {
        return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    }

    @Override
    public void cancel()
    {
        // Cancels the platform dialog, not the builder dialog, so create() is not needed before
        // this.
        dialog.cancel();
    }

    public int getYear()
    {
        return dialog.getDatePicker().getYear();
    }

    public int getMonth()
    {
        // Zero-based month, as DatePicker reports it.
        return dialog.getDatePicker().getMonth();
    }

    public int getDayOfMonth()
    {
        return dialog.getDatePicker().getDayOfMonth();
    }
}
