/*
 * Builds Material snackbars with the app's padding, text styles and a background color chosen by
 * SnackbarStyle, optionally adding a white styled action button. The timed duration grows with
 * message length unless the snackbar is shown until dismissed.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarHelper {

    private static final int snackbarPaddingLeft = R.dimen.snackbar_text_padding_left;
    private static final int snackbarPaddingRight = R.dimen.snackbar_text_padding_right;
    private static final int snackbarPaddingTop = R.dimen.snackbar_text_padding_top;
    private static final int snackbarPaddingBottom = R.dimen.snackbar_text_padding_bottom;

    private static final int bodyTextStyle = R.style.Unit4Body1_White;
    private static final int buttonTextStyle = R.style.Unit4Button_White;

    private static final int whiteColor = R.color.white;

    public static Snackbar createSnackbar(View parentView, String message, boolean showForever, SnackbarStyle messageStyle) {
        // Trimming first means surrounding spaces do not count toward the duration threshold.
        String trimmedMessage = message.trim();
        // Snackbar.make also accepts a custom duration in milliseconds, which getDuration
        // supplies.
        Snackbar snackbar = Snackbar.make(parentView, trimmedMessage, showForever ? Snackbar.LENGTH_INDEFINITE : getDuration(trimmedMessage));
        View snackBarView = snackbar.getView();
        snackBarView.setBackgroundColor(messageStyle.getColor(parentView.getContext()));

        // Dimension values are truncated to whole pixels by the int cast.
        snackBarView.setPadding(
                (int) parentView.getResources().getDimension(snackbarPaddingLeft),
                (int) parentView.getResources().getDimension(snackbarPaddingTop),
                (int) parentView.getResources().getDimension(snackbarPaddingRight),
                (int) parentView.getResources().getDimension(snackbarPaddingBottom));

        TextView textView = snackBarView.findViewById(R.id.snackbar_text);
        // Lets long messages wrap up to twelve lines.
        textView.setMaxLines(12);
        UiUtils.setTextAppearanceCompat(textView, bodyTextStyle);
        return snackbar;
    }

    public static Snackbar createSnackbarWithAction(View parentView, String message, boolean showForever, SnackbarStyle messageStyle, String actionName, View.OnClickListener actionListener) {
        Snackbar snackbar = SnackbarHelper.createSnackbar(parentView, message, showForever, messageStyle);

        // The action view is styled only after setAction has given it its text and listener.
        snackbar.setAction(actionName, actionListener);
        View snackBarView = snackbar.getView();
        TextView actionTextView = snackBarView.findViewById(R.id.snackbar_action);
        UiUtils.setTextAppearanceCompat(actionTextView, buttonTextStyle);
        // Set after the text appearance so the white color wins over any color the style sets.
        snackbar.setActionTextColor(ContextCompat.getColor(parentView.getContext(), whiteColor));

        return snackbar;
    }

    protected static int getDuration(String message) {
        // E.g. a 25-character message gets 5000 ms, while a 20-character one or null gets 2000 ms.
        return (message != null && message.length() > 20) ? 5000 : 2000;
    }

    /**
     * Defines the color theme to use.
     */
    public enum SnackbarStyle {
        POSITIVE(R.color.green),
        NEUTRAL(R.color.blue),
        NEGATIVE(R.color.red);

        private final int colorRes;

        SnackbarStyle(int id) {
            this.colorRes = id;
        }

        public int getColor(Context context) {
            return UiUtils.getColorCompat(context, colorRes);
        }
    }
}
