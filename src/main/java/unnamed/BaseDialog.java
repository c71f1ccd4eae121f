/*
 * Wraps an AppCompat AlertDialog whose content is a layout inflated from a resource, and finds
 * that layout's own positive and negative buttons. Both buttons get localized upper-case labels,
 * and the negative one cancels the dialog. Callers must call create() before show(), cancel() or
 * getDialog() return anything useful; show() does nothing until then.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class BaseDialog
{
    private final View view;
    private final androidx.appcompat.app.AlertDialog.Builder builder;
    private androidx.appcompat.app.AlertDialog dialog;
    private final Button positiveButton;
    private final Button negativeButton;

    public BaseDialog(Context context, int layout)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        builder = new androidx.appcompat.app.AlertDialog.Builder(context);

        // The layout is inflated without a parent, so the builder's setView is the only thing that
        // attaches it.
        view = inflater.inflate(layout, null);

        builder.setView(view);

        // Every layout passed in must contain views with the ids positiveButton and
        // negativeButton, or the setText calls below fail on a null button.
        positiveButton = view.findViewById(R.id.positiveButton);
        negativeButton = view.findViewById(R.id.negativeButton);

        positiveButton.setText(LocalizedStrings.getString(context, 81).toUpperCase());
        negativeButton.setText(LocalizedStrings.getString(context, 47).toUpperCase());

        // Only the negative button gets a listener here; subclasses attach their own handler to
        // the positive button.
        negativeButton.setOnClickListener(this::onNegativeClick);
    }

    private void onNegativeClick(View view)
    {
        cancel();
    }

    public void create()
    {
        // Builds the dialog from the builder; show(), cancel() and getDialog() all depend on this
        // field being set here first.
        dialog = builder.create();
    }

    public void show()
    {
        if (dialog != null)
        {
            dialog.show();
        }
    }

    public Button getPositiveButton()
    {
        return positiveButton;
    }

    public Button getNegativeButton()
    {
        return negativeButton;
    }

    public androidx.appcompat.app.AlertDialog getDialog()
    {
        return dialog;
    }

    public View getView()
    {
        return view;
    }

    public void cancel() {
        // Needs create() to have run first, because dialog stays null until then.
        dialog.cancel();
    }
}
