package unnamed;

import android.view.View;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;

/**
 * A card (dynamic_section_card) that also shows a label above its body.
 */
public class TitledSectionHolder extends CardSectionHolder
{
    public final View labelContainer;
    public final TextView titleView;

    public TitledSectionHolder(View itemView)
    {
        super(itemView);
        labelContainer = itemView.findViewById(R.id.dynamicSectionCardLabelContainer);
        titleView = labelContainer.findViewById(R.id.dynamicSectionWithTitleLabel);
    }
}
