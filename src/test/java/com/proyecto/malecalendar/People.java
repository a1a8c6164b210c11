package com.proyecto.malecalendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.*;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Shared set-up of the people tests: a later start of the app, rows in DBChicas, the list. */
final class People {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** A later start (no tutorial, no notices, consent decided) and the statics reset. */
    static void reset() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putInt("primeraVez", 1)
                .putInt("actu", 1).putInt("actu2", 1).putInt("adsPer", 0).commit();
        MainActivity.lockOn = 0;
        MainActivity.pause = 0;
        CalendarFragment.needsDataReload = 0;
        CalendarFragment.needsRunsReload = 0;
        AddGirlFragment.active = 0;
    }

    static SQLiteDatabase db() {
        return new DatabaseHelper(app(), "DBChicas", null, 2).getWritableDatabase();
    }

    static void sql(String sql, Object... args) {
        SQLiteDatabase db = db();
        db.execSQL(sql, args);
        db.close();
    }

    /** A person whose cycle began ten days ago. */
    static void person(String name, String category) {
        sql("INSERT INTO Chicas (nombre,categoria,dia,duracion,regularidad) VALUES (?,?,?,?,?)",
                name, category, day(-10), "5 días", str(R.string.Regul1));
    }

    /** The first column of the query's rows, joined by commas. */
    static String query(String sql) {
        SQLiteDatabase db = db();
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                out.append(out.length() > 0 ? "," : "").append(c.getString(0));
            }
        }
        db.close();
        return out.toString();
    }

    /** The stored photo of the person, decoded (null without one). */
    static Bitmap photo(String name) {
        SQLiteDatabase db = db();
        try (Cursor c = db.rawQuery("SELECT imagen FROM Chicas WHERE nombre=?", new String[]{name})) {
            byte[] b = c.moveToFirst() ? c.getBlob(0) : null;
            return b == null ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
        } finally {
            db.close();
        }
    }

    /** Today plus offset days as the app stores dates (dd-MM-yyyy). */
    static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MainActivity main() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    static void menu(MainActivity main, int id) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    static ListView list(Activity main) {
        idle();
        return main.findViewById(R.id.listChicas);
    }

    /** Taps a row of the people list and opens the edit screen it starts. */
    static Modificacion openEdit(MainActivity main, int row) {
        return editScreen(main, row).get();
    }

    /** As openEdit, with the controller that drives the edit screen's life cycle. */
    static ActivityController<Modificacion> editScreen(MainActivity main, int row) {
        ListView list = list(main);
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Modificacion.class.getName(), started.getComponent().getClassName());
        ActivityController<Modificacion> edit = Robolectric.buildActivity(Modificacion.class, started).setup();
        idle();
        return edit;
    }
}
