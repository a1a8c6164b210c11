/*
 * Drives CalendarFragment inside MainActivity against the Chicas, Reglas and Corridas tables. The
 * tests insert people with their own date, duration and regularity, build the activity, and read
 * the day adapter's labels, colour values and icon names. They also tap grid cells to open the day
 * dialog and check the rows its menu writes. The person selector cycles through Todas, each person
 * and back to Todas. Previous and next move the month within three months back and twelve ahead.
 * Dates are built relative to today's month, so the results do not depend on the current date.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/** Jobs 10 and 11 (calendar month, day actions) and the cycle and period-start rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * dd-MM-yyyy is the format the tables store days in, so strings from day() compare equal to
     * column values.
     */
    private final SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
    private final Application app = RuntimeEnvironment.getApplication();
    private SQLiteDatabase db;
    private CalendarFragment cal;

    @Before
    public void setUp() {
        // Each test starts from the tables as People.reset leaves them. The handle from People.db
        // is closed in tearDown.
        People.reset();
        db = People.db();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /** Day d of the month "months" away from today's, as the app stores dates. */
    private String day(int months, int d) {
        Calendar c = month(months);
        c.set(Calendar.DAY_OF_MONTH, d);
        return fmt.format(c.getTime());
    }

    private static Calendar month(int months) {
        Calendar c = Calendar.getInstance();
        // Moves to day 1 before adding months, so the result is the first of the target month,
        // which title() and day() build on.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, months);
        return c;
    }

    private void person(String name, String dia, String duracion, int regul) {
        // Every person gets consejo 3 and today's fecha. The regularity column holds the text of
        // the given string resource, not its id.
        db.execSQL("INSERT INTO Chicas (nombre, categoria, dia, duracion, regularidad, consejo, fecha) VALUES (?, 'Amiga', ?, ?, ?, 3, ?)",
                new Object[]{name, dia, duracion, app.getString(regul), fmt.format(new java.util.Date())});
    }

    /** Last month: Ana (own date 1st, regular, start marked on the 15th, visit without on the 8th),
     *  Bea (own date 5th, irregular, 4 days, visit with on the 12th). */
    private void lastMonthWithTwoPeople() {
        person("Ana", day(-1, 1), "5 días", R.string.Regul2);
        person("Bea", day(-1, 5), "4 días", R.string.Regul3);
        db.execSQL("INSERT INTO Reglas (nombre, diaD) VALUES ('Ana', ?)", new Object[]{day(-1, 15)});
        db.execSQL("INSERT INTO Corridas (nombre, diaC, tipoC, color) VALUES ('Ana', ?, 0, 'c'), ('Bea', ?, 1, 'c')",
                new Object[]{day(-1, 8), day(-1, 12)});
        // Start shows the current month, so one click on previous brings last month into view.
        start();
        click(R.id.previous);
    }

    private void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CalendarFragment) cal = (CalendarFragment) f;
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        cal.getView().findViewById(id).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) cal.getView().findViewById(id)).getText().toString();
    }

    private static String title(Calendar c) {
        return android.text.format.DateFormat.format("MMMM yyyy", c).toString();
    }

    private EventInfo entry(int d) {
        return (EventInfo) cal.dayAdapter.getItem(d);
    }

    /** Day icons without the common "drawable/item_background" prefix, space separated. */
    private String icons(int... days) {
        StringBuilder s = new StringBuilder();
        for (int d : days) s.append(' ').append(entry(d).getImageName().replace("drawable/item_background", ""));
        return s.substring(1);
    }

    /** Taps day d in the grid as the user does and returns the dialog it opens (or the last one). */
    private AlertDialog tap(int d) {
        GridView grid = cal.getView().findViewById(R.id.gridview);
        // The month's days fill the last getActualMaximum cells, so day d sits at count minus the
        // month length plus d minus 1. For example, 35 cells and 30 days put day 1 at position 5.
        int pos = cal.dayAdapter.getCount() - cal.currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH) + d - 1;
        // performItemClick with a freshly built cell runs the grid's item listener as a tap would.
        grid.performItemClick(cal.dayAdapter.getView(pos, null, grid), pos, 0);
        idle();
        // Returns the latest dialog even when the tap opened none, which the future-day check
        // relies on by comparing identity.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void choose(int d, int item, String label) {
        AlertDialog menu = tap(d);
        assertEquals(label, shadowOf(menu).getItems()[item].toString());
        shadowOf(menu).clickOnItem(item);
        idle();
    }

    /**
     * Joins a row's columns with commas and ends each row with a semicolon, so two single-column
     * rows a and b give "a;b;". A null column appears as "null".
     */
    private String rows(String sql) {
        StringBuilder s = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) s.append(c.getString(i)).append(i + 1 < c.getColumnCount() ? "," : ";");
            }
        }
        return s.toString();
    }

    @Test
    public void monthShowsColoursVisitsAndStartsAndMovesWithinLimits() {
        lastMonthWithTwoPeople();
        assertEquals(title(month(-1)), text(R.id.title));
        assertEquals("Todas", text(R.id.titleChica));
        // "Todas": one colour per person, icons combine them, no visits or marks
        assertEquals("Ana,rojo Bea,naranja", entry(16).getLabel(0) + "," + entry(16).getValue(0) + " "
                + entry(16).getLabel(1) + "," + entry(16).getValue(1));
        assertEquals("rojover no narver ko rojonar _focused rojover rojonar", icons(2, 3, 11, 14, 16, 24, 8, 15));

        click(R.id.nextChica);
        assertEquals("Ana", text(R.id.titleChica));
        assertEquals(1, entry(16).size());
        // With only Ana selected, each day has one entry. Her own date shows on the 1st, the visit
        // without on the 8th and the marked start on the 15th.
        assertEquals("no_d_orig no _focused_lef ko no_d _focused", icons(1, 2, 8, 11, 15, 21));
        GridView grid = cal.getView().findViewById(R.id.gridview);
        for (int i = 0; i < cal.dayAdapter.getCount(); i++) cal.dayAdapter.getView(i, null, grid); // every icon resolves
        click(R.id.nextChica);
        assertEquals("Bea", text(R.id.titleChica));
        // Bea's own date is the 5th and her visit with is the 12th.
        assertEquals("no_d_orig _focused_com no ko", icons(5, 12, 3, 14));
        click(R.id.nextChica);
        assertEquals("Todas", text(R.id.titleChica));
        click(R.id.previousChica);
        assertEquals("Bea", text(R.id.titleChica));

        // previous stops three months back; the title returns to this month; next stops a year ahead
        click(R.id.previous);
        assertEquals(View.VISIBLE, cal.getView().findViewById(R.id.previous).getVisibility());
        click(R.id.previous);
        assertEquals(title(month(-3)), text(R.id.title));
        assertEquals(View.INVISIBLE, cal.getView().findViewById(R.id.previous).getVisibility());
        click(R.id.title);
        assertEquals(title(month(0)), text(R.id.title));
        assertEquals(View.VISIBLE, cal.getView().findViewById(R.id.previous).getVisibility());
        // From the current month exactly twelve next clicks are allowed. Next is visible before
        // each of them and hidden after the twelfth.
        for (int i = 1; i <= 12; i++) {
            assertEquals(View.VISIBLE, cal.getView().findViewById(R.id.next).getVisibility());
            click(R.id.next);
        }
        assertEquals(title(month(12)), text(R.id.title));
        assertEquals(View.INVISIBLE, cal.getView().findViewById(R.id.next).getVisibility());
        click(R.id.title);
        assertEquals(title(month(0)), text(R.id.title));
    }

    @Test
    public void dayTapShowsNamesByColourOrTheMenuThatWritesStartsAndVisits() {
        lastMonthWithTwoPeople();
        AlertDialog summary = tap(16);
        assertEquals("Ana", ((TextView) summary.findViewById(R.id.LblRojo)).getText().toString());
        assertEquals("Bea", ((TextView) summary.findViewById(R.id.LblNaranja)).getText().toString());
        assertEquals(View.GONE, summary.findViewById(R.id.layout_dialogo_1).getVisibility());
        summary.dismiss();

        click(R.id.nextChica); // Ana
        // choose() asserts the item's label before clicking, so index and text must match the day
        // menu. Item 0 adds a start here, and Reglas lists it after the 15th.
        choose(20, 0, app.getString(R.string.Consulta_nueva_bajada));
        assertEquals(app.getString(R.string.ConsultaNuevoPeriodo), ShadowToast.getTextOfLatestToast());
        assertEquals(day(-1, 15) + ";" + day(-1, 20) + ";", rows("SELECT diaD FROM Reglas WHERE nombre='Ana' ORDER BY _id"));
        assertEquals("no_d", icons(20));

        choose(9, 1, app.getString(R.string.Consulta_add_coito_sin));
        choose(11, 2, app.getString(R.string.Consulta_add_coito_con));
        String lef = "drawable/item_background_focused_lefacolor", com = "drawable/item_backgroundko_comcolor";
        // Each visit row stores the full drawable name in color. The two getIdentifier checks
        // confirm both names exist as resources.
        assertEquals("Ana," + day(-1, 9) + ",0," + lef + ";Ana," + day(-1, 11) + ",1," + com + ";",
                rows("SELECT nombre, diaC, tipoC, color FROM Corridas WHERE nombre='Ana' AND diaC<>'" + day(-1, 8) + "' ORDER BY _id"));
        assertNotEquals(0, app.getResources().getIdentifier(lef, null, app.getPackageName()));
        assertNotEquals(0, app.getResources().getIdentifier(com, null, app.getPackageName()));
        assertEquals("_focused_lef ko_com", icons(9, 11));

        // On a day that already has a visit, item 1 is that visit's delete entry, so the same
        // index adds or removes depending on the day. Deleting the 11th and the original 8th
        // leaves only the 9th.
        choose(11, 1, app.getString(R.string.Consulta_eli_coito_con));
        choose(8, 1, app.getString(R.string.Consulta_eli_coito_sin));
        assertEquals(day(-1, 9) + ";", rows("SELECT diaC FROM Corridas WHERE nombre='Ana'"));
        assertEquals(app.getString(R.string.ConsultaFechaCorridaEli), ShadowToast.getTextOfLatestToast());
        assertEquals("_focused ko", icons(8, 11));

        // a future day opens no menu
        click(R.id.next);
        click(R.id.next);
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        assertSame(last, tap(1));
    }

    @Test
    public void cycleColoursFollowTheRegularity() {
        // one person, own date the 1st of this month, 5 days: R red, V green, N orange for days 1..28
        int[] regul = {R.string.Regul1, R.string.Regul2, R.string.Regul3};
        // Each string spells days 1 to 28 by the first letter of the colour value. Regul1 gives 5
        // red days, Regul2 6, and Regul3 7 with red again from the 27th, so the phases shift with
        // regularity.
        String[] expected = {
                "RRRRRVVVVVVNNNNNNVVVVVVVVVVV",
                "RRRRRRVVVVNNNNNNNNVVVVVVVVVR",
                "RRRRRRRVVNNNNNNNNNNVVVVVVVRR"};
        for (int r = 0; r < 3; r++) {
            // Chicas is emptied and the activity rebuilt each round, so each regularity is read
            // from a fresh start with Ana alone.
            db.execSQL("DELETE FROM Chicas");
            person("Ana", day(0, 1), "5 días", regul[r]);
            start();
            StringBuilder s = new StringBuilder();
            for (int d = 1; d <= 28; d++) s.append(entry(d).getValue(0).substring(0, 1).toUpperCase());
            assertEquals(expected[r], s.toString());
        }
    }

    @Test
    public void periodStartToggleRefusesOwnAndEarlierDatesAndResetsTheCycle() {
        lastMonthWithTwoPeople();
        click(R.id.nextChica); // Ana: the start on the 15th restarts the cycle
        // With the start marked on the 15th, later days count from it: the 16th is rojo and the
        // 23rd verde.
        assertEquals("rojo verde", entry(16).getValue(0) + " " + entry(23).getValue(0));

        choose(15, 0, app.getString(R.string.Consulta_eli_periodo));
        assertEquals(app.getString(R.string.ConsultaFechaBajadaEli), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("SELECT diaD FROM Reglas"));
        assertEquals("naranja", entry(16).getValue(0)); // counted from the own date again
        choose(15, 0, app.getString(R.string.Consulta_nueva_bajada));
        assertEquals(day(-1, 15) + ";", rows("SELECT diaD FROM Reglas"));
        assertEquals("rojo", entry(16).getValue(0));

        // a second start: later days count from it, the days just before it turn green
        assertEquals("rojo", entry(18).getValue(0));
        choose(22, 0, app.getString(R.string.Consulta_nueva_bajada));
        assertEquals("verde rojo", entry(18).getValue(0) + " " + entry(23).getValue(0));

        click(R.id.nextChica); // Bea, own date the 5th
        // For Bea, a start before her own date is refused with its toast, and one on her own date
        // adds nothing to Reglas. Her row still shows consejo 3 and today's fecha afterwards.
        choose(3, 0, app.getString(R.string.Consulta_nueva_bajada));
        assertEquals(app.getString(R.string.Consulta_anterior_primigenia), ShadowToast.getTextOfLatestToast());
        choose(5, 0, app.getString(R.string.Consulta_nueva_bajada));
        assertEquals(app.getString(R.string.Consulta_nueva_primigenia), ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("SELECT diaD FROM Reglas WHERE nombre='Bea'"));
        assertEquals("3," + fmt.format(new java.util.Date()) + ";", rows("SELECT consejo, fecha FROM Chicas WHERE nombre='Bea'"));
    }
}
