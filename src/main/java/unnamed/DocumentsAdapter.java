/*
 * Feeds a SimpleAdapter with one row per attached document, showing its label and a counter such
 * as "02/05". The getView override adds a preview and a loading or error state to each row. The
 * documents list and the rows list are kept in step: setDocuments replaces the documents, rebuilds
 * the rows in place and only then notifies the adapter. Tapping a row opens the locally stored
 * file through a view intent, or starts a download task when the file is missing, and both paths
 * need an active session.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.pelbefen.tasks.asynctask.GetDocumentAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.screen.MainApplication;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentsAdapter {

    /**
     * Pads to at least two digits, so 3 becomes "03"; a value of 100 or more prints every digit.
     */
    private static final DecimalFormat twoDigitFormat = new DecimalFormat("00");

    /**
     * Given to the list view. It reads the rows list directly, which is why rows is refilled and
     * never replaced.
     */
    public SimpleAdapter adapter;
    private final List<Map<String, String>> rows;
    /**
     * When true, rows keep their click listener but are made unclickable.
     */
    private boolean locked;
    private List<DocumentInfo> documents;
    /**
     * Keys and view ids pair up by index: the label key fills documents_info and the counter key
     * fills documents_number.
     */
    private String[] fromKeys;
    private int[] toIds;
    private final Activity activity;
    private final DocumentListener callback;
    private final ErrorListener messageHandler;

    public DocumentsAdapter(Activity activity, DocumentListener callback, ErrorListener messageHandler, List<DocumentInfo> documents, boolean locked) {
        this.locked = locked;
        this.activity = activity;
        this.callback = callback;
        this.messageHandler = messageHandler;
        this.documents = new ArrayList<>();

        if (documents != null) {
            replaceDocuments(documents);
        }

        // Keys, ids and rows must all exist before createAdapter, which hands all three to
        // SimpleAdapter.
        initKeys();
        initIds();
        rows = new ArrayList<>();
        buildRows();
        createAdapter();
    }

    /**
     * Rows are rebuilt before notifyDataSetChanged, so the adapter never redraws with counters
     * from the old list.
     */
    public void setDocuments(List<DocumentInfo> documents, boolean locked) {
        this.locked = locked;
        replaceDocuments(documents);
        buildRows();
        adapter.notifyDataSetChanged();
    }

    /**
     * A null argument leaves the list empty rather than keeping the old documents.
     */
    private void replaceDocuments(List<DocumentInfo> documents) {
        if (this.documents != null) {
            this.documents.clear();
        } else {
            this.documents = new ArrayList<>();
        }

        if (documents != null) {
            this.documents.addAll(documents);
        }
    }

    public void bindDocument(int position, View view, Bitmap preview) {
        DocumentInfo documentInfo = documents.get(position);

        // Only the last document hides its arrow; with three documents, positions 0 and 1 show it.
        boolean lastItem = (position == (documents.size() - 1));
        view.findViewById(R.id.documents_arrow).setVisibility(lastItem ? View.GONE : View.VISIBLE);

        ImageView previewView = view.findViewById(R.id.document_preview);
        View progressView = view.findViewById(R.id.document_progress);

        // Each bind starts with the preview shown. Checks run in order: local file present, then
        // an earlier request already made (its failure keeps the error icon), then automatic
        // download.
        boolean failed = false;
        progressView.setVisibility(View.INVISIBLE);
        previewView.setVisibility(View.VISIBLE);
        // Without an active session none of these checks run, so the row keeps the plain preview
        // set below.
        if (MainApplication.sessionActive) {
            String fileName = TasksProviderAuthority.getInstance().buildFileName(documentInfo.documentId, documentInfo.mimeType);
            if (TasksProviderAuthority.getInstance().fileExists(activity, fileName)) {
                progressView.setVisibility(View.INVISIBLE);
                previewView.setVisibility(View.VISIBLE);
            } else if (documentInfo.requestedFileContent) {
                previewView.setImageResource(R.drawable.ic_documenterror);
                failed = true;
                progressView.setVisibility(View.INVISIBLE);
                previewView.setVisibility(View.VISIBLE);
            } else if (new TasksSettingsScreen(activity).isAutomaticDownloadEnabled()) {
                progressView.setVisibility(View.VISIBLE);
                previewView.setVisibility(View.INVISIBLE);
            }
        }

        if (failed) {
            // The error icon set above stays.
        } else if (preview != null) {
            Point screenSize = UiUtils.getScreenSize(activity);
            // The thumbnail is scaled to 70% of the shorter screen side; on a 1080 by 1920 screen
            // that is 756 pixels.
            int size = Math.round(Math.min(screenSize.x, screenSize.y) * 0.7f);
            previewView.setImageBitmap(BitmapUtils.scaleBitmap(preview, size));
        } else {
            previewView.setImageResource(R.drawable.ic_document);
        }

        // setClickable has to come after setOnClickListener, because setOnClickListener makes the
        // view clickable again. In the reverse order, locked rows would stay tappable.
        view.setOnClickListener(createClickListener(position));
        view.setClickable(!locked);
    }

    private View.OnClickListener createClickListener(int position) {
        return (v) -> openDocument(position, v);
    }

    private void openDocument(int position, View view) {
        if (MainApplication.sessionActive) {
            View progressView = view.findViewById(R.id.document_progress);
            DocumentInfo documentInfo = documents.get(position);
            String fileName = TasksProviderAuthority.getInstance().buildFileName(documentInfo.documentId, documentInfo.mimeType);
            if (TasksProviderAuthority.getInstance().fileExists(activity, fileName)) {
                try {
                    // The view intent comes from TasksProviderAuthority for the stored document id
                    // and MIME type. When no app can handle it, the error listener, if there is
                    // one, gets a localized message.
                    activity.startActivity(TasksProviderAuthority.getInstance().createViewIntent(activity, documentInfo.documentId, documentInfo.mimeType));
                } catch (ActivityNotFoundException e) {
                    if (messageHandler != null) {
                        messageHandler.onError(RecentsStore.getLocalizedString(activity, 182));
                    }
                }
            } else {
                // The row's spinner shows at once, and callback and messageHandler are handed to
                // the download task.
                progressView.setVisibility(View.VISIBLE);
                new GetDocumentAsyncTask(activity, callback, messageHandler, documentInfo.documentId, false, true).execute();
            }
        } else {
            if (messageHandler != null) {
                messageHandler.onError(RecentsStore.getLocalizedString(activity, 180));
            }
        }
    }

    private void createAdapter() {
        adapter = new SimpleAdapter(activity, rows, R.layout.attached_documents_info_child, fromKeys, toIds) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View childView = super.getView(position, convertView, parent);

                LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                if (childView == null) {
                    childView = inflater.inflate(R.layout.attached_documents_info_child, parent, false);
                }

                ViewGroup.LayoutParams params = childView.getLayoutParams();

                // Each row is stretched to the full height of its parent, so one document fills
                // the visible area at a time.
                params.height = parent.getHeight();
                childView.setLayoutParams(params);

                // The preview is decoded from the document's base64 fileContent on every getView
                // call; it is not cached.
                Bitmap preview = BitmapUtils.decodeBase64(documents.get(position).fileContent);

                bindDocument(position, childView, preview);

                return childView;
            }

        };
    }

    private void initKeys() {
        fromKeys = new String[]{"AttachedDocumentsInfoText", "AttachedDocumentsNumbers"};
    }

    private void initIds() {
        toIds = new int[]{R.id.documents_info, R.id.documents_number};
    }

    /**
     * Three documents give the counters "01/03", "02/03" and "03/03".
     */
    private void buildRows() {
        rows.clear();
        if (documents == null) return;
        int size = documents.size();
        for (int i = 0; i < size; i++) {
            String label = documents.get(i).label;
            String numbers = String.format("%s/%s", twoDigitFormat.format(i + 1), twoDigitFormat.format(size));
            rows.add(createRow(label, numbers));
        }
    }

    /**
     * These keys must match fromKeys, or SimpleAdapter shows empty text in those views.
     */
    private HashMap<String, String> createRow(String text, String numbers) {
        HashMap<String, String> row = new HashMap<>();
        row.put("AttachedDocumentsInfoText", text);
        row.put("AttachedDocumentsNumbers", numbers);
        return row;
    }
}
