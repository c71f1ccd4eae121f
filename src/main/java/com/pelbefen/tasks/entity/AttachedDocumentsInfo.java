/*
 * Groups a task's attached documents with the id of the one marked primary; nothing here checks
 * that this id names a document in the list. The list object is created once and kept.
 * setDocuments clears and refills it, so references obtained from getDocuments see later
 * replacements. updateFileContentFromDocumentInfo finds a document by id and either copies
 * received content into it or flags that its content was requested. Instances also come from a
 * Parcel, read in writeToParcel's order, or as deep copies built through DocumentInfo's copy
 * constructor.
 */
package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppUtils;

/*
* The object that holds the tasks's attached documents. One of the documents will be the
* primary document.
*
* */
public class AttachedDocumentsInfo implements Parcelable {
    //-----------------------------------------------------------------------------------
    // Members region.
    //-----------------------------------------------------------------------------------
    public String primaryDocumentId;
    /**
     * Final, with contents swapped in place rather than the list being reassigned.
     */
    private final List<DocumentInfo> mDocuments;

    //-----------------------------------------------------------------------------------
    // Constructors region.
    //-----------------------------------------------------------------------------------
    public AttachedDocumentsInfo(String aPrimaryDocumentId, List<DocumentInfo> aDocuments) {
        primaryDocumentId = aPrimaryDocumentId;
        // Must exist before setDocuments runs, because that method clears it.
        mDocuments = new ArrayList<DocumentInfo>();
        setDocuments(aDocuments);
    }

    public AttachedDocumentsInfo(Parcel aSource) {
        this.primaryDocumentId = aSource.readString();
        mDocuments = new ArrayList<DocumentInfo>();
        aSource.readTypedList(mDocuments, DocumentInfo.CREATOR);
    }

    /**
     * Each DocumentInfo is rebuilt through its copy constructor, so the copy's file content flags
     * can change without touching the source.
     */
    public AttachedDocumentsInfo(AttachedDocumentsInfo aSource) {
        primaryDocumentId = aSource.primaryDocumentId;
        mDocuments = new ArrayList<DocumentInfo>();
        for (DocumentInfo document : aSource.getDocuments()) {
            mDocuments.add(new DocumentInfo(document));
        }
    }

    //-----------------------------------------------------------------------------------
    // Public methods region.
    //-----------------------------------------------------------------------------------
    public List<DocumentInfo> getDocuments() {
        return mDocuments;
    }
    public void setDocuments(List<DocumentInfo> aDocuments) {
        mDocuments.clear();
        // A null argument leaves the list empty rather than failing.
        if (aDocuments != null) {
            mDocuments.addAll(aDocuments);
        }
    }
    // Copies the received content into the matching document, or marks it as requested when no content was received
    public void updateFileContentFromDocumentInfo(String documentId, DocumentInfo documentInfo, boolean contentReceived){
        for(DocumentInfo document : getDocuments()){
            // Exact, case-sensitive id match. Every document id must be non-null or compareTo
            // throws. If no id matches, nothing changes.
            if (document. documentId.compareTo(documentId)!=0) continue;
            // Content is copied only when it was received and the incoming size is above zero.
            // Received-but-empty content leaves the document unchanged.
            if (documentInfo!=null && documentInfo.dataSize>0 && contentReceived)
                document.fileContent = documentInfo.fileContent;
            if(!contentReceived){
                document.requestedFileContent = true;
            }
            // Stops after the first document with this id, so later duplicates are never updated.
            break;
        }
    }


//-----------------------------------------------------------------------------------
    // Parcelable implementation region.
    //-----------------------------------------------------------------------------------
    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order the Parcel constructor reads: primary id, then documents.
        dest.writeString(primaryDocumentId);
        dest.writeTypedList(mDocuments);
    }
    public static final Creator<AttachedDocumentsInfo> CREATOR = new Creator<AttachedDocumentsInfo>() {
        @Override
        public AttachedDocumentsInfo createFromParcel(Parcel source) {
            return new AttachedDocumentsInfo(source);
        }

        @Override
        public AttachedDocumentsInfo[] newArray(int size) {
            return new AttachedDocumentsInfo[size];
        }
    };

    //-----------------------------------------------------------------------------------
    // Overrided methods region.
    //-----------------------------------------------------------------------------------
    @Override
    public boolean equals(Object aComparedObject) {
        // Depends on document order, since the lists are compared element by element through
        // AppUtils.listsEqual.
        boolean result = false;
        if (aComparedObject instanceof AttachedDocumentsInfo)
        {
            final AttachedDocumentsInfo that = (AttachedDocumentsInfo)aComparedObject;
            result =
                    AppUtils.stringsEqual(primaryDocumentId, that.primaryDocumentId) &&
                    AppUtils.listsEqual(mDocuments , that.getDocuments());
        }
        return result;
    }
}
