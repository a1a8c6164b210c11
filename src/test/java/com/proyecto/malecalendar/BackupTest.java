/*
 * Exercises the backup dialog opened from OpcionesActivity's menu item 1. Connecting signs in
 * through a SignInActivity built by hand from the started intent. Backing up copies the DBChicas
 * database into a folder named after the account under the app's files directory, restoring puts
 * the copied rows back into the live database, and deleting empties that folder. Each action is a
 * button click followed by idling the main looper, and then the newest AlertDialog is taken as the
 * one to act on. The helpers therefore need every click to have opened its dialog before the next
 * call.
 */
package com.proyecto.malecalendar;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 18: the backup menu of OpcionesActivity over the sign-in and Drive stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private static final String EMAIL = "ana@mail.example";
    private OpcionesActivity act;

    @Before
    public void setUp() {
        // Both reload flags are static. They are zeroed here so the restore test can check that
        // the restore sets each of them to 1.
        CalendarFragment.needsDataReload = 0;
        CalendarFragment.needsRunsReload = 0;
        // Ana is inserted before the activity is built, so the first backup holds exactly that one
        // row.
        addPerson("Ana");
        act = Robolectric.buildActivity(OpcionesActivity.class).setup().get();
    }

    @Test
    public void connectBackUpTwiceAndDisconnect() throws Exception {
        AlertDialog d = menu();
        // Until an account is signed in, the dialog cannot be cancelled, the positive button reads
        // as connect, and the backup button is disabled.
        assertFalse(shadowOf(d).isCancelable());
        assertEquals(act.getString(R.string.BackupDialogGeneralConectar), positive(d));
        assertFalse(d.findViewById(R.id.btnBackupDialog).isEnabled());

        d = signIn(d, EMAIL);
        assertEquals(act.getString(R.string.BackupDialogGeneralDesconectar), positive(d));
        assertTrue(d.findViewById(R.id.btnBackupDialog).isEnabled());

        backUp(d);
        // Each backup leaves exactly one .content file. The second backup's file has a different
        // name, so a new copy takes the old one's place instead of being rewritten under the same
        // name.
        File[] first = copies();
        assertEquals(1, first.length);
        assertArrayEquals(Files.readAllBytes(act.getDatabasePath("DBChicas").toPath()),
                Files.readAllBytes(first[0].toPath()));

        backUp(menu());
        File[] second = copies();
        assertEquals(1, second.length);
        assertNotEquals(first[0].getName(), second[0].getName());

        // Once signed in, the positive button disconnects and clears the last signed-in account.
        click(menu(), BUTTON_POSITIVE);
        assertNull(GoogleSignIn.getLastSignedInAccount(act));
        assertEquals(act.getString(R.string.BackupDialogGeneralConectar), positive(menu()));
    }

    @Test
    public void restoreOverAChangedDatabase() {
        // Backs up with only Ana, then adds Bea to the live database so the restore has a change
        // to undo.
        backUp(signIn(menu(), EMAIL));
        addPerson("Bea");
        assertEquals(Arrays.asList("Ana", "Bea"), names());

        View restore = menu().findViewById(R.id.btnBackupDialog2);
        assertTrue(restore.isEnabled());
        restore.performClick();
        idle();
        // Confirms the restore prompt. The table then returns to the backed-up rows, and both
        // static reload flags are set to 1.
        click(latest(), BUTTON_POSITIVE);

        assertEquals(Arrays.asList("Ana"), names());
        assertEquals(1, CalendarFragment.needsDataReload);
        assertEquals(1, CalendarFragment.needsRunsReload);
    }

    @Test
    public void deleteEmptiesTheFolderAndRestoreIsNoLongerOffered() {
        backUp(signIn(menu(), EMAIL));
        assertEquals(1, copies().length);

        // The neutral button starts deletion and the next prompt's positive button confirms it.
        // Afterwards restore is disabled and the neutral button is not visible.
        click(menu(), BUTTON_NEUTRAL);
        click(latest(), BUTTON_POSITIVE);
        assertEquals(0, copies().length);

        AlertDialog d = menu();
        assertFalse(d.findViewById(R.id.btnBackupDialog2).isEnabled());
        assertNotEquals(View.VISIBLE, d.getButton(BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void cancelledSignInShowsItsToast() {
        // A null email presses back in the sign-in screen. The dialog treats that as a failed
        // connection, shows its error toast and keeps no account.
        signIn(menu(), null);
        assertEquals(act.getString(R.string.BackupMsgErrorConectando), ShadowToast.getTextOfLatestToast());
        assertNull(GoogleSignIn.getLastSignedInAccount(act));
    }

    /** Connect, then drive the sign-in stand-in: type the address and OK, or back when null. */
    private AlertDialog signIn(AlertDialog d, String email) {
        // The connect click's work runs on the main looper, so a second of idling lets it start
        // the sign-in request. The sign-in activity is then built from that very intent.
        click(d, BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent request = shadowOf(act).getNextStartedActivityForResult().intent;
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, request).setup().get();
        if (email == null) {
            s.onBackPressed();
        } else {
            // The sign-in fields are found by view tag, not by id.
            View root = s.getWindow().getDecorView();
            ((EditText) root.findViewWithTag("email")).setText(email);
            root.findViewWithTag("ok").performClick();
        }
        // Both paths must finish the sign-in screen. Its result code and intent are then handed to
        // act with receiveResult, as if that screen had returned.
        assertTrue(s.isFinishing());
        shadowOf(act).receiveResult(request, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        idle();
        return latest();
    }

    private void backUp(AlertDialog d) {
        d.findViewById(R.id.btnBackupDialog).performClick();
        // A second of idling lets the backup prompt appear before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(latest(), BUTTON_POSITIVE);
    }

    /** The backup menu item, as the user reopens the dialog. */
    private AlertDialog menu() {
        // Each call opens a fresh dialog, so every test acts on the current account and copies
        // rather than on an earlier dialog's state.
        shadowOf(act).clickMenuItem(1);
        idle();
        return latest();
    }

    private File[] copies() {
        // The folder path is built from the files directory, the signed-in address and appfolder.
        // A missing folder makes listFiles return null, which is counted here as no copies.
        File dir = new File(act.getFilesDir(), "drive-standin/" + EMAIL + "/appfolder");
        File[] files = dir.listFiles((f, n) -> n.endsWith(".content"));
        return files == null ? new File[0] : files;
    }

    private static AlertDialog latest() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String positive(AlertDialog d) {
        return d.getButton(BUTTON_POSITIVE).getText().toString();
    }

    private static void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static SQLiteDatabase db() {
        // Opens DBChicas at version 2 on the application context, the same file act backs up. Each
        // caller closes it after use.
        return new DatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication(), "DBChicas", null, 2)
                .getWritableDatabase();
    }

    private static void addPerson(String name) {
        SQLiteDatabase db = db();
        ContentValues v = new ContentValues();
        v.put("nombre", name);
        v.put("categoria", "amiga");
        v.put("dia", "01-01-2020");
        db.insert("Chicas", null, v);
        db.close();
    }

    private static List<String> names() {
        SQLiteDatabase db = db();
        List<String> out = new ArrayList<>();
        // Rows are sorted by nombre so the list compares equal regardless of insert order.
        try (Cursor c = db.rawQuery("SELECT nombre FROM Chicas ORDER BY nombre", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        db.close();
        return out;
    }
}
