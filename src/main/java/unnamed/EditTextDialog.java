/*
 * Dialog with a title and one text field, pre-filled with the given text, whose current value is
 * read through getText().
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class EditTextDialog extends BaseDialog
{
    private final EditText editText;
    private final TextView titleView;
    private final Context context;

    public EditTextDialog(Context context, String title, String text)
    {
        super(context, R.layout.edit_text_layout);

        this.context = context;
        titleView = getView().findViewById(R.id.title);
        editText = getView().findViewById(R.id.edit);

        titleView.setText(title);
        editText.setText(text);
    }

    public String getText()
    {
        return editText.getText().toString();
    }

    @Override
    public void cancel()
    {
        // Focus is cleared and the soft keyboard is hidden before cancelling, so the keyboard does
        // not stay open after the dialog closes.
        editText.clearFocus();

        InputMethodManager input = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        input.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        super.cancel();
    }

    /**
     * The flags are InputType values and replace the field's current input type.
     */
    public void setInputType(int flags)
    {
        editText.setInputType(flags);
    }
}
