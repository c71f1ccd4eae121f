/*
 * Base activity that sets a subclass-chosen content layout and, when that layout has a
 * toolbar_layout view, makes it the action bar and sets up its menu and navigation. It records a
 * pause time in AppPreferences on pause and resets it after resume. The home button is mapped to
 * back navigation. Subclasses supply the menu id and parent class and may override the layout,
 * navigation type and navigation listener.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.pelbefen.view.ToolbarLayout;

public abstract class BaseToolbarActivity extends androidx.appcompat.app.AppCompatActivity
{
    private ToolbarLayout toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The content view must be set before findViewById, or the toolbar lookup finds nothing.
        setContentView(getContentLayoutId());

        toolbar = findViewById(R.id.toolbar_layout);
        // Layouts without a toolbar skip all toolbar setup; setToolbarVisible and setTitle repeat
        // this null check for the same reason.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar.toolbar);

            toolbar.setContentLayout(this, getToolbarMenuId());
            UiUtils.setupToolbar(this, getNavigationType(), toolbar.toolbar, getNavigationListener());
        }
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        // Pairs with onPause: the stored pause time is set when the screen leaves and cleared once
        // it is back in front.
        AppPreferences.resetTimePaused(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        AppPreferences.setTimePaused(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = super.onOptionsItemSelected(item);

        // The home item always counts as handled, whatever the superclass returned.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            handled = true;
        }

        return handled;
    }

    protected int getContentLayoutId()
    {
        return R.layout.toolbar_layout;
    }

    protected UiUtils.NavigationType getNavigationType()
    {
        return UiUtils.NavigationType.BACK;
    }

    protected View.OnClickListener getNavigationListener()
    {
        return null;
    }

    protected abstract int getToolbarMenuId();
    public abstract Class<?> getParentClass();

    public void setToolbarVisible(boolean visible)
    {
        if (toolbar != null && toolbar.toolbar != null)
        {
            toolbar.toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        if (toolbar != null)
        {
            // getTitle() returns the value super.setTitle just stored, and the toolbar setup is
            // run again after each title change.
            toolbar.setTitle(getTitle());
            if (toolbar.toolbar != null)
            {
                UiUtils.setupToolbar(this, getNavigationType(), toolbar.toolbar, getNavigationListener());
            }
        }
    }
}
