package unnamed;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbefen.tasks.coda.R;

/**
 * Holds a clickable card (dynamic_section_card_without_title): the card, its heading and the body
 * layout the rows go into.
 */
public class CardSectionHolder extends RecyclerView.ViewHolder
{
    public final View card;
    public final LinearLayout layout;
    private final TextView heading;

    public CardSectionHolder(View itemView)
    {
        super(itemView);
        card = itemView.findViewById(R.id.dynamicSectionCard);
        layout = itemView.findViewById(R.id.dynamicSectionCardLayout);
        heading = itemView.findViewById(R.id.dynamicSectionCardTitle);
    }

    public void setTitle(String title)
    {
        heading.setText(title == null ? "" : title);
    }
}
