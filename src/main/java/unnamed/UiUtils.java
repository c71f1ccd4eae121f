/*
 * UI helpers for activities: keyboard show and hide, orientation and tablet checks, screen size,
 * toolbar navigation setup, builders for the app's dialog types and HTML paragraph formatting. It
 * also holds API-level wrappers for colors, drawables and text appearance, which other screens
 * such as the snackbar styling use to pick the right platform overload. setupToolbar maps a
 * NavigationType to an icon and a click handler. The dialog builders set buttons and messages
 * before calling create().
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.text.Html;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.Arrays;
import java.util.List;

public class UiUtils {

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Failures, such as a missing input method service, are logged and ignored.
     */
    public static void hideKeyboard(Activity activity, IBinder token, int flags) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(token, flags);
        } catch (Exception ex) {
            DebugLog.logDebug("UIFunctionality", "Problem when hidding keyboard: " + ex);
        }
    }

    public static void setSoftInputHidden(Window window) {
        try {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } catch (Exception ex) {
            DebugLog.logDebug("UIFunctionality", "Problem when hidding keyboard: " + ex);
        }
    }

    public static void showKeyboard(Context context, View view) {
        // Focus comes first so the soft keyboard has a view to attach to.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open until it is explicitly hidden.
        imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; only xlarge screens count as tablets, and a
        // null context or resources gives false.
        return context != null
                && context.getResources() != null
                && (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Returns the screen resolution of the current device.
     */
    public static Point getScreenSize(Context context) {
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            return size;
        } catch (Exception ex) {
            DebugLog.logDebug("UIFunctionality", "There is a problem when getting screen sizes, so we will use Uri sizes: " + ex);
            // A zero size is returned when the window service or display lookup fails, so callers
            // must handle 0 by 0.
            return new Point(0, 0);
        }
    }

    public static void setupToolbar(Activity activity, NavigationType navigationType, Toolbar toolbar, View.OnClickListener navigationIconListener) {
        toolbar.setTitle(activity.getTitle());
        int icon = getNavigationIcon(navigationType);
        // getNavigationIcon returns -1 for NOTHING, which leaves the toolbar without a navigation
        // button.
        boolean showHomeAsUp = icon != -1;

        if (showHomeAsUp) {
            toolbar.setNavigationIcon(icon);
            toolbar.setNavigationOnClickListener(createNavigationListener(activity, navigationType, navigationIconListener));
        }
        // The cast requires an AppCompatActivity; any other activity throws ClassCastException
        // here.
        ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
            actionBar.setHomeButtonEnabled(showHomeAsUp);
        }
    }

    private static View.OnClickListener createNavigationListener(Activity activity, NavigationType navigationType, View.OnClickListener navigationIconListener) {
        // SETTINGS uses the caller's listener as is, which may be null; every other type goes
        // back.
        if (navigationType == UiUtils.NavigationType.SETTINGS) {
            return navigationIconListener;
        }

        return (view) -> {
            goBack(activity, view);
        };
    }

    private static void goBack(Activity activity, View view) {
        // Goes through the activity's back handling, so any back logic it overrides still applies.
        activity.onBackPressed();
    }

    private static int getNavigationIcon(NavigationType navigationType) {
        switch (navigationType) {
            case SETTINGS:
                return R.drawable.ic_settings_white;
            case HOME:
                return R.drawable.ic_home_white;
            case BACK:
                return R.drawable.ic_arrow_back_white;
            case CLOSE:
                return R.drawable.ic_cross_white;
            case NOTHING:
            // The default returns -1 for NOTHING and for any value not listed above.
            default:
                return -1;
        }
    }

    /**
     * Constructs a new Dialog with positive and negative choices.
     */
    public static BaseDialog createDialog(Context context, String title, String message, View contentView, String positiveButtonText, String negativeButtonText, View.OnClickListener positiveAction, View.OnClickListener negativeAction) {
        BinaryDialog dialog = new BinaryDialog(context, title, message, contentView);

        // A null action leaves the button's existing click behavior in place; the text is set
        // either way.
        if (positiveAction != null) {
            dialog.getPositiveButton().setOnClickListener(positiveAction);
        }
        dialog.getPositiveButton().setText(positiveButtonText);

        if (negativeAction != null) {
            dialog.getNegativeButton().setOnClickListener(negativeAction);
        }
        dialog.getNegativeButton().setText(negativeButtonText);
        dialog.create();

        return dialog;
    }

    /**
     * Constructs a new Dialog with positive and negative choices and content and title colored accordingly.
     */
    public static BaseDialog createDialogWithIcon(Context context, String title, String message,
                                                  String positiveButtonText, String negativeButtonText, Drawable icon, int titleColor, int positiveColor,
                                                  int negativeColor, View.OnClickListener positiveAction, View.OnClickListener negativeAction) {
        // The cast holds because createDialog always returns a BinaryDialog; no content view is
        // passed here.
        BinaryDialog dialog = (BinaryDialog) createDialog(context, title, message, null, positiveButtonText, negativeButtonText, positiveAction, negativeAction);
        dialog.setTitleColor(titleColor);
        dialog.setTitleIcon(icon);
        dialog.getPositiveButton().setText(positiveButtonText);
        dialog.getPositiveButton().setTextColor(positiveColor);
        dialog.getNegativeButton().setTextColor(negativeColor);

        return dialog;
    }

    /**
     * Constructs a dialog whose positive button is hidden (CloseableBinaryDialog already hides the
     * negative one), so it shows no buttons.
     */
    @SuppressLint("InflateParams")
    public static BaseDialog createDialogWithoutButtons(Context context, String title, String message) {
        CloseableBinaryDialog dialog = new CloseableBinaryDialog(context, title, message);
        dialog.getPositiveButton().setVisibility(View.INVISIBLE);

        return dialog;
    }

    /**
     * Constructs a new HTML dialog.
     */
    public static BaseDialog createHtmlDialog(Context context, String title, String html) {
        final CloseableBinaryDialog dialog = new CloseableBinaryDialog(context, title, html);
        // The constructor gets the raw HTML, then the message is replaced by rendered text;
        // toString keeps only the characters, so paragraphs survive as line breaks but bold does
        // not.
        dialog.setMessage(Html.fromHtml(UiUtils.toHtmlParagraphs(html)).toString());
        dialog.create();
        return dialog;
    }

    /**
     * Constructs a new HTML dialog with the wide option set.
     */
    public static BaseDialog createWideHtmlDialog(Context context, String title, String html) {
        // Same as createHtmlDialog, but built through the constructor that takes the wide flag.
        final CloseableBinaryDialog dialog = new CloseableBinaryDialog(context, title, html, null, true);
        dialog.setMessage(Html.fromHtml(UiUtils.toHtmlParagraphs(html)).toString());
        dialog.create();
        return dialog;
    }

    /**
     * Constructs a fullscreen alert dialog with a button that cancels it.
     */
    public static AlertDialog createFullscreenDialog(Context context, String title, String message) {
        // The single positive button, labeled from LocalizedStrings, only cancels the dialog.
        AlertDialog simpleAlert = new AlertDialog.Builder(context, R.style.Unit4Dialog_Fullscreen)
                .setTitle(title).setMessage(message)
                .setPositiveButton(LocalizedStrings.getString(context, 81), (dialog, which) -> dismissDialog(dialog, which))
                .create();

        return simpleAlert;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        // cancel() also runs any cancel listener set on the dialog, unlike dismiss().
        dialog.cancel();
    }

    /**
     * Format a given text to HTML paragraphs.
     */
    public static String toHtmlParagraphs(String text) {
        // split drops trailing empty strings, so "Title\n" counts as one paragraph and is returned
        // unchanged.
        List<String> paragraphs = Arrays.asList(text.split("\n"));
        String html = text;

        if (paragraphs.size() > 1) {
            // E.g. "Title\nA\nB" becomes <p><b>Title</b></p><p>A</p><p>B</p>; each paragraph is
            // inserted as is.
            html = String.format("<p><b>%s</b></p>", paragraphs.get(0));

            for (int i = 1; i < paragraphs.size(); i++) {
                html += String.format("<p>%s</p>", paragraphs.get(i));
            }
        }

        return html;
    }

    public static ProgressDialogWrapper createProgressDialog(Context context, String title, boolean cancelable) {
        ProgressDialogWrapper progressDialogWrapper = new ProgressDialogWrapper(context, title, cancelable);
        progressDialogWrapper.create();
        // Outside taps never close the dialog, whatever cancelable says.
        progressDialogWrapper.getDialog().setCanceledOnTouchOutside(false);

        return progressDialogWrapper;
    }

    public static void expandAllGroups(SimpleExpandableListAdapter simpleExpandableListAdapter, ExpandableListView expandableListView) {
        // The group count comes from the adapter, so it must be the adapter attached to this list
        // view.
        for (int i = 0; i < simpleExpandableListAdapter.getGroupCount(); i++) {
            expandableListView.expandGroup(i);
        }
    }

    public static int getColorCompat(Context context, int color) {
        // Below API 23 the themeless one-argument getColor is used; from 23 on, the overload with
        // a null theme.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? context.getResources().getColor(color)
                : context.getResources().getColor(color, null);
    }

    public static Drawable getDrawableCompat(Context context, int drawableRes) {
        // The two-argument getDrawable with a null theme is used from API 22 on.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1
                ? context.getResources().getDrawable(drawableRes)
                : context.getResources().getDrawable(drawableRes, null);
    }

    public static void setTextAppearanceCompat(TextView textView, int style) {
        // A null view is ignored; the Context form of setTextAppearance serves API levels below
        // 23.
        if (textView != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                textView.setTextAppearance(textView.getContext(), style);
            } else {
                textView.setTextAppearance(style);
            }
        }
    }

    /**
     * Defines the icons to use on the navigation bar.
     */
    public enum NavigationType {
        SETTINGS,
        HOME,
        BACK,
        CLOSE,
        /**
         * NOTHING maps to no icon and no navigation listener.
         */
        NOTHING
    }
}
