/*
 * Lets the user back up, restore and delete the app's local SQLite file "DBChicas" in the Google
 * Drive app folder, and hosts the settings screen. The backup menu item resets the state and calls
 * resumeSignIn. With a signed-in account that holds both Drive scopes, a chain of tasks runs:
 * requestSync, then fetchAppFolder, then queryBackupFiles. That chain fills backupFiles and
 * hasBackup and then opens showBackupDialog. The dialog's buttons lead to checkSignIn and
 * confirmBackup then uploadBackup, to confirmRestore then downloadFile, or to confirmDelete then
 * deleteFile. The int fields act as 0/1 flags shared by these callbacks. progressDialog is shown
 * by one step and dismissed by a later success or failure callback.
 */
package com.proyecto.malecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveClient;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class OpcionesActivity extends AppCompatActivity {
    DriveClient driveClient;
    DriveResourceClient driveResourceClient;
    /**
     * Completed in onActivityResult for request code 1, either with the DriveId returned in the
     * result intent or with an exception.
     */
    private TaskCompletionSource<DriveId> driveIdSource;
    /**
     * Each showLoadingDialog call stores its new dialog here, so every later dismiss call acts on
     * the most recently shown loading dialog.
     */
    private AlertDialog progressDialog;
    /**
     * accountEmail is set by resumeSignIn and used in the restore and delete prompts. backupSize
     * holds text such as "5kB", written by queryBackupFiles or uploadBackup and appended to the
     * success messages.
     */
    private String accountEmail, backupSize;
    /**
     * These are 0/1 flags. reloadRequested makes the end of the query chain, or resumeSignIn when
     * not signed in, reopen the backup dialog. connectFromBackup tells onActivityResult whether
     * sign-in came from the Connect button. uploadDone silences deleteFile's success dialog while
     * old copies are removed after an upload.
     */
    int signedIn, connectFromBackup, hasBackup, restoreRequested, uploadDone, reloadRequested;
    /**
     * Drive files found by queryBackupFiles, which appends to the list. The reload menu item
     * clears it first, and restore, delete and post-upload cleanup all iterate it.
     */
    ArrayList<DriveFile> backupFiles;

    /**
     * Rebuilds both clients for the given account. Every Drive call in this class goes through
     * these two fields, so this must run before requestSync, uploadBackup or any query.
     */
    private void initDriveClients(GoogleSignInAccount signInAccount) {
        // Build a drive client.
        driveClient = Drive.getDriveClient(getApplicationContext(), signInAccount);
        // Build a drive resource client.
        driveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
    }

    /**
     * Deletes one Drive file asynchronously. Both listeners are bound to this activity, so the
     * Tasks API drops them once the activity stops.
     */
    private void deleteFile(DriveFile driveFile) {
        final Task<Void> mDeleteTask = driveResourceClient.delete(driveFile);
        mDeleteTask.addOnSuccessListener(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // uploadDone is 1 while uploadBackup removes old copies after a new upload, and
                // then the upload's own success dialog stands in for these messages. Otherwise
                // each deleted file shows this confirmation.
                if(uploadDone != 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(OpcionesActivity.this);
                    builder.setTitle(R.string.BackupDialogGeneralInfoTitle);
                    builder.setMessage(getString(R.string.BackupDialogMsgEliminarOk));
                    // Close dialog on ok
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        mDeleteTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorBorrando, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Lists the app folder's children with MIME type text/plain, which is the type uploadBackup
     * gives its "DatosMC" files.
     */
    private void queryBackupFiles(DriveFolder folder) {
        // Create a query for backup files.
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.MIME_TYPE,"text/plain"))
                .build();
        // Query
        final Task<MetadataBuffer> mQueryResult = driveResourceClient.queryChildren(folder, query);
        mQueryResult.addOnSuccessListener(this, new OnSuccessListener<MetadataBuffer>() {
            @Override
            public void onSuccess(MetadataBuffer backups) {
                // A null or empty result leaves hasBackup at 0, so showBackupDialog neither
                // enables Restore nor adds Delete.
                if(backups != null && backups.getCount() > 0) {
                    hasBackup = 1;
                    for(int i=0; i<backups.getCount(); i++) {
                        // Uses integer division into kB and is overwritten on each pass, so the
                        // last file's size remains. For example, 3000 bytes gives 3000/1024 = 2,
                        // so the text is "2kB".
                        backupSize = String.valueOf((backups.get(i).getFileSize()/1024)) + "kB";
                        DriveFile backupFile = backups.get(i).getDriveId().asDriveFile();
                        backupFiles.add(backupFile);
                    }
                    // The buffer is released only after every entry has been read from it inside
                    // the loop.
                    backups.release();

                } else {
                    hasBackup = 0;
                }
                // Closes the loading dialog opened by resumeSignIn and opens the backup dialog
                // with the updated flags. The flag is cleared so that a later query does not
                // reopen the dialog.
                if(reloadRequested == 1) {
                    progressDialog.dismiss();
                    showBackupDialog();
                    reloadRequested = 0;
                }
            }
        });
        mQueryResult.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Ends the loading dialog that resumeSignIn showed, as the sync and folder steps do.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorListando, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmBackup(String accountEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.BackupDialogTitle);
        // The prompt is built as two resource strings around the account email.
        builder.setMessage(getString(R.string.BackupDialogMsg) + accountEmail + getString(R.string.BackupDialogMsg2));
        // Close dialog on ok
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The loading dialog opens before uploadBackup starts, and uploadBackup's success
                // and failure listeners both dismiss it.
                showLoadingDialog();
                uploadBackup();
                dialog.cancel();
            }
        });
        // Close dialog on cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Overwrites the local "DBChicas" file with the Drive copy, clears the stored advice, flags
     * the calendar for reload and discards the downloaded contents. A stream error fails the task,
     * so the failure toast shows instead of the success dialog.
     */
    private void downloadFile(DriveFile backupFile) {
        // Open file for read
        Task<Void> readTask = driveResourceClient.openFile(backupFile, DriveFile.MODE_READ_ONLY).continueWithTask(new Continuation<DriveContents, Task<Void>>() {
            // Runs once openFile completes; with no executor given, the Tasks API calls it on the
            // main thread, which the dialogs built below rely on. If opening failed,
            // task.getResult throws and readTask fails.
            @Override
            public Task<Void> then(Task<DriveContents> task) throws Exception {
                // Read backup from Drive
                DriveContents contents = task.getResult();
                InputStream is = null;
                // Copies in chunks of up to 1024 bytes. read returns -1 at end of stream, which
                // ends the loop.
                byte[] buffer = new byte[1024];
                int len = 0;
                try {
                    is = contents.getInputStream();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Get DB directory
                String dbDir = getApplicationContext().getDatabasePath("DBChicas").getParent();
                // For copying into internal DB
                File newDB = new File(dbDir, "DBChicas");
                // Open new file to copy
                OutputStream os = null;
                // createNewFile does nothing when the database file already exists. The
                // FileOutputStream then truncates it, so the Drive copy replaces the whole file.
                try {
                    newDB.createNewFile();
                    os = new FileOutputStream(newDB);
                    // Read all contents and write into internal DB file
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    os.flush();
                    os.close();
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Closes whichever streams were opened before rethrowing.
                    if (os != null) os.close();
                    if (is != null) is.close();
                    throw e;
                }
                // Close dialog on ok
                AlertDialog.Builder builder = new AlertDialog.Builder(OpcionesActivity.this);
                builder.setTitle(R.string.BackupDialogGeneralInfoTitle);
                // backupSize still holds the text set by queryBackupFiles, so the message shows
                // the size of the last listed backup.
                builder.setMessage(getString(R.string.BackupDialogMsgDescargarOk) + getString(R.string.BackupDialogMsgDescargarOkTam) + backupSize);
                builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // Closes the loading dialog opened by confirmRestore.
                progressDialog.dismiss();
                // Request DB data reload
                CalendarFragment.needsDataReload = 1;
                CalendarFragment.needsRunsReload = 1;
                // Clear advice if any after backup so it's not kept from previous calendar values
                DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext(), "DBChicas", null, 2);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.execSQL("UPDATE Chicas SET consejo='',fecha=''");
                db.close();
                // Discard downloaded copy after restore
                return driveResourceClient.discardContents(contents);
            }
        });
        // Registered without an activity, so this also runs after the activity stops. It covers
        // failures in opening, copying and discarding alike.
        readTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.BackupDialogMsgDescargarKO, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void confirmRestore(String accountEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.BackupDialogTitle);
        builder.setMessage(getString(R.string.BackupDialogMsgDesc) + accountEmail + getString(R.string.BackupDialogMsg2) + getString(R.string.BackupDialogMsg2Perder));
        // Close dialog on ok
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                showLoadingDialog();
                // Every listed file is downloaded to the same local path, so with several backups
                // the copy written last is what remains. Each completion also dismisses
                // progressDialog and shows its own dialog.
                for(DriveFile backupFile: backupFiles) {
                    downloadFile(backupFile);
                }
                dialog.cancel();
            }
        });
        // Close dialog on cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void confirmDelete(String accountEmail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.BackupDialogTitle);
        builder.setMessage(getString(R.string.BackupDialogMsgElim) + accountEmail + getString(R.string.BackupDialogMsg2));
        // Close dialog on ok
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // No loading dialog is shown. Each deleteFile reports its own result, since the
                // Delete button set uploadDone to 0.
                for(DriveFile backupFile: backupFiles) {
                    deleteFile(backupFile);
                }
                dialog.cancel();
            }
        });
        // Close dialog on cancel
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showLoadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflate loading dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_backup_loading, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.BackupDialogGeneralTitle);
        progressDialog = builder.create();
        progressDialog.show();
    }

    private void showBackupDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflate backup dialog
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_backup, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.BackupDialogGeneralTitle);
        builder.setMessage(R.string.BackupDialogGeneralInfo);
        // Not cancelable, so it closes only through its buttons or the dismiss calls in the Create
        // and Restore handlers.
        builder.setCancelable(false);
        // Buttons defined at layout_backup.xml
        Button btnCreate = dialogView.findViewById(R.id.btnBackupDialog);
        final Button btnRestore = dialogView.findViewById(R.id.btnBackupDialog2);
        // Restore is enabled here only when the last query found files, and Create only when
        // signed in. Otherwise both keep the enabled state set in layout_backup.
        if(hasBackup == 1) {
            btnRestore.setEnabled(true);
        }
        if(signedIn == 1) {
            btnCreate.setEnabled(true);
        }
        // The label and action depend on signedIn: when signed in this button signs out, otherwise
        // it connects.
        builder.setPositiveButton((signedIn == 1 ? R.string.BackupDialogGeneralDesconectar : R.string.BackupDialogGeneralConectar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (signedIn == 1) {
                    // Disconnect
                    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
                    // Signs out with the same scopes checkSignIn requests. signedIn becomes 0 at
                    // once, without waiting for the sign-out task.
                    GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(getApplicationContext(), gso);
                    mGoogleSignInClient.signOut();
                    signedIn = 0;
                    // Close dialog on ok
                    AlertDialog.Builder builder = new AlertDialog.Builder(OpcionesActivity.this);
                    builder.setTitle(R.string.BackupDialogGeneralInfoTitle);
                    builder.setMessage(getString(R.string.BackupDialogMsgDesconectarOk));
                    builder.setCancelable(false);
                    builder.setPositiveButton( R.string.ok , new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog ,int id){
                            dialog.cancel();
                        }
                    });
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();
                } else {
                    // Connect
                    connectFromBackup = 1;
                    // connectFromBackup = 1 makes onActivityResult reload the backup dialog rather
                    // than prompt for a backup. checkSignIn runs 1000 ms after this dialog is
                    // cancelled.
                    showLoadingDialog();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            checkSignIn();
                        }
                    }, 1000);
                }
                dialog.cancel();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Delete is offered only when a backup was found. uploadDone is reset so that each
        // deletion shows its confirmation.
        if(hasBackup == 1) {
            builder.setNeutralButton(R.string.BackupDialogGeneralEliminar, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    uploadDone = 0;
                    confirmDelete(accountEmail);
                    dialog.cancel();
                }
            });
        }
        final AlertDialog dialog = builder.create();
        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Create path: connectFromBackup = 0 makes a fresh sign-in continue to
                // confirmBackup. backupSize is reset before uploadBackup recomputes it.
                dialog.dismiss();
                // After dismiss get google account and create backup
                connectFromBackup = 0;
                backupSize = "0";
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkSignIn();
                    }
                }, 1000);
            }
        });
        // For restore
        btnRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // restoreRequested is set before the prompt; the download itself starts from
                // confirmRestore's OK button.
                if(hasBackup == 1) {
                    restoreRequested = 1;
                    confirmRestore(accountEmail);
                }
            }
        });
        dialog.show();
    }

    private void uploadBackup() {
        // Folder and contents tasks, both read again inside the continuation
        final Task<DriveFolder> getFolder = driveResourceClient.getAppFolder();
        final Task<DriveContents> createContents = driveResourceClient.createContents();
        // Create backup file in folder
        Task<DriveFile> creationTask = Tasks.whenAll(getFolder, createContents).continueWithTask(new Continuation<Void, Task<DriveFile>>() {
            @Override
            public Task<DriveFile> then(Task<Void> task) throws IOException {
                DriveFolder appFolder = getFolder.getResult();
                DriveContents contents = createContents.getResult();

                // Open file for write
                OutputStream os = contents.getOutputStream();

                // Original DB file
                String dbPath = getApplicationContext().getDatabasePath("DBChicas").getAbsolutePath();
                File dbFile = new File(dbPath);
                byte[] buffer = new byte[1024];
                FileInputStream fis = new FileInputStream(dbFile);
                int bytesRead;
                // size counts read calls, not bytes, and each read returns up to 1024 bytes. For
                // example, a 5000-byte file read in full chunks takes four reads of 1024 and one
                // of 904, so backupSize becomes "5kB".
                int size = 0;

                // Write all the contents to the new backup file and get the count for notifications
                try {
                    while ((bytesRead = fis.read(buffer))>0) {
                        os.write(buffer,0, bytesRead);
                        size++;
                    }
                } finally {
                    // The input stream is closed even when a write throws; that exception then
                    // fails creationTask.
                    fis.close();
                }
                backupSize = String.valueOf(size) + "kB";
                os.flush();
                os.close();
                // Customize metadata
                MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                        .setTitle("DatosMC")
                        .setMimeType("text/plain")
                        .setStarred(false)
                        .build();

                // Create the file in the Drive folder
                return driveResourceClient.createFile(appFolder, metadataChangeSet, contents);
            }
        });

        creationTask.addOnSuccessListener(this, new OnSuccessListener<DriveFile>() {
            @Override
            public void onSuccess(DriveFile driveFile) {
                // Set first so the deletions below stay silent. backupFiles was filled before this
                // upload, so the new file is not in it and is kept.
                uploadDone = 1;
                // Remove old copies
                for(DriveFile backupFile: backupFiles) {
                    deleteFile(backupFile);
                }
                // Close dialog on ok
                AlertDialog.Builder builder = new AlertDialog.Builder(OpcionesActivity.this);
                builder.setTitle(R.string.BackupDialogGeneralInfoTitle);
                builder.setMessage(getString(R.string.BackupDialogMsgCrearOk) + getString(R.string.BackupDialogMsgDescargarOkTam) + backupSize);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                // Closes the loading dialog opened by confirmBackup.
                progressDialog.dismiss();
            }
        });

        creationTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.BackupDialogMsgCrearKO, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // After sync start querying
    private void fetchAppFolder() {
        // Second step of the chain started by resumeSignIn. Like requestSync and queryBackupFiles,
        // its failure path dismisses the loading dialog and shows a toast.
        final Task<DriveFolder> mFolderTask = driveResourceClient.getAppFolder();
        mFolderTask.addOnSuccessListener(this, new OnSuccessListener<DriveFolder>() {
            @Override
            public void onSuccess(DriveFolder appFolder) {
                queryBackupFiles(appFolder);
            }
        });
        mFolderTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorObtenerApp, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Start syncing after sign in OK
    private void requestSync() {
        // Asks Drive to sync with the server before the app folder is read and queried.
        Task<Void> mSyncTask = driveClient.requestSync();
        mSyncTask.addOnSuccessListener(this, new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                Log.d("MALE", "RequestSync is OK");
                fetchAppFolder();
            }
        });
        mSyncTask.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("MALE", "RequestSync is FAIL");
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorConectandoIntentar, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Confirm backup if signed in, otherwise start sign in
    protected void checkSignIn() {
        // Both Drive scopes are required; an account missing either one is treated as not signed
        // in.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            // Sign in OK
            initDriveClients(signInAccount);
            String account = signInAccount.getEmail();
            signedIn = 1;
            // An account that is already signed in goes straight to the backup prompt, while
            // resumeSignIn loads the backup list instead.
            confirmBackup(account);
        } else {
            // Need to get sign in
            GoogleSignInOptions.Builder b = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
            b.requestScopes(Drive.SCOPE_FILE);
            b.requestScopes(Drive.SCOPE_APPFOLDER);
            b.requestEmail();
            // The sign-in screen asks for both scopes plus the email. Its result returns to
            // onActivityResult under request code 0.
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, b.build());
            // Request code 0
            startActivityForResult(googleSignInClient.getSignInIntent(), 0);
        }
    }

    // Check if connected and load backup state
    protected void resumeSignIn() {
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // When signed in, the loading dialog stays up until queryBackupFiles or a failing step
        // dismisses it.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            // Connection OK
            showLoadingDialog();
            initDriveClients(signInAccount);
            signedIn = 1;
            accountEmail = signInAccount.getEmail();
            requestSync();
        } else {
            // Not signed in: if a reload is pending, the backup dialog opens offering Connect,
            // with Create and Restore as the layout sets them.
            if(reloadRequested == 1) {
                // Need connection
                showBackupDialog();
                reloadRequested = 0;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            // Sign in result
            case 0:
                // Closes the loading dialog that the Connect path showed before starting sign-in.
                progressDialog.dismiss();
                // Both SettingsFragment flags are set for every sign-in result before resultCode
                // is checked, so they are set on cancel too.
                SettingsFragment.passCheckActive = 1;
                SettingsFragment.accessPending = 1;
                if (resultCode != RESULT_OK) {
                    Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorConectando, Toast.LENGTH_SHORT).show();
                    return;
                }
                Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(intent);
                // getSignedInAccountFromIntent returns an already completed task, so isSuccessful
                // can be checked at once.
                if (getAccountTask.isSuccessful()) {
                    // connectFromBackup is 0 on the Create path, which goes on to the backup
                    // prompt. The Connect path instead sets reloadRequested and reruns
                    // resumeSignIn, ending in a fresh backup dialog.
                    if (connectFromBackup != 1) {
                        // Signed in to create a backup
                        initDriveClients(getAccountTask.getResult());
                        signedIn = 1;
                        confirmBackup(getAccountTask.getResult().getEmail());
                    } else {
                        // Signed in from connect button, reload backup dialog
                        Toast.makeText(getApplicationContext(), R.string.BackupDialogMsgConectarOk, Toast.LENGTH_SHORT).show();
                        reloadRequested = 1;
                        resumeSignIn();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), R.string.BackupMsgErrorObtenerApp, Toast.LENGTH_SHORT).show();
                }
                break;
            // Request code 1 completes driveIdSource with the DriveId from the result, or fails it
            // when the result is not RESULT_OK.
            case 1:
                if (resultCode == RESULT_OK) {
                    DriveId driveId = intent.getParcelableExtra( "response_drive_id");
                    driveIdSource.setResult(driveId);
                } else {
                    driveIdSource.setException(new RuntimeException("Unable to open file"));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // To block screenshots
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Open preferences
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        // All shared flags start at 0 and the file list starts empty.
        signedIn = 0;
        connectFromBackup = 0;
        hasBackup = 0;
        uploadDone = 0;
        reloadRequested = 0;
        backupFiles = new ArrayList<>();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Help
        menu.add(0, 0, 1, R.string.AyudaMenu).setTitle(R.string.AyudaMenu).
                setIcon(R.drawable.action_ayuda2).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Reload backup menu
        menu.add(0, 1, 0, R.string.BackupMenu).setTitle(R.string.BackupMenu).setIcon(R.drawable.ic_backup).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 0:
                startActivity(new Intent(this, AyudaOpciones.class));
                return true;
            case 1:
                // Reload dialog and data from scratch
                reloadRequested = 1;
                backupSize = "0";
                signedIn = 0;
                connectFromBackup = 0;
                hasBackup = 0;
                uploadDone = 0;
                backupFiles.clear();
                resumeSignIn();
                return true;
            case android.R.id.home:
                // Home finishes the activity, playing any shared-element return transition.
                supportFinishAfterTransition();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
