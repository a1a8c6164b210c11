/*
 * Seeds people and visit rows through the People helpers, then opens the history screen from the
 * main list's graph icon. It checks the summary, the last-visit text, the photo, the list of
 * latest visits, the show-all footer and delete-all. reset() runs before each test so rows from
 * one test do not carry into the next. A second test opens the screen directly with an empty name
 * and photo and expects a zero summary.
 */
package com.proyecto.malecalendar;

import static com.proyecto.malecalendar.People.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {
    /**
     * Drawable names stored in the color column; COM is resolved to a drawable id further down to
     * check the row icon.
     */
    private static final String LEFA = "drawable/item_backgroundno_lefacolor";
    private static final String COM = "drawable/item_background_focused_comcolor";

    @Before
    public void setUp() {
        reset();
    }

    private static String text(Historial h, int id) {
        return ((TextView) h.findViewById(id)).getText().toString();
    }

    /** The day offset days from today as the history shows it. */
    private static String shown(int offset) throws Exception {
        // Parses the dd-MM-yyyy string from day() and formats it in the default locale's FULL date
        // style, to match the list's "fecha" text.
        return DateFormat.getDateInstance(DateFormat.FULL).format(new SimpleDateFormat("dd-MM-yyyy").parse(day(offset)));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListAdapter adapter, int position) {
        // Adapter items are maps of column to text; getItem returns Object, hence the unchecked
        // cast.
        return (Map<String, String>) adapter.getItem(position);
    }

    @Test
    public void graphIconOpensHistoryWithLastFiveShowAllAndDeleteAll() throws Exception {
        person("Ana", "Rollo");
        person("Bea", "Amiga");
        // The offsets are out of order, so the screen has to sort them. The latest, -3, sits at
        // index 1, which is odd, so that row gets COM and tipoC 1.
        int[] offsets = {-9, -3, -21, -6, -15, -12, -18};
        for (int i = 0; i < offsets.length; i++) {
            sql("INSERT INTO Corridas (nombre,diaC,tipoC,color) VALUES ('Ana',?,?,?)",
                    day(offsets[i]), i % 2, i % 2 == 0 ? LEFA : COM);
        }
        // Bea's visit is the most recent of all, but it belongs to another person: it must not
        // count for Ana and must survive Ana's delete-all.
        sql("INSERT INTO Corridas (nombre,diaC,tipoC,color) VALUES ('Bea',?,0,?)", day(-1), LEFA);

        MainActivity main = main();
        // Child 0 is expected to be Ana, as the name check on the opened screen confirms.
        list(main).getChildAt(0).findViewById(R.id.imagenGrafico).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Historial.class.getName(), started.getComponent().getClassName());
        Historial h = Robolectric.buildActivity(Historial.class, started).setup().get();

        assertEquals("Ana", text(h, R.id.textView_nombre));
        // The summary counts all seven of Ana's visits, not only the five listed.
        assertEquals(str(R.string.EstadisResumen) + "7", text(h, R.id.textView_resumen));
        // Milliseconds since the latest visit, divided by one day and truncated. With the date
        // three days back read as midnight, this is normally 3.
        long days = (System.currentTimeMillis() - new SimpleDateFormat("dd-MM-yyyy").parse(day(-3)).getTime()) / 86400000L;
        // The plural suffix is chosen from the same day count.
        assertEquals(str(R.string.EstadisHaceDias) + days
                        + h.getResources().getQuantityString(R.plurals.EstadisUltimaDias, (int) days),
                text(h, R.id.textView_hace_dias));
        assertNotNull(((BitmapDrawable) ((ImageView) h.findViewById(R.id.imagenChica)).getDrawable()).getBitmap());

        // Header, the five latest visits (latest first) and the "show all" footer.
        ListView list = h.findViewById(R.id.listViewHistorial);
        // 7 = header + five latest visits + footer.
        assertEquals(7, list.getAdapter().getCount());
        int[] latest = {-3, -6, -9, -12, -15};
        for (int i = 0; i < 5; i++) assertEquals(shown(latest[i]), row(list.getAdapter(), i + 1).get("fecha"));
        // getIdentifier takes the full "drawable/..." name with a null type. A result of 0 would
        // mean no such resource, so that is ruled out before comparing.
        int icon = h.getResources().getIdentifier(COM, null, h.getPackageName());
        assertNotEquals(0, icon);
        // Row 1 is the latest visit (offset -3), stored with COM.
        assertEquals(Integer.toString(icon), row(list.getAdapter(), 1).get("tipo"));

        // The footer is fetched through getView at position 6, so the check does not depend on the
        // ListView having laid out that child.
        Button showAll = (Button) list.getAdapter().getView(6, null, list);
        assertEquals(str(R.string.mostrar_todos), showAll.getText().toString());
        showAll.performClick();
        assertEquals(8, list.getAdapter().getCount()); // header + all seven, footer gone
        // The oldest visit, -21, ends up in the last row once all seven are listed.
        assertEquals(shown(-21), row(list.getAdapter(), 7).get("fecha"));

        // Delete all: only this person's visits go, and the screen opens again empty.
        shadowOf(h).clickMenuItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets posted work finish before the table is queried.
        idle();
        assertEquals("Bea", query("SELECT nombre FROM Corridas"));
        // The flag tells the calendar to reload its runs after the deletion.
        assertEquals(1, CalendarFragment.needsRunsReload);
        assertTrue(h.isFinishing());
        // The finished screen has started itself again; that intent is used to build the empty
        // screen.
        Historial empty = Robolectric.buildActivity(Historial.class,
                shadowOf(h).getNextStartedActivity()).setup().get();
        assertEquals(str(R.string.EstadisResumen) + "0", text(empty, R.id.textView_resumen));
        assertEquals(str(R.string.EstadisUltimaNunca), text(empty, R.id.textView_hace_dias));
    }

    @Test
    public void anEmptyNameOpensAnEmptyHistory() {
        // An empty photo array together with an empty name must still open the screen.
        Historial h = Robolectric.buildActivity(Historial.class, new Intent(app(), Historial.class)
                .putExtra("nombre", "").putExtra("foto", new byte[0])).setup().get();
        assertEquals(str(R.string.EstadisResumen) + "0", text(h, R.id.textView_resumen));
    }
}
