package com.pelbefen.tasks.entity;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.AppUtils;

/**
 * This class holds information about a document associated to a Layout detail.
 *
 */
public class DocumentInfo implements Parcelable {

    /**
     * ID of the document.
     */
    public String documentId;
    /**
     * IANA media type of the document.
     */
    public String mimeType;
    /**
     * Data size of the document.
     */
    public int dataSize;
    /**
     * String describing the document.
     */
    public String label;
    /**
     * Indicates if the document has an image thumbnail.
     */
    public boolean hasThumbnail;
    /**
     * Document's file content.
     */
    public String fileContent;
    /**
     * Indicates if the document content was requested.
     */
    public boolean requestedFileContent;

    public DocumentInfo(final String documentId,
                        final String mimeType,
                        final int dataSize,
                        final String label,
                        final boolean hasThumbnail,
                        final String fileContent) {
        this.documentId = documentId;
        this.mimeType = mimeType;
        this.dataSize = dataSize;
        this.label = label;
        this.hasThumbnail = hasThumbnail;
        this.fileContent = fileContent;
        requestedFileContent = false;
    }

    /**
     * Creates a new object inflating it from a received Parcel. The creation order must match
     * the one used in {@link #writeToParcel(Parcel, int)}}.
     *
     * @param source parcel containing the class information.
     */
    public DocumentInfo(final Parcel source) {
        // Arguments are read in writeToParcel order. requestedFileContent is written last and so
        // is read after the constructor call, which resets it to false.
        this(source.readString(),
                source.readString(),
                source.readInt(),
                source.readString(),
                ((Boolean) source.readValue(Boolean.class.getClassLoader())),
                source.readString());
        requestedFileContent = (Boolean) source.readValue(Boolean.class.getClassLoader());
    }

    /**
     * Creates a new DocumentInfo object copying all values from another.
     *
     * @param clonePattern pattern to create the cloned object from.
     */
    public DocumentInfo(final DocumentInfo clonePattern) {
        // requestedFileContent is not copied and is always false in the clone.
        this(clonePattern.documentId,
                clonePattern.mimeType,
                clonePattern.dataSize,
                clonePattern.label,
                clonePattern.hasThumbnail,
                clonePattern.fileContent);
    }

    public static final Creator<DocumentInfo> CREATOR = new Creator<DocumentInfo>() {
        @Override
        public DocumentInfo createFromParcel(final Parcel source) {
            return new DocumentInfo(source);
        }

        @Override
        public DocumentInfo[] newArray(final int count) {
            return new DocumentInfo[count];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order here must match the Parcel constructor. Both flags are written with writeValue and
     * read back with readValue.
     */
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(documentId);
        parcel.writeString(mimeType);
        parcel.writeInt(dataSize);
        parcel.writeString(label);
        parcel.writeValue(hasThumbnail);
        parcel.writeString(fileContent);
        parcel.writeValue(requestedFileContent);
    }

    @Override
    public boolean equals(Object o) {
        boolean areEqual = false;

        if (o != null && o instanceof DocumentInfo) {
            DocumentInfo docInfo = (DocumentInfo) o;
            // Neither fileContent nor requestedFileContent takes part in equality.
            areEqual = AppUtils.stringsEqual(this.documentId, docInfo.documentId) &&
                    AppUtils.stringsEqual(this.mimeType, docInfo.mimeType) &&
                    (this.dataSize == docInfo.dataSize) &&
                    AppUtils.stringsEqual(this.label, docInfo.label) &&
                    (this.hasThumbnail == docInfo.hasThumbnail);
        }

        return areEqual;
    }

}
