// Stand-in for the Drive API's DriveFolder: the local Drive stand-in's app folder (a directory).
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
}
