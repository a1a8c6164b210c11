// Stand-in for the Drive API's DriveFile: a file in the local Drive stand-in's app folder.
package com.google.android.gms.drive;

public interface DriveFile extends DriveResource {
    int MODE_READ_ONLY = 268435456;
}
