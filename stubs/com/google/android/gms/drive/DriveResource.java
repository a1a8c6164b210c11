// Stand-in for the Drive API's DriveResource: a file or folder of the local Drive stand-in,
// known by its DriveId.
package com.google.android.gms.drive;

public interface DriveResource {
    DriveId getDriveId();
}
