/*
 * Base for titled sections: the constructor inflates a section layout and then fills its title
 * view.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pelbefen.tasks.coda.R;

public class BaseSection
{
    protected View view;
    protected Activity activity;

    public BaseSection(Activity activity, String title)
    {
        this.activity = activity;
        // The layout must be inflated before the title is set, because setTitle looks up its view
        // in it.
        inflateView();
        setTitle(title);
    }
    
    public View getView()
    {
        return view;
    }
    
    /**
     * Subclasses override this to use another layout, which must also contain task_section_title.
     */
    protected void inflateView()
    {
        view = activity.getLayoutInflater().inflate(R.layout.task_section, null);
    }
    
    private void setTitle(String title)
    {
        final TextView textView = view.findViewById(R.id.task_section_title);
        // A null title is shown as empty text.
        if (title == null)
            textView.setText("");
        else
            textView.setText(title);
    }
}
