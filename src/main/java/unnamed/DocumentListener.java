package unnamed;

import com.pelbefen.tasks.entity.DocumentInfo;

public interface DocumentListener {
    /**
     * readOnly tells the handler whether the opened document may be edited.
     */
    void onDocumentClicked(String title, DocumentInfo document, boolean readOnly);

    void setLoading(boolean loading);

    boolean isAvailable();
    
    boolean isReadOnly();
}
