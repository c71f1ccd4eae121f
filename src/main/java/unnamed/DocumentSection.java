/*
 * Shows a list of documents in the task section list and snaps the list to a whole item whenever
 * scrolling stops. setDocuments can be called again to swap in new documents. The adapter and the
 * list view are created once and then reused.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DocumentInfo;

import java.util.List;

public class DocumentSection extends BaseSection {
    private final DocumentListener listener;
    private final ErrorListener source;
    
    private DocumentsAdapter documentAdapter;
    private ListView listView;

    public DocumentSection(Activity activity, DocumentListener listener, ErrorListener source,
            String title, List<DocumentInfo> documents, boolean isArchived) {
        super(activity, title);
        this.listener = listener;
        this.source = source;
        setDocuments(documents, isArchived);
    }

    public void setDocuments(List<DocumentInfo> documents, boolean isArchived) {
        // The adapter is built once; later calls only hand it the new documents and the archived
        // flag.
        if (documentAdapter == null) {
            documentAdapter = new DocumentsAdapter(activity, listener, source, documents, isArchived);
        }
        else {
            documentAdapter.setDocuments(documents, isArchived);
        }
        
        // The list view is looked up and given the adapter only once. If the layout has no
        // task_section_listview, the lookup is tried again on the next call.
        if (listView == null) {
            listView = view.findViewById(R.id.task_section_listview);
            if (listView != null) {
                listView.setAdapter(documentAdapter.adapter);
            }
        }
        
        // The scroll listener is set again on every call and replaces the earlier one.
        if (listView != null)
            setupScrollListener(listView);
    }
    
    private void setupScrollListener(final ListView listView) {
        listView.setOnScrollListener(
                new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            // If more than half of the first visible row is above the list's top,
                            // the next row is selected. For a row 100 high, a top of -60 gives 60
                            // > 50, so first + 1 is selected, while a top of -40 keeps first. With
                            // no visible child, first is kept.
                            View child = listView.getChildAt(0);
                            final int first = listView.getFirstVisiblePosition();
                            // check if the first item is scrolled 'behind' the border of the list
                            int index = child != null && -child.getTop() > child.getHeight() / 2
                                    ? first + 1 : first;
                            listView.setSelection(index);
                        }
                    }
        
                    @Override
                    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    }
                }
        );
    }
    
}
