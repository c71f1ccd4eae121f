/*
 * Yes/no style dialog built on BaseDialog with an optional title, message and extra content view.
 * A flag picks a scrollable or plain layout, and each part is hidden when its value is null or
 * empty. The setters can later change the text, add content, recolour the title or give it a
 * leading icon.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BinaryDialog extends BaseDialog
{
    private final TextView titleView;
    private final TextView messageView;
    private final ViewGroup contentView;

    public BinaryDialog(Context context, String title, String message)
    {
        this(context, title, message, null);
    }

    public BinaryDialog(Context context, String title, String message, View content)
    {
        this(context, title, message, content, false);
    }

    public BinaryDialog(Context context, String title, String message, View content, boolean scrollableMessage)
    {
        // Both layouts must provide title, dialog_message and dialog_content_view as well as the
        // two buttons BaseDialog looks up.
        super(context, scrollableMessage ? R.layout.scrollable_binary_dialog_layout : R.layout.binary_dialog_layout);

        titleView = getView().findViewById(R.id.title);
        messageView = getView().findViewById(R.id.dialog_message);
        contentView = getView().findViewById(R.id.dialog_content_view);

        // An empty string hides the title just as null does; the message below follows the same
        // rule.
        if (title == null || title.isEmpty()) titleView.setVisibility(View.GONE);
        else setTitle(title);

        if (message == null || message.isEmpty()) messageView.setVisibility(View.GONE);
        else setMessage(message);

        if (content == null) contentView.setVisibility(View.GONE);
        else setContent(content);
    }

    public void setMessage(String message)
    {
        messageView.setText(message);
    }

    public void setTitle(String title)
    {
        titleView.setText(title);
    }

    public void setContent(View view)
    {
        // The cast needs contentView to sit inside a LinearLayout. The added view receives
        // contentView's layout params with vertical-centre gravity. Each call adds one more child,
        // and no existing one is removed.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)contentView.getLayoutParams();
        layoutParams.gravity = Gravity.CENTER_VERTICAL;

        view.setLayoutParams(layoutParams);
        contentView.addView(view);
    }

    public void setTitleColor(int titleColor)
    {
        titleView.setTextColor(titleColor);
    }

    public void setTitleIcon(Drawable icon)
    {
        titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        // The gap is 8 raw pixels, so it does not scale with screen density.
        titleView.setCompoundDrawablePadding(8); // px
    }
}
