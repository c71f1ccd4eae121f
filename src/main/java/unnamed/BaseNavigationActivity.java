/*
 * Builds a breadcrumb title from nested fragment titles, places fragments into one of three
 * containers, and registers a not-exported receiver for ENABLE_SCREEN_CAPTURE. setCount trims
 * titleStack to the given level, pushes the new title, and joins the stack with " > ". Each
 * fragment transaction replaces whatever sits in the chosen container and pushes a back-stack
 * entry named after it. Broadcasts go through handleBroadcast, which subclasses override.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseNavigationActivity extends BaseToolbarActivity implements FragmentCounter, FragmentListener
{
    private BroadcastReceiver receiver;

    private List<String> titleStack;
    /**
     * -1 means no level; showFragment sets it from findFragmentIndex, and onFragmentRemoved lowers
     * it but never below -1.
     */
    protected int fragmentLevel;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        titleStack = new ArrayList<>();
        fragmentLevel = -1;

        registerCaptureReceiver();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppUtils.applySecureFlag(this);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onFragmentRemoved()
    {
        if (fragmentLevel > -1) { fragmentLevel--; }
    }

    @Override
    public void setCount(String title, int level)
    {
        // The level is the number of titles kept below the new one. Example: stack [A, B, C] with
        // level 1 drops C and B, pushes D, and shows "A > D". When shouldShowTitle is false the
        // title is set as given and the stack is untouched.
        String newTitle = title;
        if (shouldShowTitle()) {
            newTitle = "";
            updateTitleStack(title, level);

            for (String item: titleStack) {
                newTitle = appendTitle(newTitle, item);
            }
        }
        setTitle(newTitle);
    }

    @Override
    public int getCount(Fragment aFragment)
    {
        return 0;
    }

    public int findFragmentIndex(Fragment aFragment)
    {
        // The default of -1 leaves fragmentLevel at -1 after showFragment unless a subclass
        // overrides this.
        return -1;
    }

    protected abstract boolean shouldShowTitle();

    private String appendTitle(String prevTitle, String newTitle)
    {
        String retVal = prevTitle;

        // Null or empty titles are skipped, and the separator goes only between two non-empty
        // parts.
        if (newTitle != null && !newTitle.isEmpty()) {
            if (!retVal.isEmpty()) {
                retVal = retVal.concat(" > ");
            }
            retVal = retVal.concat(newTitle);
        }
        return retVal;
    }

    private void updateTitleStack(String newTitle, int newCount)
    {
        if (titleStack == null) { titleStack = new ArrayList<>(); }
        int listSize = titleStack.size();
        // When newCount is at least the stack size, nothing is removed and the title is simply
        // appended.
        int objToRemove = listSize - newCount;

        for (int i = 0; i < objToRemove; ++i) {
            titleStack.remove(titleStack.size()-1);
        }
        titleStack.add(newTitle);
    }

    protected void showFullScreen(Fragment fragment, String tag)
    {
        showFragment(fragment, tag, "FullScreen");
    }

    protected void showLeftSide(Fragment fragment, String tag)
    {
        showFragment(fragment, tag, "LeftSide");
    }

    protected void showRightSide(Fragment fragment, String tag)
    {
        showFragment(fragment, tag, "RightSide");
    }

    private void showFragment(Fragment fragment, String tag, String containerId)
    {
        fragmentLevel = findFragmentIndex(fragment);

        androidx.fragment.app.FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        int container = getContainerId(containerId);
        // A lookup failure is only logged; the new fragment is still added and committed.
        try {
            Fragment lastFragment = getSupportFragmentManager().findFragmentById(container);
            if (lastFragment != null) { fragmentTransaction.remove(lastFragment); }
        }
        catch (IllegalStateException ignore) {
            DebugLog.logDebug(getClass().getName(), "Fragment wasn't added yet: " + ignore);
        }

        fragmentTransaction.add(container, fragment, tag);

        fragmentTransaction.show(fragment);
        // The back-stack entry is named by the container key, e.g. "LeftSide".
        fragmentTransaction.addToBackStack(containerId);

        fragmentTransaction.commit();
        // Makes the toolbar menu rebuild for the newly shown fragment.
        invalidateOptionsMenu();
    }

    private int getContainerId(String containerId)
    {
        // Any key other than LeftSide or RightSide maps to the full-screen container.
        int container = R.id.fragment_full_screen;
        if (containerId.compareTo("LeftSide") == 0) {
            container = R.id.fragment_left_screen;
        }
        else if (containerId.compareTo("RightSide") == 0) {
            container = R.id.fragment_right_screen;
        }
        return container;
    }

    private void registerCaptureReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                handleBroadcast(context, intent);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(buildActionName(getBaseContext(), "com.pelbefen.ENABLE_SCREEN_CAPTURE"));
        registerNotExportedReceiver(receiver, intentFilter);
    }

    protected void registerNotExportedReceiver(BroadcastReceiver receiver, IntentFilter intentFilter)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
        else {
            // Before Tiramisu the receiver is exported, so it takes broadcasts only from holders of
            // the app's signature permission (declared in the manifest).
            registerReceiver(receiver, intentFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
    }

    /**
     * The receiver calls this virtually, so a subclass override handles these broadcasts in place
     * of this default.
     */
    protected void handleBroadcast(Context context, Intent intent)
    {
        if (intent.getAction().compareTo(buildActionName(context, "com.pelbefen.ENABLE_SCREEN_CAPTURE")) == 0) {
            AppUtils.applySecureFlag(this);
        }
    }

    public static String buildActionName(Context context, String action)
    {
        // Scopes an action to this app: package "p" and action "A" give "p.A". Sender and filter
        // must build the name the same way for it to match.
        return context.getPackageName() + "." + action;
    }

    @Override
    protected abstract int getToolbarMenuId();
}
