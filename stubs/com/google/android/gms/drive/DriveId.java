// Stand-in for the Drive API's DriveId: the path of a file or folder kept by the local Drive
// stand-in; Parcelable so it can travel in an Intent.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class DriveId implements Parcelable {
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    /**
     * asDriveFolder is package-private in this stub, so app code cannot call it, while the
     * library's DriveId offers it publicly.
     */
    DriveFolder asDriveFolder() {
        return new DriveFolder() {
            @Override
            public DriveId getDriveId() {
                return DriveId.this;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId(" + file.getName() + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the file path is parcelled, so an id read back on another device or app install
        // names a path that may not exist there.
        dest.writeString(file.getPath());
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(new File(in.readString()));
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
