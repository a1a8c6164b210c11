/*
 * Each test rebuilds the database through People, inserts rows into Chicas with person(), and
 * launches MainActivity with start(), which switches the ViewPager to index 2. On that page the
 * OverviewFragment lists a heading, any key-day phrases, then a name line and a tip line per
 * person. lines() and nameView() read the TextView children of lineaOverview in order, and
 * tipAfter() takes the line right after a name. Expected tips are string resources named style +
 * category + number, so stored() reads back the number and date the page wrote to the row and
 * str() resolves the matching text.
 */
package com.proyecto.malecalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Job 12 (tips of the day) and the rules it rests on: the tip kept for the day, redrawn on another. */
@RunWith(RobolectricTestRunner.class)
public class TipsTest {
    /**
     * Name colours the page is checked against through getCurrentTextColor.
     */
    private static final int RED = Color.rgb(213, 0, 0), ORANGE = Color.rgb(245, 124, 0), GREEN = Color.rgb(56, 142, 60);
    private final SimpleDateFormat fmt = new SimpleDateFormat("dd-MM-yyyy");
    private final String today = fmt.format(new Date());
    private final Application app = RuntimeEnvironment.getApplication();
    private final Resources res = app.getResources();
    private SQLiteDatabase db;
    private ActivityController<MainActivity> controller;
    private OverviewFragment tips;

    @Before
    public void setUp() {
        People.reset();
        db = People.db();
    }

    @After
    public void tearDown() {
        db.close();
    }

    private String daysAgo(int k) {
        Calendar c = Calendar.getInstance();
        // k = 0 gives today, k = 1 yesterday; Calendar rolls month and year back when needed.
        c.add(Calendar.DAY_OF_MONTH, -k);
        return fmt.format(c.getTime());
    }

    /** A regular person, 5 days, whose own date makes today day "cycleDay" of her cycle. */
    private void person(String name, int cycleDay, int consejo, String fecha) {
        // dia is cycleDay days back, so cycleDay 2 makes today day 2 of the cycle; consejo and
        // fecha are the stored tip number and the day it was drawn.
        db.execSQL("INSERT INTO Chicas (nombre, categoria, dia, duracion, regularidad, consejo, fecha) VALUES (?, 'Amiga', ?, '5 días', ?, ?, ?)",
                new Object[]{name, daysAgo(cycleDay), app.getString(R.string.Regul2), consejo, fecha});
    }

    /** Starts the app and opens the tips tab. */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The first idle lets start-up finish; the second, after the page switch, lets the tips
        // fragment be created and drawn.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) controller.get().findViewById(R.id.container)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof OverviewFragment) tips = (OverviewFragment) f;
        }
    }

    private List<String> lines() {
        LinearLayout page = tips.getView().findViewById(R.id.lineaOverview);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextView) lines.add(((TextView) page.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    private TextView nameView(String shown) {
        LinearLayout page = tips.getView().findViewById(R.id.lineaOverview);
        for (int i = 0; i < page.getChildCount(); i++) {
            if (page.getChildAt(i) instanceof TextView && ((TextView) page.getChildAt(i)).getText().toString().equals(shown)) {
                return (TextView) page.getChildAt(i);
            }
        }
        // The message lists the page's lines, so a missing name is easy to see.
        throw new AssertionError("no line " + shown + " in " + lines());
    }

    private String tipAfter(String shown) {
        List<String> lines = lines();
        return lines.get(lines.indexOf(nameView(shown).getText().toString()) + 1);
    }

    private String str(String name) {
        // getIdentifier gives 0 for a name with no string, and getString(0) then throws
        // Resources.NotFoundException.
        return res.getString(res.getIdentifier(name, "string", app.getPackageName()));
    }

    /** "consejo,fecha" of a person's row. */
    private String stored(String name) {
        try (Cursor c = db.rawQuery("SELECT consejo, fecha FROM Chicas WHERE nombre=?", new String[]{name})) {
            c.moveToFirst();
            return c.getString(0) + "," + c.getString(1);
        }
    }

    @Test
    public void tipsPageShowsANameAndATipPerPersonInEveryStyle() {
        String[] cat = {"rojo", "rojoespecial", "naranja", "naranjaespecial", "verde", "verdeespecial"};
        String[] max = {"RojoMax", "RojoEspecialMax", "NaranjaMax", "NaranjaEspecialMax", "VerdeMax", "VerdeEspecialMax"};
        // Cycle days chosen to land in each category: 2 red, 12 orange, 20 green; the especial
        // ones at 26, 9 and 6 show their names in asterisks, all three in green.
        int[] cycleDay = {2, 26, 12, 9, 20, 6};
        int[] colour = {RED, GREEN, ORANGE, GREEN, GREEN, GREEN};
        for (int i = 0; i < 6; i++) person("P" + i, cycleDay[i], 0, "");
        List<String> expected = new ArrayList<>();
        expected.add(app.getString(R.string.consejodia));
        for (int k = 0; k < Integer.parseInt(app.getString(R.string.DiaClavetam)); k++) {
            // Key days match on the dd-MM part of today, so a phrase appears only on its date.
            if (str("DiaClave" + k).equals(today.substring(0, 5))) expected.add(str("DiaClave" + k + "frase"));
        }
        for (String style : new String[]{"Normal", "Descarado", "Romantico", "Tecnicista"}) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("list_consejo", style).commit();
            // Zero and an empty date make every row get a new tip when the page is built in the
            // new style.
            db.execSQL("UPDATE Chicas SET consejo=0, fecha=''");
            start();
            List<String> want = new ArrayList<>(expected);
            for (int i = 0; i < 6; i++) {
                String shown = cat[i].endsWith("especial") ? "*P" + i + "*" : "P" + i;
                assertEquals(style + " " + cat[i], colour[i], nameView(shown).getCurrentTextColor());
                String[] row = stored("P" + i).split(",");
                // Building the page writes today's date into the row, marking the tip as drawn
                // today.
                assertEquals(today, row[1]);
                want.add(shown);
                want.add(str(style + cat[i] + row[0]));
                // Every numbered variant from 1 to the style's Max count must exist, so any number
                // drawn has a text.
                for (int n = 1; n <= Integer.parseInt(str(style + max[i])); n++) {
                    assertNotEquals(style + cat[i] + n, 0, res.getIdentifier(style + cat[i] + n, "string", app.getPackageName()));
                }
            }
            // Exact order: heading, key-day phrases, then name and tip for each person in the
            // order inserted.
            assertEquals(want, lines());
        }
    }

    @Test
    public void tipIsKeptForTheDayAndRedrawnOnAnotherDay() {
        // Ana's tip dates from yesterday and Bea's from today, so Bea's number 7 must survive the
        // start unchanged.
        person("Ana", 20, 4, daysAgo(1));
        person("Bea", 12, 7, today);
        start();
        assertEquals("7," + today, stored("Bea"));
        assertEquals(str("Normalnaranja7"), tipAfter("Bea"));
        for (int round = 0; round < 30; round++) {
            // old runs 1 to 11 and round again: numbers 1 to 8 come three times and 9 to 11 twice
            // over the 30 rounds.
            int old = round % 11 + 1;
            db.execSQL("UPDATE Chicas SET consejo=?, fecha=? WHERE nombre='Ana'", new Object[]{old, daysAgo(1)});
            // Pausing and resuming rebuilds the page, which sees Ana's date as yesterday and draws
            // her tip again.
            controller.pause().resume();
            String drawn = stored("Ana");
            assertNotEquals(old + "," + today, drawn);
            assertEquals(today, drawn.split(",")[1]);
            assertEquals(str("Normalverde" + drawn.split(",")[0]), tipAfter("Ana"));
            // A second resume on the same day must keep Ana's new tip and Bea's 7.
            controller.pause().resume();
            assertEquals(drawn, stored("Ana"));
            assertEquals(str("Normalverde" + drawn.split(",")[0]), tipAfter("Ana"));
            assertEquals(str("Normalnaranja7"), tipAfter("Bea"));
        }
    }

    @Test
    public void cycleCountsFromTheLatestPeriodStart() {
        person("Ana", 20, 0, "");
        // Ana gets two period starts, 30 and 2 days ago; the one 2 days back wins over the older
        // entry and over dia, which alone would make her green.
        db.execSQL("INSERT INTO Reglas (nombre, diaD) VALUES ('Ana', ?), ('Ana', ?)", new Object[]{daysAgo(30), daysAgo(2)});
        start();
        assertEquals(RED, nameView("Ana").getCurrentTextColor());
        assertEquals(str("Normalrojo" + stored("Ana").split(",")[0]), tipAfter("Ana"));
    }
}
