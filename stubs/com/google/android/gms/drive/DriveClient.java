// Stand-in for the Drive API's DriveClient: files live only on this machine, so there is nothing
// to sync and requestSync always succeeds.
package com.google.android.gms.drive;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DriveClient {
    DriveClient() {
    }

    public Task<Void> requestSync() {
        return Tasks.forResult(null);
    }
}
