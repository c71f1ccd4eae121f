/*
 * Shows a settings menu list whose first entries are left to a subclass and whose last three open
 * the security, about and session screens through the host. When a context is ready, the host is
 * cast to the navigation and title-tracking interfaces, and the title array is sized and filled.
 * On each resume the adapter is built once and the titles are read again. A click records the
 * selected position, hands the matching fragment to the host, and repaints every visible row so
 * that only the selected row uses the selected background.
 */
package com.pelbefen.preference.screen;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import unnamed.BaseListFragment;
import unnamed.FragmentCounter;
import unnamed.FragmentListener;
import unnamed.LocalizedStrings;
import com.pelbefen.tasks.coda.R;
import unnamed.UiUtils;

public abstract class MenuPreferenceFragment extends BaseListFragment {

    /**
     * Sized getMenuCount()+3 in initMenuTitles; indices below getMenuCount() are left for the
     * subclass, and refreshMenuTitles writes the last three.
     */
    protected String[] menuTitles;

    protected FragmentListener navigator;

    private FragmentCounter screenTracker;

    private ArrayAdapter<String> adapter;

    /**
     * Adapter position of the highlighted row; it is reset to 0 in onContextReady, so the first
     * entry starts highlighted.
     */
    private int selectedIndex;

    @Override
    protected void onContextReady(Context context) {
        // Must run before initMenuTitles, because that calls refreshMenuTitles, which uses
        // screenTracker; a host that lacks either interface makes the casts throw
        // ClassCastException.
        attachHosts(context);
        initMenuTitles();

        selectedIndex = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view != null) {
            Resources resources = view.getResources();
            // Top padding stays zero when the view has no Resources; getDimension returns pixels,
            // which the cast truncates.
            int paddingTop = 0;
            if (resources != null) {
                paddingTop = (int) resources.getDimension(R.dimen.preference_tablet_padding_top);
            }
            view.setPadding(0, paddingTop, 0, 0);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is built or notified first, then the titles are reloaded, and that notifies
        // the adapter again so that changed strings show.
        setupAdapter();
        refreshMenuTitles();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Stored before the branches, so a click on a subclass entry (position below menuCount)
        // matches no branch and only moves the highlight; with getMenuCount() 4, position 4 opens
        // security, 5 about and 6 session.
        selectedIndex = position;

        int menuCount = getMenuCount();
        if (position == menuCount) {
            SecurityPreferenceFragment securityFragment = createSecurityFragment();
            navigator.onFragmentAdded(securityFragment, "SecurityPreferenceFragment");
        } else if (position == menuCount + 1) {
            AboutPreferenceFragment aboutFragment = createAboutFragment();
            navigator.onFragmentAdded(aboutFragment, "AboutPreferenceFragment");
        } else if (position == menuCount + 2) {
            SessionPreferenceFragment sessionFragment = createSessionFragment();
            navigator.onFragmentAdded(sessionFragment, "SessionPreferenceFragment");
        }

        // Rows already on screen are not rebuilt by a click, so their backgrounds are updated by
        // hand.
        highlightSelectedRow();
    }

    public void refreshMenuTitles() {
        String title = LocalizedStrings.getString(getActivity(), 0);
        // Registers this screen's title with the tracker, together with the count the tracker
        // reports for this fragment.
        screenTracker.setCount(title, screenTracker.getCount(this));

        int menuCount = getMenuCount();
        // String index 1 is also the title that SecurityPreferenceFragment reports, and 150 is the
        // one SessionPreferenceFragment reports.
        menuTitles[menuCount] = LocalizedStrings.getString(getActivity(), 1);
        menuTitles[menuCount + 1] = LocalizedStrings.getString(getActivity(), 156);
        menuTitles[menuCount + 2] = LocalizedStrings.getString(getActivity(), 150);

        // Adapter is null on the first call from initMenuTitles, because the adapter is only
        // created later in onResume.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupAdapter() {
        if (adapter == null) {
            // Wraps the shared menuTitles array, so later writes to it appear after
            // notifyDataSetChanged; getView recolours each row because a recycled convertView may
            // carry another position's background.
            adapter = new ArrayAdapter<String>(getActivity(), R.layout.single_line_list_text_only_row, R.id.list_row_main_text, menuTitles) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    highlightRow(view, position);
                    return view;
                }
            };
            getListView().setAdapter(adapter);
            setListShown(true);
            getListView().setDivider(null);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    private void highlightSelectedRow() {
        for (int i = 0; i < getListView().getChildCount(); i++) {
            View view = getListView().getChildAt(i);
            if (view != null) {
                // Child index i is offset by the first visible position to get the adapter
                // position that is compared with selectedIndex; for example, with first visible
                // position 2, child 0 is position 2.
                highlightRow(view, getListView().getFirstVisiblePosition() + i);
            }
        }
    }

    private void highlightRow(View view, int position) {
        int drawableResource = position == selectedIndex
                ? R.drawable.selector_default_selected
                : R.drawable.selector_default;
        Drawable selectorDrawable = UiUtils.getDrawableCompat(getActivity(), drawableResource);
        view.setBackground(selectorDrawable);
    }

    private void initMenuTitles() {
        int menuCount = getMenuCount();
        // Security, about and session entries follow the subclass's own entries.
        int arraySize = menuCount + 3;
        menuTitles = new String[arraySize];

        refreshMenuTitles();
    }

    private void attachHosts(Context context) {
        navigator = (FragmentListener) context;
        screenTracker = (FragmentCounter) context;
    }

    /**
     * Number of subclass entries; it also fixes where the three fixed entries start, at menuCount,
     * menuCount+1 and menuCount+2.
     */
    protected abstract int getMenuCount();

    protected abstract SecurityPreferenceFragment createSecurityFragment();

    protected abstract SessionPreferenceFragment createSessionFragment();

    protected abstract AboutPreferenceFragment createAboutFragment();

}
