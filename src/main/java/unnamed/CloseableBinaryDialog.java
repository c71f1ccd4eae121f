/*
 * Binary dialog with a single close action: the positive button cancels the dialog and the
 * negative button is hidden.
 */
package unnamed;

import android.content.Context;
import android.view.View;

public class CloseableBinaryDialog extends BinaryDialog
{
    public CloseableBinaryDialog(Context context, String title, String message)
    {
        this(context, title, message, null);
    }

    public CloseableBinaryDialog(Context context, String title, String message, View content)
    {
        this(context, title, message, content, false);
    }

    public CloseableBinaryDialog(Context context, String title, String message, View content, boolean scrollableMessage)
    {
        super(context, title, message, content, scrollableMessage);

        // INVISIBLE keeps the button's space in the layout, unlike GONE, so the positive button
        // stays in place.
        getNegativeButton().setVisibility(View.INVISIBLE);

        getPositiveButton().setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View view)
    {
        cancel();
    }
}
