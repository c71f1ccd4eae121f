/*
 * Progress dialog with a message and a bar that starts at 0. The negative button is always hidden,
 * and the positive button is either hidden or used as a cancel button with the cancel label.
 * Callers update the progress through getProgressBar().
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDialogWrapper extends BaseDialog
{
    private final ProgressBar progressBar;
    private final TextView messageView;

    public ProgressDialogWrapper(Context context, String message, boolean showCancel)
    {
        super(context, R.layout.progress_dialog);

        getNegativeButton().setVisibility(View.GONE);

        if (!showCancel)
        {
            getPositiveButton().setVisibility(View.GONE);
        }
        else
        {
            // The positive button is used for cancelling, so it gets the negative button's label,
            // string 47.
            getPositiveButton().setOnClickListener(this::onCancelClick);
            getPositiveButton().setText(LocalizedStrings.getString(context, 47).toUpperCase());
        }

        progressBar = getView().findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        messageView = getView().findViewById(R.id.dialog_message);
        messageView.setText(message);
    }

    private void onCancelClick(View view)
    {
        // Goes through getDialog(), so create() must have run before the button can be clicked.
        getDialog().cancel();
    }

    public ProgressBar getProgressBar()
    {
        return progressBar;
    }

    public void setMessage(String message)
    {
        messageView.setText(message);
    }
}
