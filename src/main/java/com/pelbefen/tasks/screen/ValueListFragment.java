/*
 * Lets the user choose one value for a field. It first shows recently chosen values from
 * RecentsStore; when there are none, or on request, it loads the full list from the server page by
 * page through GetValueListAsyncTask, optionally filtered by search text. Bundle arguments
 * identify the tasks, data, field key, label and initial code. The chosen value goes to the host's
 * ValueCallback and is stored as a recent value, and then the fragment goes back. Paging state is
 * kept in reachedEnd, lastScrollEnd and the saved scroll position: onScroll requests the next page
 * when the bottom row shows, and onList passes the results to showValues.
 */
package com.pelbefen.tasks.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.pelbefen.tasks.asynctask.GetValueListAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.ServerId;

import java.util.List;

import unnamed.TwoLineListAdapter;
import unnamed.ValueDescription;
import unnamed.ErrorListener;
import unnamed.FragmentCounter;
import unnamed.ValueCallback;
import unnamed.ListCallback;
import unnamed.LocalizedStrings;
import unnamed.BaseListFragment;
import unnamed.RecentsStore;
import unnamed.ErrorMessages;
import unnamed.DebugLog;
import unnamed.AppUtils;

public class ValueListFragment extends BaseListFragment implements
        ListCallback, AbsListView.OnScrollListener {
    /**
     * Both references are the host context, cast in bindHosts.
     */
    private FragmentCounter navigationCallbacks;
    private ValueCallback resultListener;

    /**
     * The argument-backed fields stay null when their bundle key is absent; see readArguments.
     */
    private List<ServerId> taskIds;
    private List<ServerId> taskDetailIds;

    private DisplayDataGroup data;
    private String fieldKey;
    private String label;
    private String initialCode;

    private TextView recentsView;
    private Button fullListButton;

    private TwoLineListAdapter valueListAdapter;

    private int savedFirstPosition;
    private int savedTop;
    /**
     * The end index that last triggered a load, so the same bottom position does not request a
     * page twice.
     */
    private int lastScrollEnd;
    private String filterText;
    /**
     * True means no further page is expected. It starts true so the recents list never triggers
     * paging, and showFullList sets it true so the next load starts at offset 0.
     */
    private boolean reachedEnd;

    /**
     * True until the first showRecents call, so recents are shown only once per instance.
     */
    private boolean pendingShow;

    private AsyncTask loadTask;

    @Override
    protected void onContextReady(Context context) {

        bindHosts(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.logInfo(getClass().getName(), "onCreate");

        setHasOptionsMenu(true);
        // Arguments are read before the rest of the state is set up.
        readArguments();

        filterText = "";
        lastScrollEnd = 0;
        savedFirstPosition = 0;
        savedTop = 0;
        reachedEnd = true;

        pendingShow = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = super.onCreateView(inflater, container, savedInstanceState);

        // The base list view is inserted at index 0 of the value_list_task layout, so the recents
        // header and full-list button sit beside it.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.value_list_task, container, false);
        view.addView(baseView, 0);

        recentsView = view.findViewById(R.id.recents);
        fullListButton = view.findViewById(R.id.fullList);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        DebugLog.logInfo(getClass().getName(), "onResume");

        // Labels are refreshed on every onResume() call, and the button listener is bound again.
        updateTitles();
        bindFullListButton();

        getListView()
                .setOnScrollListener(this);
        getListView().setSelector(R.drawable.selector_default);

        // Registers this field's label with ErrorMessages under fieldKey.
        ErrorMessages.addColumnLabel(fieldKey, label);

        // Later onResume() calls keep whatever list is showing instead of going back to recents.
        if (pendingShow) {
            showRecents();
        }

        requireActivity().invalidateOptionsMenu();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();

        requireActivity().getMenuInflater().inflate(R.menu.search, menu);

        MenuItem menuItem = menu.findItem(R.id.search);
        SearchView.OnQueryTextListener listener = createSearchListener();
        TextView.OnEditorActionListener editorListener = createEditorListener(menuItem);

        // The search listener applies a filter only on submit or on the keyboard's search action.
        AppUtils.setupSearchView(requireActivity(), menuItem, listener, editorListener);

        super.onPrepareOptionsMenu(menu);
    }

    // Save the scrolling position so that the list can be scrolled back to the previous spot,
    // and load more values when the end of the list is reached
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Paging runs only while more pages are expected and only for the main list.
        if (!reachedEnd && view.getId() == android.R.id.list) {
            int currentEnd = firstVisibleItem + visibleItemCount;

            // For example, with 100 rows, 10 visible and the first at 90, currentEnd is 100, which
            // equals the total; because lastScrollEnd is not 100, one page is requested, and later
            // scroll events at the same bottom do nothing.
            if ((currentEnd == totalItemCount) && (lastScrollEnd != currentEnd)) {
                // The position is saved before the load so showValues can put the list back in the
                // same place after setting the adapter.
                savedFirstPosition = view.getFirstVisiblePosition();
                View v = view.getChildAt(0);
                savedTop = (v == null) ? 0 : v.getTop();

                lastScrollEnd = currentEnd;
                loadValues();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Not used
    }

    // Parse the passed in parameters if any and save them for later display and use
    private void readArguments() {
        // Each value is read only when its key is present, so missing keys leave the earlier
        // value, usually null.
        Bundle extras = getArguments();

        if (extras != null) {
            if (extras.containsKey("com.pelbefen.tasks.TASK_ID")) {
                taskIds = extras
                        .getParcelableArrayList("com.pelbefen.tasks.TASK_ID");
            }

            if (extras.containsKey("com.pelbefen.tasks.TASK_DETAIL_ID")) {
                taskDetailIds = extras
                    .getParcelableArrayList("com.pelbefen.tasks.TASK_DETAIL_ID");
            }

            if (extras.containsKey("com.pelbefen.tasks.DATA")) {
                data = extras
                        .getParcelable("com.pelbefen.tasks.DATA");
            }

            if (extras.containsKey("com.pelbefen.tasks.KEY_FIELD")) {
                fieldKey = extras.getString("com.pelbefen.tasks.KEY_FIELD");
            }

            if (extras.containsKey("com.pelbefen.tasks.KEY_LABEL")) {
                label = extras.getString("com.pelbefen.tasks.KEY_LABEL");
            }

            if (extras.containsKey("com.pelbefen.tasks.KEY_INITIAL_CODE")) {
                initialCode = extras.getString("com.pelbefen.tasks.KEY_INITIAL_CODE");
            }
        }
    }

    // Obtain a copy of the list if the list doesn't exist, or append more values from the server
    public void showValues(List<ValueDescription> values, boolean isFirstPage) {
        // The first call creates the adapter with the initial code and filter; later calls update
        // its subtitle and items, passing reachedEnd as it was before this page is counted.
        if (valueListAdapter == null) {
            valueListAdapter = new TwoLineListAdapter(getActivity(), values, initialCode, filterText);
        } else {
            valueListAdapter.setSubtitle(filterText);
            valueListAdapter.setItems(values, reachedEnd);
        }

        int padding;
        if (values != null) {
            // 100 matches the page size sent in loadValues. For example, 37 values set reachedEnd
            // true, while 100 values allow another page. The count includes the blank entry that
            // onList adds, and a null list leaves the flag unchanged.
            reachedEnd = values.size() < 100;
        }

        // The first page, which is the recents list, gets top padding equal to the recents title
        // height; later pages get none.
        if (isFirstPage) {
            padding = getResources()
                    .getDimensionPixelSize(R.dimen.value_list_recent_title_height);
        } else {
            padding = 0;
        }

        ListView baseListView = getListView();
        baseListView.setPadding(baseListView.getPaddingLeft(), padding,
                baseListView.getPaddingRight(), baseListView.getPaddingBottom());

        // The adapter is set again on every call, so the position saved in onScroll is restored
        // afterwards.
        baseListView.setAdapter(valueListAdapter.adapter);

        setListShown(true);

        restoreScrollPosition();
    }

    private void restoreScrollPosition() {
        getListView().setSelectionFromTop(savedFirstPosition, savedTop);
    }

    // Update the titles with localized strings
    public void updateTitles() {
        String recentValuesTitle = String
                .format("%s %s",
                        RecentsStore.getLocalizedString(getActivity(), 185),
                        label);

        navigationCallbacks.setCount(recentValuesTitle,
                navigationCallbacks.getCount(this));

        recentsView.setText(RecentsStore
                .getLocalizedString(getActivity(), 189));

        fullListButton.setText(RecentsStore
                .getLocalizedString(getActivity(), 188));
    }

    // Handle clicks on items by popping the back stack and saving the data on the
    // stored recents
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // A value is delivered and stored only for a valid position with both the adapter and the
        // listener present, but the back action runs in every case.
        if (position >= 0 && valueListAdapter != null && resultListener != null) {
            ValueDescription item = valueListAdapter.getItem(position);

            resultListener.onValue(fieldKey, item);
            RecentsStore.addRecent(requireActivity(), fieldKey, item);
        }

        try {
            requireActivity().onBackPressed();
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(),
                    "Problem when popping backstack");
        }
    }

    private void bindFullListButton() {
        fullListButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFullList();
                    }
                });
    }

    private SearchView.OnQueryTextListener createSearchListener() {
        // Only a submitted query changes the filter; text changes are accepted but ignored.
        return new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        setFilter(query);
                        return true;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        return true;
                    }
                };
    }

    private TextView.OnEditorActionListener createEditorListener(MenuItem menuItem) {
        return (view, actionId, event) -> onEditorAction(menuItem, view, actionId, event);
    }

    /**
     * Handles only the keyboard search action: it clears focus from the search view and applies
     * the typed text. Any other action returns false so it is handled elsewhere.
     */
    private boolean onEditorAction(MenuItem item, TextView view, int actionId, KeyEvent event) {
        boolean handled = true;
        switch (actionId) {
            case EditorInfo.IME_ACTION_SEARCH:
                View actionView = item.getActionView();
                actionView.clearFocus();

                String filterTerm = view.getText().toString();
                setFilter(filterTerm);
                break;

            default:
                handled = false;
                break;
        }
        return handled;
    }

    protected void showFullList() {
        // Setting reachedEnd makes getLoadedCount return 0, so the load starts from the beginning,
        // and the paging state and saved position start again at the top; the recents header and
        // button are hidden if visible.
        reachedEnd = true;
        lastScrollEnd = 0;
        savedFirstPosition = 0;
        savedTop = 0;
        loadValues();

        if (recentsView.getVisibility() == View.VISIBLE) {
            recentsView.setVisibility(View.GONE);
            fullListButton.setVisibility(View.GONE);
        }
    }

    private void loadValues() {

        // Any running load is cancelled so only the newest request delivers a list.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        // Requests up to 100 values starting at getLoadedCount(), with the current filter; the
        // context is cast to ErrorListener for error reporting.
        loadTask = new GetValueListAsyncTask(getActivity(), this,
                taskIds, taskDetailIds, data, fieldKey,
                filterText, getLoadedCount(), 100, (ErrorListener) getActivity()
        ).execute();
    }

    private int getLoadedCount() {
        // The offset is 0 without an adapter or when reachedEnd is true; otherwise it is the
        // number of server values loaded, the adapter's row count less the blank entry, for
        // example 100 after one full page.
        return valueListAdapter == null
                ? 0
                : reachedEnd ? 0 : valueListAdapter.getCount() - 1;
    }

    // Tie the activity member variables to the execution context
    private void bindHosts(Context context) {

        navigationCallbacks = (FragmentCounter) context;
        resultListener = (ValueCallback) context;
    }

    private void showRecents() {
        // Recent values are read for this field only; an empty result goes straight to the full
        // list.
        List<ValueDescription> recentItems = RecentsStore.getRecents(requireActivity(), fieldKey);

        if (!recentItems.isEmpty()) {
            showValues(recentItems, true);
            recentsView.setVisibility(View.VISIBLE);
            fullListButton.setVisibility(View.VISIBLE);
        } else {
            showFullList();
        }

        pendingShow = false;
    }

    @Override
    public void onLoaded(boolean loading) {
        boolean showList = !loading;
        try {
            setListShown(showList);
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), "Problem setting list as shown");
        }
    }

    @Override
    public void onList(String field, List<? extends ValueDescription> data, String error) {
        try {
            // A non-empty error closes the screen by going back instead of showing a list.
            if (error != null && !error.isEmpty()) {
                requireActivity().onBackPressed();
            } else {
                loadTask = null;
                List<ValueDescription> updatedItems = (List<ValueDescription>) data;
                // A blank-code entry with a localized label is inserted at index 0 of the first
                // page only; the list is changed in place, so it must be mutable.
                if (reachedEnd) updatedItems.add(0, new ValueDescription("",
                        LocalizedStrings.getString(getActivity(), 136)));
                // Server pages are shown with no recents padding.
                showValues(updatedItems, false);
            }
        } catch (Exception err) {
            DebugLog.logDebug(getClass().getName(), "Problem updating adapter");
        }
    }

    public void setFilter(String filter) {
        // A new filter replaces the old one and reloads the full list from offset 0.
        filterText = filter;
        showFullList();
    }
}
