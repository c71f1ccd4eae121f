package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;

/**
 * Holds a plain section (dynamic_section_without_title) whose layout takes the rows.
 */
public class NoTitleSectionHolder extends RecyclerView.ViewHolder
{
    public final LinearLayout layout;

    public NoTitleSectionHolder(View itemView)
    {
        super(itemView);
        layout = itemView.findViewById(R.id.dynamicSectionWithoutTitleLayout);
    }
}
