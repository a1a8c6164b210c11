/*
 * Exercises the people list in MainActivity and the add (AltaActivity) and edit (Modificacion)
 * screens against the Chicas, Corridas and Reglas tables of DBChicas. The People helpers seed
 * rows, open screens and query results. Each test seeds data and drives widgets: spinners, date
 * pickers, the accept button and the row context menu. It then asserts on the latest toast, the
 * enabled state of buttons, the stored rows and the CalendarFragment.needsDataReload flag. reset()
 * runs before each test so the preferences and static flags start the same way every time.
 */
package com.proyecto.malecalendar;

import static com.proyecto.malecalendar.People.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PeopleTest {
    private final String novia = str(R.string.novia);

    @Before
    public void setUp() {
        reset();
    }

    /**
     * Menu item item1 records an AltaActivity start, and the screen is built from that intent
     * because Robolectric does not launch started activities itself.
     */
    private AltaActivity openAlta(MainActivity main) {
        menu(main, R.id.item1);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AltaActivity.class.getName(), started.getComponent().getClassName());
        AltaActivity alta = Robolectric.buildActivity(AltaActivity.class, started).setup().get();
        idle();
        return alta;
    }

    private static void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling lets the selection listener run; it shows toasts and enables or disables the
        // button.
        idle();
    }

    /** Types the name, presses the button: the toast shown. */
    private static String submit(EditText name, String text, View button) {
        // Clearing earlier toasts makes the result null when the press shows none.
        ShadowToast.reset();
        name.setText(text);
        button.performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private static void date(DatePicker picker, int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        // Calendar months count from 0, as updateDate expects, so the fields pass straight
        // through.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static String rowText(ListView list, int row) {
        View v = list.getChildAt(row);
        // Rows are read by visible child index and formatted as name/category.
        return ((TextView) v.findViewById(R.id.nombreChica)).getText() + "/"
                + ((TextView) v.findViewById(R.id.tipoChica)).getText();
    }

    @Test
    public void addPersonFromTheMenuStoresARowWithTheDefaultPhoto() {
        MainActivity main = main();
        AltaActivity alta = openAlta(main);
        EditText name = alta.findViewById(R.id.TxtNombre);
        date(alta.findViewById(R.id.datePicker1), -3);
        // "  ana " is stored as "Ana", trimmed and capitalised, as the query below shows.
        assertEquals(str(R.string.alta_ok), submit(name, "  ana ", alta.findViewById(R.id.btnAcep)));
        assertTrue(alta.isFinishing());
        assertEquals(1, CalendarFragment.needsDataReload);
        // Unset fields take the form's defaults: category Rollo, "5 días" and Regul1.
        assertEquals("Ana|Rollo|" + day(-3) + "|5 días|" + str(R.string.Regul1),
                query("SELECT nombre||'|'||categoria||'|'||dia||'|'||duracion||'|'||regularidad FROM Chicas"));
        // A photo as wide as the bundled chica_android drawable shows the default picture was
        // stored.
        assertEquals(BitmapFactory.decodeResource(app().getResources(), R.drawable.chica_android).getWidth(),
                photo("Ana").getWidth());

        // The help item of the form opens its help screen.
        AltaActivity again = openAlta(main);
        shadowOf(again).clickMenuItem(0);
        assertEquals(AyudaAlta.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addRefusesEmptyTodasExistingNameEleventhPersonAndSecondNovia() {
        person("Bea", novia);
        MainActivity main = main();
        AltaActivity alta = openAlta(main);
        Spinner category = alta.findViewById(R.id.CmbCategoria);
        Button accept = alta.findViewById(R.id.btnAcep);
        // Position 0 is refused while a person in the novia category exists: a toast, and accept
        // is disabled.
        pick(category, 0);
        assertEquals(str(R.string.solo_una_novia), ShadowToast.getTextOfLatestToast());
        assertFalse(accept.isEnabled());
        pick(category, 2);
        // Position 2 enables the button again.
        assertTrue(accept.isEnabled());

        EditText name = alta.findViewById(R.id.TxtNombre);
        String obligatorio = str(R.string.nombre_obligatorio);
        assertEquals(obligatorio, submit(name, "   ", accept));
        assertEquals(obligatorio, submit(name, "todas", accept));
        // " bea" counts as the existing "Bea", so spaces and case do not make a new name. The
        // table still holds only Bea.
        assertEquals(str(R.string.nombre_ya_existe), submit(name, " bea", accept));
        assertEquals("Bea", query("SELECT nombre FROM Chicas"));

        // P2 to P10 bring the table to ten people, so a further add is refused and the count stays
        // 10.
        for (int i = 2; i <= 10; i++) person("P" + i, "Amiga");
        AltaActivity full = openAlta(main);
        assertEquals(str(R.string.maximo_chicas),
                submit(full.findViewById(R.id.TxtNombre), "Zoe", full.findViewById(R.id.btnAcep)));
        assertEquals("10", query("SELECT count(*) FROM Chicas"));
    }

    @Test
    public void listShowsPhotoNameAndCategoryAndOnlyTheNoviaInModeF() {
        person("Ana", "Rollo");
        person("Bea", novia);
        ListView list = list(main());
        assertEquals(2, list.getChildCount());
        // Rows keep insertion order: Ana, then Bea.
        assertEquals("Ana/Rollo", rowText(list, 0));
        assertEquals("Bea/" + novia, rowText(list, 1));
        assertNotNull(((BitmapDrawable) ((ImageView) list.getChildAt(0).findViewById(R.id.imagenChica)).getDrawable()).getBitmap());
        assertNotNull(photo("Ana")); // the default photo is stored with the row

        // With mod "f", a new MainActivity lists only the person in the novia category.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("mod", "f").commit();
        ListView onlyNovia = list(main());
        assertEquals(1, onlyNovia.getChildCount());
        assertEquals("Bea/" + novia, rowText(onlyNovia, 0));
    }

    @Test
    public void deleteFromTheContextMenuRemovesAllRowsAndRefreshesThePages() {
        person("Ana", "Rollo");
        person("Bea", novia);
        for (String n : new String[]{"Ana", "Bea"}) {
            // Each person gets one Corridas and one Reglas row, so deleting Ana can be checked in
            // all three tables.
            sql("INSERT INTO Corridas (nombre,diaC,tipoC,color) VALUES (?,?,0,?)", n, day(-2),
                    "drawable/item_backgroundno_lefacolor");
            sql("INSERT INTO Reglas (nombre,diaD) VALUES (?,?)", n, day(-10));
        }
        MainActivity main = main();
        ListView list = list(main);
        // long press on Ana's row, its context menu's only entry, then OK
        list.showContextMenuForChild(list.getChildAt(0));
        AlertDialog menu = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(str(R.string.eliminar_chica), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Confirms the deletion dialog that the menu entry opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Bea", query("SELECT nombre FROM Chicas"));
        assertEquals("Bea", query("SELECT nombre FROM Corridas"));
        assertEquals("Bea", query("SELECT nombre FROM Reglas"));
        assertEquals(str(R.string.chica_eliminada_correctamente), ShadowToast.getTextOfLatestToast());
        list = list(main);
        assertEquals(1, list.getChildCount());
        assertEquals("Bea/" + novia, rowText(list, 0));
        // The title moves to the remaining person.
        assertEquals("Bea", ((TextView) main.findViewById(R.id.titleChica)).getText().toString());
        ViewGroup tips = main.findViewById(R.id.lineaOverview);
        StringBuilder shown = new StringBuilder();
        // Joins the texts of every TextView in the overview line to check that only Bea's entries
        // are left.
        for (int i = 0; i < tips.getChildCount(); i++) {
            if (tips.getChildAt(i) instanceof TextView) shown.append(((TextView) tips.getChildAt(i)).getText());
        }
        assertTrue(shown.indexOf("Bea") >= 0);
        assertEquals(-1, shown.indexOf("Ana"));
    }

    @Test
    public void editRefusesBadNamesAndASecondNoviaThenUpdatesTheRowAndCarriesARename() {
        person("Ana", "Rollo");
        person("Bea", novia);
        // Child rows for Ana, used below to check that a rename reaches them.
        sql("INSERT INTO Corridas (nombre,diaC,tipoC,color) VALUES ('Ana',?,1,'x')", day(-3));
        sql("INSERT INTO Reglas (nombre,diaD) VALUES ('Ana',?)", day(-10));
        // Row 0 is Ana, the first row inserted.
        Modificacion edit = openEdit(main(), 0);
        Spinner category = edit.findViewById(R.id.CmbMCategoriaModif);
        Button save = edit.findViewById(R.id.btnModif);
        // The edit screen keeps the same single-novia rule as the add form.
        pick(category, 0);
        assertEquals(str(R.string.solo_una_novia), ShadowToast.getTextOfLatestToast());
        assertFalse(save.isEnabled());
        pick(category, 2);
        assertTrue(save.isEnabled());
        EditText name = edit.findViewById(R.id.TxtNombreModif);
        assertEquals("Ana", name.getText().toString());
        String obligatorio = str(R.string.nombre_obligatorio);
        assertEquals(obligatorio, submit(name, "", save));
        assertEquals(obligatorio, submit(name, "todas", save));
        assertEquals(str(R.string.nombre_ya_existe), submit(name, "bea", save));
        // The refused saves leave both rows unchanged.
        assertEquals("Ana|Rollo,Bea|" + novia, query("SELECT nombre||'|'||categoria FROM Chicas"));

        // Duration position 0 is stored as "2 días".
        pick(edit.findViewById(R.id.CmbDuuracionModif), 0);
        date(edit.findViewById(R.id.diaDModif), -4);
        // "carla " is saved as "Carla", and category position 2 is stored as Amiga.
        assertEquals(str(R.string.modificada_ok), submit(name, "carla ", save));
        assertTrue(edit.isFinishing());
        assertEquals("Carla|Amiga|" + day(-4) + "|2 días|" + str(R.string.Regul1),
                query("SELECT nombre||'|'||categoria||'|'||dia||'|'||duracion||'|'||regularidad FROM Chicas WHERE nombre<>'Bea'"));
        // The new name is also written to the Corridas and Reglas rows.
        assertEquals("Carla", query("SELECT nombre FROM Corridas"));
        assertEquals("Carla", query("SELECT nombre FROM Reglas"));
        assertEquals(1, CalendarFragment.needsDataReload);
    }
}
