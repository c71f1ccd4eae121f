package unnamed;

import com.pelbefen.tasks.entity.DocumentInfo;

public interface DocumentListener {
    /**
     * thumbnail tells the handler whether the document came from the thumbnail pass.
     */
    void onDocumentReceived(String documentId, DocumentInfo document, boolean thumbnail);

    void refresh(boolean thumbnail);

    boolean needsRefresh();
    
    boolean canOpenDocument();
}
