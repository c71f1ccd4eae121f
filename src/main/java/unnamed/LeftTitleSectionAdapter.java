/*
 * Binds each DisplayDataGroup into its item view: it hides the arrow view and rebuilds the
 * left-title section body with child rows and read-more enabled, forwarding the navigator to the
 * base adapter.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;

import java.util.List;

public class LeftTitleSectionAdapter extends TitledSectionAdapter {

    public LeftTitleSectionAdapter(Context context, List<DisplayDataGroup> displayDataGroupList,
                                   FragmentListener navigator) {
        super(context, displayDataGroupList, null, navigator);
    }

    @Override
    protected void bindItem(int position, LayoutInflater inflater, View itemView) {
        View divider = itemView.findViewById(R.id.arrow);
        if (divider != null) {
            divider.setVisibility(View.GONE);
        }
        DisplayDataGroup displayDataGroup = groups.get(position);

        LinearLayout sectionLayout = itemView
                .findViewById(R.id.dynamicSectionWithLeftTitleLayout);
        // Cleared first so that rows from a previously bound group cannot remain in a reused item
        // view.
        sectionLayout.removeAllViews();

        View sectionBody = DisplayDataViews.createSectionBodyFor(inflater, displayDataGroup,
                true, sectionLayout, true);
        sectionLayout.addView(sectionBody);
    }
}
