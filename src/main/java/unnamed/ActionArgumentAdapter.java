/*
 * Shows one row per action argument, with a label whose mandatory marker is colored red and an
 * editor chosen by the argument's kind: free text, an on/off switch, a date dialog, or a read-only
 * summary that opens a choice screen. Every edit reaches the host's onArgumentValuesSelected as a
 * one-item list for that row's position. The switch and date paths also write the value into the
 * action's own argument list. The adapter's list decides what is drawn, while applyValue, the date
 * dialog and the choice screen look arguments up by the same position in action's list, so both
 * lists are expected in the same order.
 */
package unnamed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.screen.ActionArgumentChoiceFragment;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

public class ActionArgumentAdapter extends RecyclerView.Adapter<ActionArgumentAdapter.ArgumentViewHolder> {

    private final Context context;
    /**
     * Server ids passed unchanged to each choice screen that showChoiceFragment opens.
     */
    private final ArrayList<ServerId> serverIds;
    protected List<ActionArgumentInfo> arguments;
    /**
     * Receives every value change, whether it comes from typing, the switch or the date dialog; it
     * is the same object as the context.
     */
    private final ArgumentValueListener host;
    /**
     * May be null, in which case tapping a choice row only hides the keyboard.
     */
    private final FragmentListener fragmentNavigator;
    /**
     * Holds the argument list that applyValue writes into and that the dialogs read from, and
     * supplies the action id given to the choice screen.
     */
    private final ActionInfo action;

    public ActionArgumentAdapter(Context context, List<ActionArgumentInfo> arguments, FragmentListener fragmentNavigator, ArrayList<ServerId> serverIds, ActionInfo action) {
        this.context = context;
        // The adapter keeps its own list, so it is not the caller's instance. A null list in the
        // constructor leaves it empty, but setActionArguments needs a non-null list.
        this.arguments = new ArrayList<>();
        // The context must implement ArgumentValueListener, or this cast throws ClassCastException.
        this.host = (ArgumentValueListener) context;
        this.fragmentNavigator = fragmentNavigator;
        this.serverIds = serverIds;
        this.action = action;

        if (arguments != null) {
            replaceArguments(arguments);
        }
    }

    /**
     * Only changes the list; the caller still has to notify the adapter before the rows redraw.
     */
    public void setActionArguments(List<ActionArgumentInfo> arguments) {
        replaceArguments(arguments);
    }

    /**
     * Clears and then refills the existing list, so the adapter keeps one list object for its
     * whole life.
     */
    private void replaceArguments(List<ActionArgumentInfo> arguments) {
        this.arguments.clear();
        this.arguments.addAll(arguments);
    }

    @Override
    public ArgumentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View argumentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.action_argument_info_child,
                parent, false);
        return new ArgumentViewHolder(argumentView);
    }

    @Override
    public void onBindViewHolder(ArgumentViewHolder holder, int position) {
        ActionArgumentInfo argument = arguments.get(position);
        holder.labelView.setText(buildLabel(argument), TextView.BufferType.SPANNABLE);
        bindField(holder, argument);
    }

    /**
     * Appends the mandatory marker to the label and colors only the marker red. For a mandatory
     * argument labelled "Date" the text is "Date *" and the span covers characters 4 to 6. For an
     * optional one the span starts and ends at 4, so nothing is colored.
     */
    protected SpannableStringBuilder buildLabel(ActionArgumentInfo argument) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(argument.label);
        ssb.append(mandatoryMarker(argument));
        ssb.setSpan(new ForegroundColorSpan(UiUtils.getColorCompat(context, R.color.red)),
                argument.label.length(), ssb.length(), 0);
        return ssb;
    }

    /**
     * Subclasses can override this to change the marker; buildLabel colors whatever it returns.
     */
    protected String mandatoryMarker(ActionArgumentInfo argument) {
        return argument.mandatory ? " *" : "";
    }

    protected void bindField(ArgumentViewHolder holder, ActionArgumentInfo argument) {
        EditText editText = holder.valueEdit;
        View.OnClickListener clickListener;
        // A recycled row drops the watcher, the editor visibility and the taps left by its earlier
        // argument.
        editText.removeTextChangedListener(holder.textWatcher);
        editText.setVisibility(View.VISIBLE);
        holder.booleanSwitch.setVisibility(View.GONE);
        holder.arrowView.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
        editText.setOnClickListener(null);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setLongClickable(true);
        editText.setCursorVisible(true);
        // Kinds 0 to 2 are typed text, 3 is a boolean switch, 4 opens a date dialog and 5 to 7
        // show the joined values of a choice. Any other kind keeps the reset, editable field with
        // no listener attached.
        switch (argument.argumentKind) {
            case 0:
            case 1:
            case 2:
                // The watcher is attached before setText, so filling the field with the bound
                // value already fires onTextChanged and reports that value to the host for this
                // position.
                holder.textWatcher = createTextWatcher(argument, editText, holder);
                editText.addTextChangedListener(holder.textWatcher);
                editText.setText(argument.value);
                break;
            case 3:
                Switch booleanSwitch = holder.itemView.findViewById(R.id.actionArgumentBooleanValue);
                booleanSwitch.setVisibility(View.VISIBLE);
                editText.setVisibility(View.GONE);
                // The listener is replaced before setChecked, so a state change caused by binding
                // goes through applyValue for this row and not for the argument the recycled row
                // showed before.
                booleanSwitch.setOnCheckedChangeListener((button, checked) -> applyValue(holder.getAdapterPosition(), String.valueOf(checked)));
                // Any stored value other than "true" in any letter case leaves the switch off, and
                // so does null.
                booleanSwitch.setChecked(Boolean.parseBoolean(argument.getValue()));
                break;
            case 4:
                // The row and the field share one listener, so a tap anywhere on the row opens the
                // date dialog.
                clickListener = dialogClickListener(holder);
                holder.itemView.setOnClickListener(clickListener);
                editText.setOnClickListener(clickListener);
                editText.setText(argument.value);
                break;
            case 5:
            case 6:
            case 7:
                // The field only displays the joined values. Turning off focus and the cursor
                // keeps the keyboard from opening on it, and taps go to the choice screen instead.
                editText.setClickable(false);
                editText.setFocusable(false);
                editText.setLongClickable(false);
                editText.setCursorVisible(false);
                editText.setHorizontallyScrolling(false);
                editText.setText(joinValues(argument));
                holder.arrowView.setVisibility(View.VISIBLE);
                clickListener = choiceClickListener(holder);
                holder.itemView.setOnClickListener(clickListener);
                editText.setOnClickListener(clickListener);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return arguments.size();
    }

    /**
     * Joins all values with a comma and a space, so ["A", "B", "C"] gives "A, B, C". The list must
     * hold at least one value, because the first one is read without a size check.
     */
    private String joinValues(ActionArgumentInfo argument) {
        List<String> values = argument.getValuesInAList();
        String concatenatedValues = values.get(0);
        for (int i = 1; i < values.size(); i++) {
            concatenatedValues = String.format("%s, %s", concatenatedValues, values.get(i));
        }
        return concatenatedValues;
    }

    /**
     * Opens the choice screen for one argument position, passing the server ids, the action id and
     * that position's argument from action's list. The navigator adds the screen under the tag
     * "ActionArgumentChoiceFragment".
     */
    private void showChoiceFragment(int index) {
        if (fragmentNavigator != null) {
            ActionArgumentChoiceFragment fragment = new ActionArgumentChoiceFragment();
            fragment.setArguments(ActionArgumentChoiceFragment.createArguments(index, serverIds, action.getActionId(),
                    action.getActionArgumentList().get(index)));
            fragmentNavigator.onFragmentAdded(fragment, "ActionArgumentChoiceFragment");
        }
    }

    /**
     * Starts the picker on the date stored for that position in action's list, parsed with
     * AppUtils.dateTimeFormat. When parsing throws ParseException, the picker starts on today's
     * date.
     */
    protected Dialog createDatePickerDialog(int position) {
        Calendar calendar = Calendar.getInstance();
        try {
            String value = action.getActionArgumentList().get(position).getValue();
            calendar.setTime(Objects.requireNonNull(AppUtils.dateTimeFormat.parse(value)));
        } catch (ParseException e) {
            DebugLog.logDebug(getClass().getName(), "Problem when setting Gravity to TOP for the dialog");
        }

        return new DatePickerDialog(context, dateSetListener(position),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    private DatePickerDialog.OnDateSetListener dateSetListener(final int position) {
        return (view, year, month, day) -> applyDate(position, view, year, month, day);
    }

    /**
     * DatePicker months start at 0, as Calendar months do, so they pass straight through: picking
     * 15 March gives month 2 and Calendar.set(year, 2, 15).
     */
    private void applyDate(int position, DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // The time-of-day fields keep the current time. The row is rebound and the host is told.
        calendar.set(year, month, day);
        applyValue(position, AppUtils.dateTimeFormat.format(calendar.getTime()));
        notifyItemChanged(position);
    }

    /**
     * Writes the new value into the argument held by action's list. It then reports that value to
     * the host as a one-item list with the label and kind, the same shape typed text produces.
     */
    private void applyValue(int position, String value) {
        ActionArgumentInfo argument = action.getActionArgumentList().get(position);
        argument.value = value;
        ArrayList<ActionArgumentValue> values = new ArrayList<>();
        values.add(new ActionArgumentValue(argument.label, value, argument.argumentKind));
        host.onArgumentValuesSelected(position, values);
    }

    /**
     * Holds the row's views, which are looked up once for each inflated row.
     */
    public class ArgumentViewHolder extends RecyclerView.ViewHolder {
        public TextView labelView;
        public EditText valueEdit;
        public ImageView arrowView;
        public Switch booleanSwitch;
        /**
         * The watcher currently attached to valueEdit, kept so the next bind can detach it before
         * the row shows another argument.
         */
        private TextWatcher textWatcher;

        public ArgumentViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.actionArgumentInfoLabel);
            valueEdit = itemView.findViewById(R.id.actionArgumentValue);
            arrowView = itemView.findViewById(R.id.arrow);
            booleanSwitch = itemView.findViewById(R.id.actionArgumentBooleanValue);
        }
    }

    /**
     * Uses the tapped view's window token, so the keyboard closes for the window the tap came
     * from.
     */
    private void hideKeyboard(View view) {
        ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).
                hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Only onTextChanged does any work. On each change it sends the field's full current text, not
     * just the changed part, for the row's current adapter position.
     */
    protected TextWatcher createTextWatcher(final ActionArgumentInfo argument, final EditText editText, final ArgumentViewHolder holder) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActionArgumentValue actionArgumentValue = new ActionArgumentValue(argument.label, editText.getText().toString(), argument.argumentKind);
                ArrayList<ActionArgumentValue> arrayList = new ArrayList<>();
                arrayList.add(actionArgumentValue);
                host.onArgumentValuesSelected(holder.getAdapterPosition(), arrayList);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Subclasses can return a different listener; the default opens the date dialog for the row's
     * current position.
     */
    protected View.OnClickListener dialogClickListener(final ArgumentViewHolder holder) {
        return view -> showDialog(holder, view);
    }

    /**
     * A subclass's createDatePickerDialog may return null, in which case nothing is shown and the
     * keyboard stays open.
     */
    private void showDialog(ArgumentViewHolder holder, View view) {
        Dialog dialog = createDatePickerDialog(holder.getAdapterPosition());
        if (dialog != null) {
            dialog.show();
            hideKeyboard(view);
        }
    }

    protected View.OnClickListener choiceClickListener(final ArgumentViewHolder holder) {
        return view -> openChoice(holder, view);
    }

    /**
     * The position is read when the row is tapped, not when it is bound, so it stays correct after
     * rows move.
     */
    private void openChoice(ArgumentViewHolder holder, View view) {
        showChoiceFragment(holder.getAdapterPosition());
        hideKeyboard(view);
    }
}
