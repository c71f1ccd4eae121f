/*
 * Abstract list screen for picking one value, with a search box in the action bar. Arguments read
 * in onCreate set the title, type-ahead mode, minimum search length, whether a custom value header
 * row is shown and the selected id. Each search change goes through applyFilter: without
 * type-ahead the full list is filtered locally and the adapter is rebuilt, while type-ahead either
 * clears and reloads the list for short text or leaves the update to the subclass through
 * notifyItemsChanged. A click resolves a row, or the typed custom value, into a ValueDescription,
 * passes it to the host's ValueCallback and navigates back. The host context must implement
 * FragmentCounter and ValueCallback.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SearchListFragment extends BaseListFragment implements ListCallback
{
    /**
     * Set to an empty string in onCreate and never set to null afterwards, because applyFilter
     * ignores null text.
     */
    protected String searchText;
    private String title;
    private TextView headerView;
    private String selectedValueId;
    private boolean allowCustomCase;
    private int minCharacters;
    private boolean typeAhead;
    private String lastSearch;
    private List<? extends ValueDescription> items;
    /**
     * Rebuilt by filterItems from items and given to each new adapter in loadItems.
     */
    private List<ValueDescription> filteredItems;
    private ValueCallback selectionHandler;
    private FragmentCounter fragmentCounter;

    protected String valueType;

    @Override
    protected void onContextReady(Context context)
    {
        // The host screen keeps the title count and takes the chosen value.
        fragmentCounter = (FragmentCounter) context;
        // Both casts throw ClassCastException if the host does not implement the interface.
        selectionHandler = (ValueCallback) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DebugLog.logVerbose(getClass().getName(), "onCreate");

        setHasOptionsMenu(true);
        // Must be set before onResume calls applyFilter, which calls trim and length on it.
        searchText = "";
        readArguments();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        UiUtils.setSoftInputHidden(requireActivity().getWindow());

        // On each resume the title count is refreshed and the current search is applied again, as
        // a text change.
        fragmentCounter.setCount(title, fragmentCounter.getCount(this));
        applyFilter(searchText, true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Clearing first keeps repeated prepare calls from adding the search item twice.
        menu.clear();
        requireActivity().getMenuInflater().inflate(R.menu.search, menu);

        MenuItem item = menu.findItem(R.id.search);
        AppUtils.setupSearchView(requireActivity(), item, createSearchListener(), createEditorListener(item));
        setupSearchItem(item);

        super.onPrepareOptionsMenu(menu);
    }

    private void setupSearchItem(MenuItem item)
    {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The search view is expanded and focused as soon as the menu is prepared, so the screen
        // opens in search mode.
        item.expandActionView();
        item.getActionView().requestFocus();
    }

    @Override
    public void onListItemClick(ListView l, View view, int position, long id)
    {
        super.onListItemClick(l, view, position, id);

        if (items != null)
        {
            ValueDescription selectedValue = null;
            if (id >= 0)
            {
                try
                {
                    // The row id indexes filteredItems only while the trimmed search text is
                    // non-empty; otherwise it indexes the full list. The custom header row has id
                    // -1 and never gets here.
                    selectedValue = searchText.trim().length() > 0 ? filteredItems.get((int)id) : items.get((int)id);
                }
                catch (IndexOutOfBoundsException e)
                {
                    DebugLog.logDebug(getClass().getName(), "No selection is done: " + e);
                }
            }

            // When no row resolved, because of a header click or an index out of range, the typed
            // custom value from the header is used, or an empty value while the header shows its
            // placeholder.
            if (selectedValue == null) selectedValue = new ValueDescription(getSelectedValue(), "");

            try
            {
                // A failing callback is only logged; the back navigation below runs anyway.
                selectionHandler.onValue(valueType, selectedValue);
            }
            catch (Exception e)
            {
                DebugLog.logDebug(getClass().getName(), "Error updating value: " + e.getMessage());
            }
        }

        // Runs even when items is null, so every click leaves the screen.
        requireActivity().onBackPressed();
    }

    private SearchView.OnQueryTextListener createSearchListener()
    {
        return new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String searchText)
            {
                // Submit passes false, so in type-ahead mode it skips the minimum-length check and
                // always goes to notifyItemsChanged.
                applyFilter(searchText, false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String searchText)
            {
                applyFilter(searchText, true);
                return true;
            }
        };
    }

    private TextView.OnEditorActionListener createEditorListener(MenuItem item)
    {
        return (v, actionId, event) -> onEditorAction(item, v, actionId, event);
    }

    private boolean onEditorAction(MenuItem item, TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH)
        {
            // The keyboard search action clears focus and filters the same way a submit does.
            item.getActionView().clearFocus();
            applyFilter(v.getText().toString(), false);

            handled = true;
        }
        return handled;
    }

    @Override
    public void onLoaded(boolean showList)
    {
        // The flag is inverted before it reaches setListShown: onLoaded(false) passes true, and
        // onLoaded(true) passes false.
        showList = !showList;
        try
        {
            setListShown(showList);
        }
        catch (Exception e)
        {
            DebugLog.logDebug(getClass().getName(), "Problem setting list as shown");
        }
    }

    public String loadItems(boolean fetchAgain)
    {
        String error = "";
        try
        {
            // Items are created lazily, so an empty list is used when none were loaded.
            if (items == null) items = new ArrayList<>();

            if (fetchAgain)
            {
                // Reloading empties items, and filterItems then leaves filteredItems empty.
                items.clear();
                filterItems();
            }

            // Through the inverted flag, this passes true to setListShown.
            onLoaded(false);
            // A new adapter is built on every call from filteredItems, the selected id and the
            // search text. On success the method returns an empty string, otherwise "ERROR: "
            // followed by the exception message.
            setListAdapter(new TwoLineListAdapter(getActivity(), filteredItems, selectedValueId, searchText).adapter);
            scrollToSelection();
        }
        catch (Exception e)
        {
            DebugLog.logDebug(getClass().getName(), e.toString());
            error = String.format(Locale.getDefault(), "ERROR: %s", e.getMessage());
        }

        return error;
    }

    private void applyFilter(String newText, boolean searchTermIsLonger)
    {
        // A null text keeps the previous search.
        if (newText != null) searchText = newText;

        if (!typeAhead)
        {
            filterItems();
            loadItems(false);
        }
        else
        {
            // Example with minCharacters 3: typing "ab" gives length 2 < 3, so the list is cleared
            // and reloaded empty; typing "abc" stores it as lastSearch and asks the subclass to
            // update.
            if (searchTermIsLonger && searchText.length() < minCharacters)
            {
                lastSearch = "";
                loadItems(true);
            }
            else
            {
                lastSearch = searchText;
                notifyItemsChanged();
                onLoaded(true);
            }
        }

        // The header row is refreshed after every filter so it shows the current text.
        if (allowCustomCase) setupHeader();
    }

    protected abstract void notifyItemsChanged();

    protected void readArguments()
    {
        // The defaults for missing keys match the values used when no arguments exist at all.
        Bundle args = getArguments();

        if (args != null)
        {
            title = args.getString("com.pelbefen.screens.KEY_TITLE", "");
            typeAhead = args.getBoolean("com.pelbefen.screens.KEY_TYPE_AHEAD", false);
            valueType = args.getString("com.pelbefen.screens.KEY_TYPE", "");
            minCharacters = args.getInt("com.pelbefen.screens.KEY_MIN_CHARACTERS_FOR_SEARCHING", 0);
            allowCustomCase = args.getBoolean("com.pelbefen.screens.KEY_ALLOW_CUSTOM_CASE", false);
            selectedValueId = args.getString("com.pelbefen.screens.KEY_SELECTED_VALUE_ID", "");
        }
        else
        {
            title = "";
            typeAhead = false;
            valueType = "";
            minCharacters = 0;
            allowCustomCase = false;
            selectedValueId = "";
        }
    }

    @SuppressLint("InflateParams")
    private void setupHeader()
    {
        // Failures, such as no list view yet, are logged instead of thrown.
        try
        {
            // The header is inflated and added only while the list has no header views; otherwise
            // the view kept in the field is reused.
            if (getListView().getHeaderViewsCount() == 0)
            {
                headerView = (TextView)getActivity().getLayoutInflater().inflate(R.layout.value_list_custom, null);
                getListView().addHeaderView(headerView);
            }
            updateHeaderText();
        }
        catch (Exception e)
        {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
    }

    private void updateHeaderText()
    {
        if (headerView != null)
        {
            // The header reads string 137 followed by either string 136 for an empty search or the
            // search text in angle brackets. getSelectedValue parses this same text back.
            String valueDescription = searchText.isEmpty() ? LocalizedStrings.getString(getActivity(), 136) : String.format("<%s>", searchText);
            headerView.setText(String.format("%s %s", LocalizedStrings.getString(getActivity(), 137), valueDescription));
        }
    }

    private String getSelectedValue()
    {
        // Example: a header ending in "<abc>" gives "abc"; a header showing the placeholder gives
        // "".
        String value = extractValue(getHeaderText());
        return isPlaceholder(value) ? "" : value;
    }

    private String getHeaderText()
    {
        return headerView != null ? headerView.getText().toString() : "";
    }

    private String extractValue(String value)
    {
        // Takes the text between the first "<" and the first ">". Without a "<", indexOf gives -1,
        // so the text runs from the start up to ">".
        return hasValueMarker(value) ? value.substring((value.indexOf("<") + 1), value.indexOf(">")) : value;
    }

    private boolean hasValueMarker(String value)
    {
        return value.contains(">");
    }

    private boolean isPlaceholder(String value)
    {
        // The placeholder goes through extractValue too, so both sides are compared in the same
        // form; compareTo == 0 means exact equality.
        return value.compareTo(extractValue(LocalizedStrings.getString(getActivity(), 136))) == 0;
    }

    private void scrollToSelection()
    {
        try
        {
            // The -1 from findSelectedIndex is passed on as is, and any exception is logged.
            getListView().smoothScrollToPosition(findSelectedIndex());
        }
        catch (Exception e)
        {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
    }

    private int findSelectedIndex()
    {
        if (items != null)
        {
            for (int i = 0; i < items.size(); i++)
            {
                if (isItemSelected(items.get(i)))
                {
                    // The index is counted in the full items list, and 1 is added for the header
                    // row when custom values are allowed.
                    return allowCustomCase ? (i + 1) : i;
                }
            }
        }

        return -1;
    }

    protected abstract boolean isItemSelected(ValueDescription item);

    private void filterItems()
    {
        filteredItems = new ArrayList<>();
        if (items != null)
        {
            // Whitespace-only text counts as empty and keeps a copy of all items.
            if (searchText.trim().length() == 0) filteredItems = new ArrayList<>(items);
            else
            {
                for (ValueDescription item : items)
                {
                    // Case-insensitive substring match on value or description, with null items
                    // skipped. Example: the search "Ab" matches the value "CABIN".
                    if (item != null && (item.value.toLowerCase().contains(searchText.toLowerCase()) ||
                            item.description.toLowerCase().contains(searchText.toLowerCase())))
                    {
                        filteredItems.add(item);
                    }
                }
            }
        }
    }
}
