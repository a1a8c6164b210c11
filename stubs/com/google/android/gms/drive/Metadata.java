// Stand-in for the Drive API's Metadata: title, MIME type and real size of a file kept by the
// local Drive stand-in.
package com.google.android.gms.drive;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final String mimeType;
    private final long fileSize;

    Metadata(DriveId driveId, String title, String mimeType, long fileSize) {
        this.driveId = driveId;
        this.title = title;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public String getTitle() {
        return title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }
}
