/*
 * Builds a month calendar grid. Each day gets a drawable name and, for each person, one of the
 * colour strings "verde", "naranja" or "rojo", worked out from a 28-day offset between that day
 * and a per-person reference date. loadPersons reads Chicas rows from the DBChicas SQLite
 * database, and loadRules and loadRuns attach Reglas and Corridas dates to each Chica.
 * setupCalendar then posts refreshTask, which clears each person's per-month caches and calls
 * buildDay for indices 0 to 31 in ascending order. buildDay reads and writes state on the shared
 * Chica objects (month date lists, puntos and the ultimaVisita reference), so each day's result
 * depends on the days built before it in the same pass. The month arrows, name arrows and title
 * change currentMonth or selectedName and then call updateArrows to rebuild. Tapping a day opens
 * either a summary of names grouped by colour or a menu that inserts or deletes Reglas and
 * Corridas rows, mirrors the change in memory and rebuilds.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Keeps a static reference to the most recently constructed instance for getInstance. The views,
 * the loaded persons and the selection live in instance fields and are rebuilt by onViewCreated.
 */
public class CalendarFragment extends Fragment {

    /**
     * Shared builder for the multi-name summary dialog. bindViews creates it with an OK button
     * whose listener does nothing, so the button only closes the dialog. Each summary tap sets a
     * new title and view on it before calling create.
     */
    AlertDialog.Builder dialogBuilder;

    /**
     * The month being shown. setupCalendar sets it to today and the arrows and title move it.
     * buildDay reads only its YEAR and MONTH fields; the day-click handler also uses its day
     * count.
     */
    public Calendar currentMonth;
    /**
     * Grid adapter, created in setupCalendar with currentMonth. refreshTask hands it dayEntries,
     * and onItemClick reads entries back through getItem.
     */
    public CalendarAdapter dayAdapter;
    /**
     * Created in setupCalendar. refreshTask is posted through it, so each rebuild runs after the
     * calling method has returned rather than inline.
     */
    public Handler handler;
    /**
     * One EventInfo per index 0 to 31, where index i holds the result of buildDay(i). Each
     * refreshTask run clears and refills it.
     */
    public ArrayList<EventInfo> dayEntries;

    /**
     * Assigned by every constructor call, so it points at the last instance created.
     */
    private static CalendarFragment instance;
    //recordamos el nombre de la chica seleccionada en el listado de Chicas
    String selectedName;
    /**
     * Loaded at the end of setupCalendar. previousAnim and nextAnim play on the grid when the
     * month changes; fadeAnim plays for the title tap and the name arrows.
     */
    Animation previousAnim, nextAnim, fadeAnim;

    private TextView titleText;
    private TextView nameText;
    private TextView lunesLabel;
    private TextView martesLabel;
    private TextView miercolesLabel;
    private TextView juevesLabel;
    private TextView viernesLabel;
    private TextView sabadoLabel;
    private TextView domingoLabel;
    private TextView emptyText;
    private View dividerTop;
    private View dividerBottom;
    private LinearLayout weekRow;
    private RelativeLayout nameLayout;
    private ImageView previousButton;
    private ImageView nextNameButton;
    private ImageView previousNameButton;
    private ImageView nextButton;
    private GridView calendarView;
    private RelativeLayout headerLayout;
    /**
     * Replaced with a new list on each loadPersons call. buildDay, the listeners and the loaders
     * all work on these same Chica objects, so a change made by one is seen by the others.
     */
    ArrayList<Chica> persons;
    /**
     * Pattern for every stored and built date key: a two-digit day, two-digit month and four-digit
     * year separated by dashes. It parses Reglas and Corridas strings and formats Visita dates for
     * equality checks.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Locale long date format, used only for the dialog titles.
     */
    DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * Order used by the name arrows. With more than one person, the todas string sits at index 0
     * followed by each trimmed name. With one person, it holds only that name.
     */
    final ArrayList<String> nameList = new ArrayList<String>();

    /**
     * Set after the first name-arrow tap loads Corridas rows, so later taps skip loadRuns.
     * onViewCreated resets it to false, and so does loadPersons when there is more than one
     * person.
     */
    private boolean runsLoaded = false;

    /**
     * Static, so a flag set by any code is seen by whichever instance next runs onResume, which
     * reloads and clears it. onViewCreated also clears both flags.
     */
    static int needsDataReload = 0; //1 si hay que recargar los datos, 0 si no
    static int needsRunsReload = 0; //1 si hay que recargar los datos y las corridas, 0 si no

    /**
     * Records this object as the shared instance that getInstance returns.
     */
    public CalendarFragment() {instance = this;}

    /**
     * Builds the EventInfo for day i of currentMonth. For each person matching the current
     * selection, it picks a reference date, takes the cycle offset of the day from it, appends one
     * colour string to entries and bumps one tally. The tallies then choose the drawable name. It
     * updates each Chica's month caches and ultimaVisita as it goes, so calls must come in day
     * order after refreshTask has cleared the caches.
     */
    public EventInfo buildDay(int i) {

        //declaramos las variables y arrays
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> entries = new ArrayList<String>();
        // Declared outside the person loop. It starts at 0, and a regularity string that matches
        // none of the three resources leaves the value set for the previous person.
        int regul = 0;

        String diaS;
        // Zero-pads the day and the one-based month. For example, day 7 in month index 2 becomes
        // "07" and "03", matching the stored dd-MM-yyyy keys.
        if (i < 10) diaS = "0" + i; else diaS = i + "";
        String diaS2;
        if ((currentMonth.get(Calendar.MONTH) + 1) < 10) diaS2 = "0" + (currentMonth.get(Calendar.MONTH) +1); else diaS2 = (currentMonth.get(Calendar.MONTH) + 1) + "";
        String dia = diaS + "-" + diaS2 + "-" + currentMonth.get(Calendar.YEAR);
        Date fechaB = new Date();
        try {
            // Under the default lenient parsing, index 0 yields day 00, which resolves to the last
            // day of the previous month. If parsing fails, fechaB keeps the current time.
            fechaB = dateFormat.parse(dia);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // fechaC receives each person's base date string and fechaD the month date under test.
        // Both start as the current time and keep it only when a parse fails.
        Date fechaC = new Date();
        Date fechaD = new Date();
        Calendar calendario=Calendar.getInstance();

        //declaramos los contadores
        int seFuma = 0, noFuma = 0, quedaPeg = 0, recordaPeg = 0, majeyguay = 0, corridaCom = 0, corridaLef = 0, marcada = 0, manana = 0;

        //entramos en un bucle para ir comprobando uno por uno los elementos de las persons
        for (int j = 0; j < persons.size(); j++) {
            //para cada una de las chicas calculamos el color del día

            if((selectedName.trim().equals(getString(R.string.todas)))&&(persons.size()>1)) {

                // All-persons view with more than one person: every person is classified. On every
                // path majeyguay and recordaPeg are assigned rather than only incremented, so when
                // the colour is picked they describe just the current person.
                names.add(persons.get(j).getNombre());
                ArrayList<String> consejo = persons.get(j).getEtiquetas();

                String p = persons.get(j).getFecha();

                // Base date from the Chica row. It becomes the reference whenever no Reglas date
                // up to the shown month applies.
                try {
                    fechaC = dateFormat.parse(p);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String d = persons.get(j).getDatos(); //string para almacenar los días de la primigenia de cada persona
                String r = persons.get(j).getRegularidad(); //string para almacenar la regularidad de cada persona
                String r1 = getResources().getString(R.string.Regul1); //idem, pero con el valor
                String r2 = getResources().getString(R.string.Regul2);
                String r3 = getResources().getString(R.string.Regul3);

                // Maps the regularity string onto regul values 2, 3 or 4. These shift the band
                // limits in the colour tests below.
                if(r.equals(r1)){regul=2;} else if (r.equals(r2)) {regul=3;} else if (r.equals(r3)) {regul=4;}

                ArrayList<Date> fechasInicioMes = new ArrayList<Date>();
                ArrayList<Date> fechasFinMes = new ArrayList<Date>();
                // Month caches on the Chica: Reglas dates inside the shown month, and dates in
                // earlier months. refreshTask sets both to null, so here they are empty until the
                // first scan of the month fills them.
                if(persons.get(j).getFechasInicio()!=null){ fechasInicioMes=persons.get(j).getFechasInicio(); }
                if(persons.get(j).getFechasFin()!=null){ fechasFinMes=persons.get(j).getFechasFin(); }
                // The scan sets this to 1 when more than one date falls inside the shown month;
                // refreshTask resets it to 0.
                int puntos=persons.get(j).getPuntos();

                // Reference date carried from day to day on the Chica. Each day may move it, and
                // it is written back before the offset is taken.
                Date fechaE = persons.get(j).getUltimaVisita();

                if(consejo!=null){
                    // Reuses the month caches once a scan has filled either list. The scan below
                    // runs only while both lists are still empty.
                    if((!fechasInicioMes.isEmpty())||(!fechasFinMes.isEmpty())){
                        if(!fechasInicioMes.isEmpty()){

                            // Several dates in the shown month. A date equal to the shown day that
                            // differs from the reference becomes the new reference and ends the
                            // scan. Each other date lying 1 to 5 whole days after the shown day
                            // adds one to majeyguay.
                            if(puntos==1){

                                boolean cambio=false;
                                majeyguay=0;
                                for(Date hoy : fechasInicioMes){
                                    if((hoy.getTime()==fechaB.getTime())&&(hoy.getTime()!=fechaE.getTime())){
                                        fechaE=hoy;
                                        cambio=true;
                                        break;
                                    }
                                    else {
                                        // daysBetween subtracts the shown day from the month date.
                                        // A date 3 days later gives 3 and counts; the shown day
                                        // itself gives 0 and a date 6 days later gives 6, and
                                        // neither counts.
                                        int daysBetween=daysBetween(hoy,fechaB);
                                        if((daysBetween<=5)&&(daysBetween>0)){
                                            majeyguay++;
                                        }
                                    }
                                }

                                // When the reference did not move, a reference on or after the
                                // shown day (a cycleOffset of 0 or more) adds one more to
                                // majeyguay.
                                if(!cambio){
                                    int diferencia = cycleOffset(fechaE, fechaB);
                                    if (diferencia >= 0) {
                                        majeyguay++;
                                    }
                                }
                                recordaPeg=0;

                            } else {

                                // puntos stays 0 when the scan found only one date in the shown
                                // month, so fechaD here is that single date.
                                fechaD = fechasInicioMes.get(0);

                                // Runs only while the reference is not yet that date. The
                                // reference moves to it on the day it falls, and the flags are
                                // computed only when the base date's month number differs from the
                                // shown month.
                                if (!fechaE.equals(fechaD)) {
                                    if (fechaD.equals(fechaB)) {
                                        fechaE = fechaD;
                                    }

                                    calendario.setTime(fechaC);
                                    if (calendario.get(Calendar.MONTH) != currentMonth.get(Calendar.MONTH)) {

                                        // Days from the shown day to the month's date. A value of
                                        // 1 to 5 sets recordaPeg, and any positive value sets
                                        // majeyguay. Days before the date therefore get majeyguay
                                        // 1, and days on or after it get 0.
                                        int daysBetween=daysBetween(fechaD,fechaB);
                                        if((daysBetween<=5)&&(daysBetween>0)){
                                            recordaPeg=1;
                                        } else {
                                            recordaPeg=0;
                                        }
                                        if(daysBetween>0){
                                            majeyguay=1;
                                        } else {
                                            majeyguay=0;
                                        }
                                    } else {
                                        majeyguay = 0;
                                        recordaPeg = 0;
                                    }
                                }
                                else{
                                    majeyguay = 0;
                                    recordaPeg = 0;
                                }
                            }
                        }
                        else{
                            majeyguay = 0;
                            recordaPeg = 0;
                        }
                    }
                    else {

                        // Fills the month caches from the Reglas strings. A date inside the shown
                        // year and month goes to the first list, a date in an earlier month goes
                        // to the second, and a later date is left out.
                        for(int f=0;f<consejo.size();f++) {
                            try {
                                fechaD = dateFormat.parse(consejo.get(f));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            calendario.setTime(fechaD);
                            if(calendario.get(Calendar.YEAR)==currentMonth.get(Calendar.YEAR)&&(calendario.get(Calendar.MONTH)==currentMonth.get(Calendar.MONTH))){
                                fechasInicioMes.add(fechaD);
                                persons.get(j).setFechasInicio(fechasInicioMes);
                            }
                            else if ((calendario.get(Calendar.YEAR)==currentMonth.get(Calendar.YEAR)) ? calendario.get(Calendar.MONTH) < currentMonth.get(Calendar.MONTH) : calendario.get(Calendar.YEAR) < currentMonth.get(Calendar.YEAR)){
                                // Reached for any month earlier than the shown one. The preceding
                                // test compares months when the years match and compares years
                                // otherwise.
                                fechasFinMes.add(fechaD);
                                persons.get(j).setFechasFin(fechasFinMes);
                            }
                        }

                        // No Reglas date up to the shown month, so the base date becomes the
                        // reference and both flags are cleared.
                        if (fechasInicioMes.isEmpty() && fechasFinMes.isEmpty()) {
                            //usamos la fecha de la bajada primigenia
                            fechaE = fechaC;
                            majeyguay = 0;
                            recordaPeg = 0;
                        } else if (fechasInicioMes.isEmpty() && !fechasFinMes.isEmpty()) {

                            // Only earlier dates. They are sorted in descending order so index 0
                            // is the latest one before the shown month, and that date becomes the
                            // reference.
                            if (fechasFinMes.size() > 1) {
                                //si vemos que hay más de una fecha de bajada anterior, las ordenamos al revés
                                Collections.sort(fechasFinMes);
                                Collections.reverse(fechasFinMes);
                            }

                            //cogemos el primer elemento, que es el más reciente
                            fechaE = fechasFinMes.get(0);
                            majeyguay = 0;
                            recordaPeg = 0;

                        }
                        else {

                            // Dates in the shown month. With more than one, they are sorted
                            // ascending and puntos is set, which sends the later days of this
                            // month down the multi-date path above.
                            if (fechasInicioMes.size() > 1) {
                                //si vemos que hay más de una fecha de bajada en este mes, las ordenamos
                                Collections.sort(fechasInicioMes);
                                persons.get(j).setPuntos(1);
                            }

                            fechaD = fechasInicioMes.get(0); // cogemos el primer elemento, que es el más antiguo del mes
                            // Offset from the shown day to the month's earliest date, in whole
                            // days modulo 28. A date 30 days ahead gives 2; one exactly 28 days
                            // ahead gives 0.
                            int diferencia = cycleOffset(fechaD, fechaB);

                            // The shown day comes before the month's first date. The reference
                            // stays on the latest earlier date, or on the base date when there is
                            // none, and majeyguay is 1 only for a positive offset.
                            if (fechaD.getTime() > fechaB.getTime()) {

                                if (!fechasFinMes.isEmpty()) {
                                    if (fechasFinMes.size() > 1) {
                                        Collections.sort(fechasFinMes);
                                        Collections.reverse(fechasFinMes);
                                    }
                                    fechaE = fechasFinMes.get(0);
                                }
                                else {
                                    //usamos la fecha de la bajada primigenia
                                    fechaE = fechaC;
                                }

                                if (diferencia > 0) {
                                    majeyguay = 1;
                                } else {
                                    majeyguay = 0;
                                }
                                recordaPeg = 0;
                            }
                            else {
                                // The shown day is on or after the month's first date, so that
                                // date becomes the reference and both flags are cleared.
                                fechaE = fechaD; // la bajada de este mes pasa a ser la fecha de referencia
                                majeyguay = 0;
                                recordaPeg = 0;

                            }
                        }
                    }

                }
                else {
                    //usamos la fecha de la bajada primigenia
                    fechaE = fechaC;
                    majeyguay = 0;
                    recordaPeg = 0;
                }

                //guardamos la fecha de referencia calculada
                if (!fechaE.equals(persons.get(j).getUltimaVisita()))
                    persons.get(j).setUltimaVisita(fechaE);

                //con la fecha de referencia calculamos el día del ciclo en el que estamos
                int diferencia=cycleOffset(fechaB,fechaE);

                // cycleOffset keeps the sign of the difference, giving -27 to 27. Adding 28 moves
                // negatives into 1 to 27, so a day 5 days before the reference gives -5 and then
                // 23.
                if (diferencia < 0) {
                    diferencia=diferencia+27;
                    diferencia=diferencia+1;
                }

                // Only the first character of getDatos is read, so the stored value is taken as a
                // single digit. A non-digit there makes parseInt throw NumberFormatException.
                int duracionNum=Integer.parseInt(d.substring(0,1)); //lo paso a entero para poder usarlo en las comparaciones

                // Bands on the 0 to 27 offset. Values below duracionNum plus regul minus 2 form
                // the first band, and 28 or 29 minus (regul minus 2) form the second. Values below
                // 13 minus regul or above regul plus 14 are "verde"; everything else is the middle
                // band. With duracionNum 5 and regul 3: 0 to 5 is the first band, 27 the second, 6
                // to 9 and 18 to 26 are "verde", and 10 to 17 is the middle band.
                if (diferencia < (duracionNum+(regul-2))) { //coincide con un día de primigenia (tanto si se ha bajado como si no)
                    if(majeyguay>0){ seFuma++; entries.add("verde"); }
                    else { noFuma++; entries.add("rojo"); }
                }
                else if(diferencia==(28-(regul-2))||diferencia==(29-(regul-2))){
                    // In both of the first two bands, majeyguay above 0 gives "verde" and counts
                    // seFuma; otherwise the day gives "rojo" and counts noFuma.
                    if(majeyguay>0){ seFuma++; entries.add("verde"); }
                    else { noFuma++; entries.add("rojo"); }
                }
                else if((diferencia<(14-regul-1))||(diferencia>(regul+14))){ //en los días muy alejados de la primigenia dejamos el verde
                    seFuma++;
                    entries.add("verde");
                } else { // días centrales del ciclo
                    // Middle band: recordaPeg above 0 gives "verde", otherwise "naranja" with
                    // quedaPeg.
                    if(recordaPeg>0) { seFuma++; entries.add("verde"); }
                    else { quedaPeg++; entries.add("naranja"); }
                }
            }
            else if((selectedName.trim().equals(persons.get(j).getNombre().trim())||(persons.size()==1))) {

                // Single-person view, entered for the selected name or for the only person. It
                // uses the same reference logic, but majeyguay and recordaPeg only increase from
                // 0. This path also sets marcada, manana and the visit tallies used for the icon.
                names.add(persons.get(j).getNombre());
                ArrayList<String> consejo = persons.get(j).getEtiquetas();

                String p = persons.get(j).getFecha();

                try {
                    fechaC = dateFormat.parse(p);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                String d = persons.get(j).getDatos(); //string para almacenar los días de la primigenia de cada persona
                String r = persons.get(j).getRegularidad(); //string para almacenar la regularidad de cada persona
                String r1 = getResources().getString(R.string.Regul1); //idem, pero con el valor
                String r2 = getResources().getString(R.string.Regul2);
                String r3 = getResources().getString(R.string.Regul3);

                if(r.equals(r1)){regul=2;} else if (r.equals(r2)) {regul=3;} else if (r.equals(r3)) {regul=4;}

                // Visits attached by loadRuns or by the day menu. Null until one is attached.
                ArrayList<Visita> visitas = persons.get(j).getVisitas();

                ArrayList<Date> fechasInicioMes = new ArrayList<Date>();
                ArrayList<Date> fechasFinMes = new ArrayList<Date>();
                if(persons.get(j).getFechasInicio()!=null){ fechasInicioMes=persons.get(j).getFechasInicio(); }
                if(persons.get(j).getFechasFin()!=null){ fechasFinMes=persons.get(j).getFechasFin(); }
                int puntos=persons.get(j).getPuntos();

                Date fechaE = persons.get(j).getUltimaVisita();

                if(consejo!=null){
                    // Scans the Reglas strings while both month caches are empty, filling them the
                    // same way as the all-persons path.
                    if((fechasInicioMes.isEmpty())&&(fechasFinMes.isEmpty())){

                        for(int f=0;f<consejo.size();f++) {
                            try {
                                fechaD = dateFormat.parse(consejo.get(f));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            calendario.setTime(fechaD);
                            if(calendario.get(Calendar.YEAR)==currentMonth.get(Calendar.YEAR)&&(calendario.get(Calendar.MONTH)==currentMonth.get(Calendar.MONTH))){
                                fechasInicioMes.add(fechaD);
                                persons.get(j).setFechasInicio(fechasInicioMes);
                            }
                            else if ((calendario.get(Calendar.YEAR)==currentMonth.get(Calendar.YEAR)) ? calendario.get(Calendar.MONTH) < currentMonth.get(Calendar.MONTH) : calendario.get(Calendar.YEAR) < currentMonth.get(Calendar.YEAR)){
                                fechasFinMes.add(fechaD);
                                persons.get(j).setFechasFin(fechasFinMes);
                            }
                        }

                        // With no date up to the shown month, the reference is the base date. With
                        // only earlier dates, it is the latest of them after a descending sort.
                        if (fechasInicioMes.isEmpty() && fechasFinMes.isEmpty()) {
                            //usamos la fecha de la bajada primigenia
                            fechaE = fechaC;
                        } else if (fechasInicioMes.isEmpty() && !fechasFinMes.isEmpty()) {

                            if (fechasFinMes.size() > 1) {
                                //si vemos que hay más de una fecha de bajada anterior, las ordenamos al revés
                                Collections.sort(fechasFinMes);
                                Collections.reverse(fechasFinMes);
                            }

                            //cogemos el primer elemento, que es el más reciente
                            fechaE = fechasFinMes.get(0);

                        }
                        else {

                            // More than one date in the shown month sorts them and sets puntos, so
                            // later days take the multi-date path.
                            if (fechasInicioMes.size() > 1) {
                                //si vemos que hay más de una fecha de bajada en este mes, las ordenamos
                                Collections.sort(fechasInicioMes);
                                persons.get(j).setPuntos(1);
                            }

                            fechaD = fechasInicioMes.get(0); // cogemos el primer elemento, que es el más antiguo del mes

                            // Before the month's first date, the reference is the latest earlier
                            // date or the base date, and a positive 28-day offset to that first
                            // date adds to majeyguay. From that date on, it is the reference.
                            if (fechaD.getTime() > fechaB.getTime()) {

                                if (!fechasFinMes.isEmpty()) {
                                    if (fechasFinMes.size() > 1) {
                                        Collections.sort(fechasFinMes);
                                        Collections.reverse(fechasFinMes);
                                    }
                                    fechaE = fechasFinMes.get(0);
                                } else {
                                    //usamos la fecha de la bajada primigenia
                                    fechaE = fechaC;
                                }

                                int diferencia = cycleOffset(fechaD, fechaB);

                                if (diferencia > 0) {
                                    majeyguay++;
                                }
                            } else {
                                fechaE = fechaD;
                            }
                        }

                    }
                    else if(!fechasInicioMes.isEmpty()) {

                        // Multi-date month. A date equal to the shown day that differs from the
                        // reference becomes the reference. Other dates 1 to 5 days ahead each add
                        // to majeyguay, and so does a reference on or after the shown day.
                        if(puntos==1){

                            boolean cambio=false;
                            for(Date hoy : fechasInicioMes){
                                if((hoy.getTime()==fechaB.getTime())&&(hoy.getTime()!=fechaE.getTime())){
                                    fechaE=hoy;
                                    cambio=true;
                                    break;
                                }
                                else {
                                    int daysBetween=daysBetween(hoy,fechaB);
                                    if((daysBetween<=5)&&(daysBetween>0)){
                                        majeyguay++;
                                    }
                                }
                            }

                            if(!cambio){
                                int diferencia = cycleOffset(fechaE, fechaB);
                                if (diferencia >= 0) {
                                    majeyguay++;
                                }
                            }

                        } else {

                            // Single date in the shown month. On its day it becomes the reference.
                            // While the base date's month number differs from the shown month, a
                            // day 1 to 5 days before that date adds to recordaPeg, and any day
                            // before it adds to majeyguay.
                            fechaD = fechasInicioMes.get(0);

                            if (!fechaE.equals(fechaD)) {
                                if (fechaD.equals(fechaB)) {
                                    fechaE = fechaD;
                                }

                                calendario.setTime(fechaC);
                                if (calendario.get(Calendar.MONTH) != currentMonth.get(Calendar.MONTH)) {

                                    int daysBetween=daysBetween(fechaD,fechaB);
                                    if((daysBetween<=5)&&(daysBetween>0)){
                                        recordaPeg++;
                                    }
                                    if(daysBetween>0){
                                        majeyguay++;
                                    }
                                }
                            }

                        }

                    }
                }
                else {
                    //usamos la fecha de la bajada primigenia
                    fechaE = fechaC;
                }

                // Written back only when it changed, so the next day's call starts from this
                // reference.
                if (!fechaE.equals(persons.get(j).getUltimaVisita()))
                    persons.get(j).setUltimaVisita(fechaE);

                //con la fecha de referencia calculamos el día del ciclo en el que estamos
                int diferencia=cycleOffset(fechaB,fechaE);

                // marcada marks a day that equals the person's reference date. manana additionally
                // marks it when it is also the base date from the Chica row.
                if ((fechaE.equals(fechaB))&&((!selectedName.trim().equals(getString(R.string.todas)))||(persons.size()==1))){
                    marcada++;
                    if(fechaC.equals(fechaB)){
                        manana++;
                    }
                }

                // Only the first visit on the shown day counts: a selected one adds to corridaCom,
                // any other to corridaLef.
                if(visitas!=null){
                    if((!selectedName.trim().equals(getString(R.string.todas)))||(persons.size()==1)){
                        for(Visita hoy : visitas){
                            if(hoy.getFecha().equals(fechaB)){
                                if(hoy.getSeleccionada()){ corridaCom++; }
                                else { corridaLef++; }
                                break;
                            }
                        }
                    }
                }

                if (diferencia < 0) {
                    diferencia=diferencia+27;
                    diferencia=diferencia+1;
                }

                int duracionNum=Integer.parseInt(d.substring(0,1)); //lo paso a entero para poder usarlo en las comparaciones

                // Same bands as in the all-persons path. With duracionNum 6 and regul 4: the first
                // band is 0 to 7, the second is 26 and 27, "verde" covers 8 and 19 to 25, and the
                // middle band is 9 to 18.
                if (diferencia < (duracionNum+(regul-2))) { //coincide con un día de primigenia (tanto si se ha bajado como si no)
                    if(majeyguay>0){ seFuma++; entries.add("verde"); }
                    else { noFuma++; entries.add("rojo"); }
                }
                else if(diferencia==(28-(regul-2))||diferencia==(29-(regul-2))){
                    if(majeyguay>0){ seFuma++; entries.add("verde"); }
                    else { noFuma++; entries.add("rojo"); }
                }
                else if((diferencia<(14-regul-1))||(diferencia>(regul+14))){ //en los días muy alejados de la primigenia dejamos el verde
                    seFuma++;
                    entries.add("verde");
                } else { // días centrales del ciclo
                    if(recordaPeg>0) { seFuma++; entries.add("verde"); }
                    else { quedaPeg++; entries.add("naranja"); }
                }
            }

        }

        // Default drawable name, replaced by whichever branch below applies. It is passed to
        // EventInfo as a resource path string.
        String icon = "drawable/item_backgroundrojover";
        // The tallies cover every person classified for this day. Two or three colours together
        // pick a mixed drawable and ignore visits. A single colour picks a variant, preferring the
        // _lef name when corridaLef is set, then _com, then the plain name. No colour at all gives
        // the empty string.
        if ((noFuma > 0) && (seFuma > 0) && (quedaPeg > 0)) {
            icon = "drawable/item_background3color";
        } else if ((noFuma > 0) && (seFuma > 0)) {
            icon = "drawable/item_backgroundrojover";
        } else if ((seFuma > 0) && (quedaPeg > 0)) {
            icon = "drawable/item_backgroundnarver";
        } else if ((noFuma > 0) && (quedaPeg > 0)) {
            icon = "drawable/item_backgroundrojonar";
        } else if (seFuma > 0) {
            if(corridaLef>0) { icon = "drawable/item_background_focused_lef"; }
            else { if(corridaCom>0) { icon = "drawable/item_background_focused_com"; } else { icon = "drawable/item_background_focused"; } }
        } else if (noFuma > 0) {
            if(corridaLef>0) { icon = "drawable/item_backgroundno_lef"; }
            else { if(corridaCom>0) { icon = "drawable/item_backgroundno_com"; } else { icon = "drawable/item_backgroundno"; } }
        } else if (quedaPeg > 0) {
            if(corridaLef>0) { icon = "drawable/item_backgroundko_lef"; }
            else { if(corridaCom>0) { icon = "drawable/item_backgroundko_com"; } else { icon = "drawable/item_backgroundko"; } }
        } else {
            icon = "";
        }
        // A day that is a person's reference overrides the colour choice. It uses the _orig
        // variants when the day is also the base date, with the same visit preference.
        if (marcada > 0) {
            if(manana>0){
                if(corridaLef>0) { icon = "drawable/item_backgroundno_d_lef_orig"; }
                else { if(corridaCom>0) { icon = "drawable/item_backgroundno_d_com_orig"; } else { icon = "drawable/item_backgroundno_d_orig"; } }
            }
            else{
                if(corridaLef>0) { icon = "drawable/item_backgroundno_d_lef"; }
                else { if(corridaCom>0) { icon = "drawable/item_backgroundno_d_com"; } else { icon = "drawable/item_backgroundno_d"; } }
            }
        }


        // diaS is the zero-padded day label. names and entries are parallel lists with one pair
        // per person classified.
        return new EventInfo(diaS, icon, names, entries);
    }

    // Este metodo sirve para actualizar el calendario despues de cambiar de mes
    public Runnable refreshTask = new Runnable() {

        // Rebuilds every day entry for currentMonth. It is posted through the handler after each
        // change of month or selection.
        @Override
        public void run() {
            dayEntries.clear();
            // Clears the per-month caches and puntos on every person first. Otherwise buildDay
            // would reuse date lists collected for the previous month.
            for(Chica persona : persons){
                persona.setFechasInicio(null);
                persona.setFechasFin(null);
                persona.setPuntos(0);
            }
            // Indices 0 to 31 cover index 0 and every possible day number. They run in ascending
            // order so each day sees the reference left by the day before.
            for (int i = 0; i <= 31; i++) {
                EventInfo newEvent = buildDay(i);
                dayEntries.add(newEvent);
            }
            // Hands the rebuilt list to the adapter and asks the grid to redraw.
            dayAdapter.setEventos(dayEntries);
            dayAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Resets the view state to the current month: the month is set to today, the selection to the
     * todas string, and a fresh adapter and name list are created. The first rebuild is posted.
     */
    private void setupCalendar() {
        currentMonth = Calendar.getInstance();

        selectedName = getActivity().getString(R.string.todas); // "Todas" by default

        handler = new Handler();
        // Formats today as year-month-day, splits it, and sets year, zero-based month and day on
        // currentMonth.
        String[] todayStr = String.format("%1$tY-%1$tm-%1$td", Calendar.getInstance().getTime()).split("-");
        currentMonth.set(Integer.parseInt(todayStr[0]), Integer.parseInt(todayStr[1]) - 1, Integer.parseInt(todayStr[2]));
        // Posting defers refreshTask until this method has returned. By then, dayEntries and
        // dayAdapter below have been assigned.
        handler.post(refreshTask);

        dayEntries = new ArrayList<>();
        nameList.clear();
        // A new adapter replaces any earlier one each time loadPersons runs.
        dayAdapter = new CalendarAdapter(getActivity(), currentMonth);

        titleText.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));
        calendarView.setAdapter(dayAdapter);

        // With more than one person, the todas entry leads nameList and both name arrows show.
        // With one person, the list holds only that name, which is shown, and the arrows are
        // hidden.
        if (persons.size()>0) {
            if (persons.size()>1) {
                nameList.add(getActivity().getString(R.string.todas));
                nameText.setText(R.string.todas);
                previousNameButton.setVisibility(View.VISIBLE);
                nextNameButton.setVisibility(View.VISIBLE);
                for(int k=0 ; k<persons.size() ; k++) {
                    nameList.add(persons.get(k).getNombre().trim());
                }
            } else {
                nameList.add(persons.get(0).getNombre().trim());
            }

            if(nameList.size()==1){
                nameText.setText(nameList.get(0).trim());
                previousNameButton.setVisibility(View.INVISIBLE);
                nextNameButton.setVisibility(View.INVISIBLE);
            }
        }

        // Hacemos las animaciones
        previousAnim= AnimationUtils.loadAnimation(getActivity(), R.anim.push_right_in);
        nextAnim= AnimationUtils.loadAnimation(getActivity(), R.anim.push_left_in);
        fadeAnim= AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);

    }

    /**
     * Rebuilds the grid after any change to currentMonth or selectedName and resets the title
     * text. It also shows or hides the month arrows: previous hides at three months back, and next
     * hides at the same month a year ahead.
     */
    public void updateArrows(){

        // Calls buildDays on the adapter, then posts refreshTask, which fills the entries for the
        // new month afterwards.
        dayAdapter.buildDays();
        handler.post(refreshTask);
        dayAdapter.notifyDataSetChanged();
        //Actualizamos mes y año
        titleText.setText("");
        titleText.setText(android.text.format.DateFormat.format("MMMM yyyy", currentMonth));

        // Activar o desactivar las flechas del calendario cuando se llega a los extremos
        GregorianCalendar minDate = new GregorianCalendar();
        Calendar today = Calendar.getInstance();
        // Same year as today: the previous arrow hides at three or more months back; otherwise
        // both arrows show. In April (month 3), it hides on January (month 0).
        if(currentMonth.get(Calendar.YEAR)==today.get(Calendar.YEAR)){
            if(currentMonth.get(Calendar.MONTH)<=today.get(Calendar.MONTH)-3){
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        } else if(currentMonth.get(Calendar.YEAR)>=today.get(Calendar.YEAR)){
            if(currentMonth.get(Calendar.MONTH)>=today.get(Calendar.MONTH)){
                nextButton.setVisibility(View.INVISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Earlier year: adding 12 compares across the year boundary. In February (month 1),
            // the previous arrow hides on November of the previous year (month 10) or earlier.
            if(currentMonth.get(Calendar.MONTH)<=today.get(Calendar.MONTH)-3+12){
                previousButton.setVisibility(View.INVISIBLE);
            } else {
                previousButton.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Wires every click handler. loadPersons calls it after setupCalendar, once the views are
     * bound.
     */
    private void setListeners() {

        // Jumps back to today's month and year when the shown month number differs or the shown
        // year is later.
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calendar today = Calendar.getInstance();
                if((currentMonth.get(Calendar.MONTH)>today.get(Calendar.MONTH))
                        ||(currentMonth.get(Calendar.MONTH)<today.get(Calendar.MONTH))||(currentMonth.get(Calendar.YEAR)>today.get(Calendar.YEAR))){
                    calendarView.startAnimation(fadeAnim);
                    currentMonth.set(Calendar.MONTH, today.get(Calendar.MONTH));
                    currentMonth.set(Calendar.YEAR, today.get(Calendar.YEAR));

                    updateArrows();
                }

            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.startAnimation(previousAnim);
                // January wraps to December of the previous year with the day set to 1; otherwise
                // only the month is lowered.
                if (currentMonth.get(Calendar.MONTH) == currentMonth.getActualMinimum(Calendar.MONTH)) {
                    currentMonth.set(currentMonth.get(Calendar.YEAR) - 1, currentMonth.getActualMaximum(Calendar.MONTH), 1);
                } else {
                    currentMonth.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH) - 1);
                }

                updateArrows();

            }
        });

        previousNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.startAnimation(fadeAnim);

                // Visits are loaded on the first name change, because loadPersons loads them up
                // front only when there is a single person.
                if (!runsLoaded) {
                    loadRuns();
                    runsLoaded = true;
                }

                String nombre = nameText.getText().toString().trim();

                // For a named entry, the previous name is found by position. Index 0 holds the
                // todas string, which the else branch handles, so a matched name sits at index 1
                // or later. An unmatched name leaves the selection unchanged and skips the
                // rebuild.
                if(!nombre.equals(getString(R.string.todas))) {
                    boolean found = false;
                    int z = 0;
                    while (z < nameList.size() && !found) {
                        if (nombre.equals(nameList.get(z))) {
                            found = true;
                            selectedName = nameList.get(z - 1).trim();
                            nameText.setText(selectedName);
                        }
                        z++;
                    }
                    if (!found) {
                        return;
                    }
                }
                else {
                    // From the todas entry, the selection wraps to the last name.
                    selectedName = nameList.get(nameList.size()-1).trim();
                    nameText.setText(selectedName);
                }

                updateArrows();

            }
        });

        nextNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.startAnimation(fadeAnim);

                if (!runsLoaded) {
                    loadRuns();
                    runsLoaded = true;
                }

                String nombre = nameText.getText().toString().trim();
                boolean found = false;
                int z = 0;
                while (z < nameList.size() && !found) {
                    if (nombre.equals(nameList.get(z))) {
                        found = true;
                        // Steps to the next entry, wrapping from the last one back to index 0. The
                        // rebuild runs only when the shown name was found.
                        if(z< (nameList.size()-1)) {
                            selectedName = nameList.get(z + 1).trim();
                            nameText.setText(selectedName);
                        }
                        else if(z==(nameList.size()-1)){
                            selectedName = nameList.get(0).trim();
                            nameText.setText(selectedName);
                        }
                    }
                    z++;
                }

                if (found) {
                    updateArrows();
                }

            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarView.startAnimation(nextAnim);
                // December wraps to January of the next year with the day set to 1; otherwise only
                // the month is raised.
                if (currentMonth.get(Calendar.MONTH) == currentMonth.getActualMaximum(Calendar.MONTH)) {
                    currentMonth.set(currentMonth.get(Calendar.YEAR) + 1, currentMonth.getActualMinimum(Calendar.MONTH), 1);
                } else {
                    currentMonth.set(Calendar.MONTH, currentMonth.get(Calendar.MONTH) + 1);
                }

                updateArrows();

            }
        });

        calendarView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only cells with a non-empty date label react, so blank padding cells do nothing.
                TextView date = (TextView) view.findViewById(R.id.date);
                if (date instanceof TextView && !date.getText().equals("")) {
                    // Converts grid position into a day number, treating the cells beyond the
                    // month's day count as coming before day 1. With 35 cells and a 30-day month
                    // there are 5 such cells, so position 5 gives day 1.
                    final int diaNum = position + 1 - (dayAdapter.getCount() - currentMonth.getActualMaximum(Calendar.DAY_OF_MONTH));
                    EventInfo entry = (EventInfo) dayAdapter.getItem(diaNum);

                    AlertDialog alert;

                    // More than one person on the day shows a read-only summary of names grouped
                    // by colour. A single person shows the action menu.
                    if(entry.size()>1) {

                        String vd="";
                        String na="";
                        String ro="";

                        for(int k=0;k<entry.size();k++){
                            String name=entry.getLabel(k);
                            String color=entry.getValue(k);

                            // Joins the names for each colour with ", ". A colour with no names
                            // keeps the empty string, which later hides its row.
                            if(color.equals("verde")){
                                if(vd.equals("")){
                                    vd=name;
                                } else {
                                    vd=vd+", "+name;
                                }
                            }
                            else if(color.equals("naranja")){
                                if(na.equals("")){
                                    na=name;
                                } else {
                                    na=na+", "+name;
                                }
                            }
                            else if(color.equals("rojo")){
                                if(ro.equals("")){
                                    ro=name;
                                } else {
                                    ro=ro+", "+name;
                                }
                            }
                        }

                        // inflamos el layout del diálogo
                        LayoutInflater inflater = (LayoutInflater) CalendarFragment.this.getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE); //llamada al inflater
                        // Inflates the summary layout. Each colour row gets its image and name
                        // list when it has names and is set to GONE otherwise.
                        View dialoglayout = inflater.inflate(R.layout.dialogo, (ViewGroup) view.findViewById(R.id.layout_root)); //llamada al layout del dialogo y al layout que tiene los view/campos

                        // obtenemos las imágenes de cada color
                        ImageView imagenverde = (ImageView) dialoglayout.findViewById(R.id.imagenverde);
                        ImageView imagennaranja = (ImageView) dialoglayout.findViewById(R.id.imagennaranja);
                        ImageView imagenroja = (ImageView) dialoglayout.findViewById(R.id.imagenroja);

                        //ocultamos las filas de los colores sin chicas
                        if(!vd.equals("")){
                            imagenverde.setImageResource(R.drawable.fondo_verde);
                            imagenverde.setPadding(0,0,0,2);
                            TextView lblvd=(TextView) dialoglayout.findViewById(R.id.LblVerde);
                            lblvd.setText(vd);
                            lblvd.setPadding(0,2,0,0);
                        } else {
                            dialoglayout.findViewById(R.id.layout_dialogo_1).setVisibility(View.GONE);
                        }

                        if(!na.equals("")){
                            imagennaranja.setImageResource(R.drawable.fondo_naranja);
                            imagennaranja.setPadding(0,0,0,2);
                            TextView lblna=(TextView) dialoglayout.findViewById(R.id.LblNaranja);
                            lblna.setText(na);
                            lblna.setPadding(0,2,0,0);
                        } else {
                            dialoglayout.findViewById(R.id.layout_dialogo_2).setVisibility(View.GONE);
                        }

                        if(!ro.equals("")){
                            imagenroja.setImageResource(R.drawable.fondo_rojo);
                            imagenroja.setPadding(0,0,0,2);
                            TextView lblro=(TextView) dialoglayout.findViewById(R.id.LblRojo);
                            lblro.setText(ro);
                            lblro.setPadding(0,2,0,0);
                        } else {
                            dialoglayout.findViewById(R.id.layout_dialogo_3).setVisibility(View.GONE);
                        }

                        // The title date comes from the cell's own label plus currentMonth's month
                        // and year, shown in the long locale format.
                        String diaS = (String) date.getText();

                        String diaFecha = diaS + "-" + android.text.format.DateFormat.format("MM-yyyy", currentMonth);
                        Date fecha = new Date();
                        try {
                            fecha = dateFormat.parse(diaFecha);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String fechaDia=displayDateFormat.format(fecha);
                        dialogBuilder.setTitle(fechaDia);

                        dialogBuilder.setView(dialoglayout);

                        alert = dialogBuilder.create();

                    }
                    else{

                        // Action menu path. The day key built from diaNum is compared against
                        // Reglas strings and formatted Visita dates.
                        String diaS = diaNum < 10 ? "0" + diaNum : diaNum + "";
                        String diaFecha = diaS + "-" + android.text.format.DateFormat.format("MM-yyyy", currentMonth);

                        Date hoy = new Date();
                        Date fecha = new Date();
                        try {
                            fecha = dateFormat.parse(diaFecha);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Days later than the current moment get no menu.
                        if(fecha.getTime()>hoy.getTime()){
                            return;
                        }

                        // A separate builder per tap, unlike the shared summary builder.
                        AlertDialog.Builder builder=new AlertDialog.Builder(CalendarFragment.this.getActivity());

                        boolean existeCorr = false;
                        // 1 means no visit on this day, 2 means one with getSeleccionada false,
                        // and 3 means one with it true. The menu entries follow from this value.
                        int existeLef = 1;

                        for (int j = 0; j < persons.size(); j++) {
                            if (persons.get(j).getNombre().equals(entry.getLabel(0))) {
                                ArrayList<Visita> visitas = persons.get(j).getVisitas();
                                ArrayList<String> consejos = persons.get(j).getEtiquetas();
                                if(visitas!=null){
                                    for(Visita visita : visitas){
                                        // Visits are matched by formatting their date back to
                                        // dd-MM-yyyy, so any time of day on the same date matches.
                                        if(dateFormat.format(visita.getFecha()).equals(diaFecha)){
                                            if(!visita.getSeleccionada()){
                                                existeLef=2;
                                            }
                                            else {
                                                existeLef=3;
                                            }
                                            break;
                                        }
                                    }
                                }
                                if(consejos!=null){
                                    for(String consejo : consejos){
                                        if(consejo.equals(diaFecha)){
                                            existeCorr=true;
                                            break;
                                        }
                                    }
                                }
                                break;
                            }
                        }

                        String diaTexto = (String) date.getText() + "-" + android.text.format.DateFormat.format("MM-yyyy", currentMonth);
                        Date fechaTitulo = new Date();
                        try {
                            fechaTitulo = dateFormat.parse(diaTexto);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        String fechaDia=displayDateFormat.format(fechaTitulo);
                        builder.setTitle(fechaDia);
                        final ArrayList<CharSequence> items=new ArrayList<CharSequence>();
                        // Item 0 toggles the Reglas date in every case. With no visit, items 1 and
                        // 2 add one of each kind; otherwise a single item 1 removes the existing
                        // visit.
                        if(existeCorr){
                            items.add(CalendarFragment.this.getActivity().getString(R.string.Consulta_eli_periodo));
                        } else {
                            items.add(CalendarFragment.this.getActivity().getString(R.string.Consulta_nueva_bajada));
                        }
                        if (existeLef==1) {
                            String nuevolef = CalendarFragment.this.getActivity().getString(R.string.Consulta_add_coito_sin);
                            String nuevocom = CalendarFragment.this.getActivity().getString(R.string.Consulta_add_coito_con);
                            items.add(nuevolef);
                            items.add(nuevocom);
                        } else if (existeLef==2) {
                            String eli = CalendarFragment.this.getActivity().getString(R.string.Consulta_eli_coito_sin);
                            items.add(eli);
                        } else if (existeLef==3) {
                            String eli = CalendarFragment.this.getActivity().getString(R.string.Consulta_eli_coito_con);
                            items.add(eli);
                        }

                        // Picking an item runs the handler below with the item's index as which.
                        builder.setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Activity context = CalendarFragment.this.getActivity();
                                // Opens a writable database for each pick; each path below closes
                                // it before returning.
                                DatabaseHelper helper=new DatabaseHelper(context,"DBChicas", null, 2);
                                SQLiteDatabase db=helper.getWritableDatabase();

                                String mes = (String) android.text.format.DateFormat.format("MM-yyyy", currentMonth);
                                String dia = diaNum < 10 ? "0" + diaNum : diaNum + "";
                                String dia2 = dia + "-" + mes;

                                // Item 0 toggles the date in the person's Reglas list and table,
                                // refusing dates before or equal to the base date.
                                if (which == 0) {

                                    boolean si = true; //true salvo que se haya quitado una bajada existente
                                    boolean no = false; //true si la fecha no se puede usar

                                    for (int i = 0; i < persons.size(); i++) {
                                        if (persons.get(i).getNombre().equals(entry.getLabel(0))) {
                                            ArrayList<String> consejos = persons.get(i).getEtiquetas();
                                            String fechaMostrar = persons.get(i).getFecha();
                                            Date fechaPer = new Date();
                                            Date fechaElegida = new Date();
                                            try {
                                                fechaElegida = dateFormat.parse(dia2);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            try {
                                                fechaPer = dateFormat.parse(fechaMostrar);
                                            } catch (ParseException e) {
                                                e.printStackTrace();
                                            }
                                            // A date before the base date is refused with a toast
                                            // and no write.
                                            if (fechaElegida.getTime() < fechaPer.getTime()) {
                                                Toast.makeText(CalendarFragment.this.getActivity(), R.string.Consulta_anterior_primigenia, Toast.LENGTH_LONG).show();
                                                no = true;
                                            }
                                            else if(!fechaMostrar.equals(dia2)){
                                                // An existing entry for the date is removed and si
                                                // becomes false, so the row is deleted. Otherwise
                                                // the date is appended, or a new list holding it is
                                                // set when the person had none.
                                                if (consejos != null) {
                                                    boolean encontrada = false;
                                                    for (int j = 0; j < consejos.size(); j++) {
                                                        if (consejos.get(j).equals(dia2)) {
                                                            encontrada = true;
                                                            consejos.remove(j);
                                                            break;
                                                        }
                                                    }

                                                    if (!encontrada) {
                                                        persons.get(i).getEtiquetas().add(dia2);
                                                    } else {
                                                        si = false;
                                                    }
                                                } else {
                                                    ArrayList<String> aux = new ArrayList<String>();
                                                    aux.add(dia2);
                                                    persons.get(i).setEtiquetas(aux);
                                                }
                                            }
                                            else{
                                                Toast.makeText(CalendarFragment.this.getActivity(), R.string.Consulta_nueva_primigenia, Toast.LENGTH_LONG).show();
                                                no = true;
                                            }

                                            break;
                                        }
                                    }

                                    // si true with no false inserts the row; si false deletes it.
                                    // Both also blank consejo and fecha for this name in Chicas. A
                                    // refused date closes the database and dialog without
                                    // rebuilding.
                                    if ((si) && (!no)) {

                                        String insercion = "INSERT INTO Reglas (nombre, diaD) VALUES (?, ?)";
                                        db.execSQL(insercion, new Object[]{entry.getLabel(0), dia2});
                                        db.execSQL("UPDATE Chicas SET consejo='',fecha='' WHERE nombre=?", new Object[]{entry.getLabel(0)});


                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaNuevoPeriodo, Toast.LENGTH_SHORT).show();

                                    } else if ((!si) && (!no)) {

                                        db.execSQL("DELETE FROM Reglas WHERE nombre=? AND diaD=?", new Object[]{entry.getLabel(0), dia2});
                                        db.execSQL("UPDATE Chicas SET consejo='',fecha='' WHERE nombre=?", new Object[]{entry.getLabel(0)});


                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaFechaBajadaEli, Toast.LENGTH_SHORT).show();

                                    } else {
                                        db.close();
                                        dialog.cancel();
                                        return;
                                    }
                                    // Re-runs the lifecycle methods of the overview and list
                                    // fragments through their static instances, so they read the
                                    // changed data again.
                                    OverviewFragment.getInstance().onCreateView(OverviewFragment.getInstance().getLayoutInflater(), null, null);
                                    OverviewFragment.getInstance().onViewCreated(OverviewFragment.getInstance().getView(), CalendarFragment.this.getArguments());
                                    OverviewFragment.getInstance().onActivityCreated(OverviewFragment.getInstance().getArguments());
                                    OverviewFragment.getInstance().onResume();

                                    ChicasFragment.getInstance().onCreateView(ChicasFragment.getInstance().getLayoutInflater(), null, null);
                                    ChicasFragment.getInstance().onViewCreated(ChicasFragment.getInstance().getView(), CalendarFragment.this.getArguments());
                                    ChicasFragment.getInstance().onResume();

                                }
                                else if (which==1){

                                    // Item 1 removes an existing visit on this day whatever its
                                    // kind; otherwise it adds a visit with getSeleccionada false.
                                    // no records which of the two happened.
                                    boolean no = false;

                                    for(int i=0;i<persons.size();i++){
                                        if(persons.get(i).getNombre().equals(entry.getLabel(0))){
                                            ArrayList<Visita> corridas = persons.get(i).getVisitas();
                                            if(corridas!=null){
                                                for(int j=0;j<corridas.size();j++){
                                                    // Matches by formatted date, as the menu set-up
                                                    // does.
                                                    if(dateFormat.format(corridas.get(j).getFecha()).equals(dia2)){
                                                        corridas.remove(j);
                                                        no=true;
                                                        break;
                                                    }
                                                }
                                                if(!no){
                                                    // The label is the entry's image name plus a suffix.
                                                    // It is stored both on the Visita and in the
                                                    // Corridas row.
                                                    String label=entry.getImageName()+"_lefacolor";
                                                    Visita nueva=new Visita();
                                                    Date hoy=new Date();
                                                    try {
                                                        hoy = dateFormat.parse(dia2);
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    nueva.setFecha(hoy);
                                                    nueva.setSeleccionada(false);
                                                    nueva.setEtiqueta(label);
                                                    persons.get(i).getVisitas().add(nueva);
                                                }
                                            } else {
                                                // The person had no visits list, so a new one
                                                // holding only the added visit is set.
                                                ArrayList<Visita> aux = new ArrayList<Visita>();
                                                String label=entry.getImageName()+"_lefacolor";
                                                Visita nueva=new Visita();
                                                Date hoy=new Date();
                                                try {
                                                    hoy = dateFormat.parse(dia2);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                nueva.setFecha(hoy);
                                                nueva.setSeleccionada(false);
                                                nueva.setEtiqueta(label);
                                                aux.add(nueva);
                                                persons.get(i).setVisitas(aux);
                                            }
                                            break;
                                        }
                                    }

                                    // Adds use tipoC "0". The delete matches on name and day only,
                                    // so it removes a visit of either kind.
                                    if(!no){
                                        String label = entry.getImageName() + "_lefacolor";
                                        String insercion = "INSERT INTO Corridas (nombre, diaC, tipoC, color) VALUES (?, ?, ?, ?)";
                                        db.execSQL(insercion, new Object[]{entry.getLabel(0), dia2, "0", label});
                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaFechaCorrida, Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        String eli = "DELETE FROM Corridas WHERE nombre=? AND diaC=?";
                                        db.execSQL(eli, new Object[]{entry.getLabel(0), dia2});
                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaFechaCorridaEli, Toast.LENGTH_SHORT).show();
                                    }

                                }
                                else {

                                    // Item 2 is shown only when no visit existed. It adds a visit
                                    // with getSeleccionada true, stored with tipoC "1" and the
                                    // _comcolor label.
                                    boolean si = false;

                                    for(int i=0;i<persons.size();i++){
                                        if(persons.get(i).getNombre().equals(entry.getLabel(0))){
                                            ArrayList<Visita> corridas = persons.get(i).getVisitas();
                                            if(corridas!=null){
                                                for(int j=0;j<corridas.size();j++){
                                                    if(dateFormat.format(corridas.get(j).getFecha()).equals(dia2)){
                                                        corridas.remove(j);
                                                        si=true;
                                                        break;
                                                    }
                                                }
                                                if(!si){
                                                    String label=entry.getImageName()+"_comcolor";
                                                    Visita nueva=new Visita();
                                                    Date hoy=new Date();
                                                    try {
                                                        hoy = dateFormat.parse(dia2);
                                                    } catch (ParseException e) {
                                                        e.printStackTrace();
                                                    }
                                                    nueva.setFecha(hoy);
                                                    nueva.setSeleccionada(true);
                                                    nueva.setEtiqueta(label);
                                                    persons.get(i).getVisitas().add(nueva);
                                                }
                                            } else {
                                                ArrayList<Visita> aux = new ArrayList<Visita>();
                                                String label=entry.getImageName()+"_comcolor";
                                                Visita nueva=new Visita();
                                                Date hoy=new Date();
                                                try {
                                                    hoy = dateFormat.parse(dia2);
                                                } catch (ParseException e) {
                                                    e.printStackTrace();
                                                }
                                                nueva.setFecha(hoy);
                                                nueva.setSeleccionada(true);
                                                nueva.setEtiqueta(label);
                                                aux.add(nueva);
                                                persons.get(i).setVisitas(aux);
                                            }
                                            break;
                                        }
                                    }

                                    if(!si){
                                        String label = entry.getImageName() + "_comcolor";
                                        String insercion = "INSERT INTO Corridas (nombre, diaC, tipoC, color) VALUES (?, ?, ?, ?)";
                                        db.execSQL(insercion, new Object[]{entry.getLabel(0), dia2, "1", label});
                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaFechaCorrida, Toast.LENGTH_SHORT).show();
                                    }
                                    else{
                                        String eli = "DELETE FROM Corridas WHERE nombre=? AND diaC=?";
                                        db.execSQL(eli, new Object[]{entry.getLabel(0), dia2});
                                        Toast.makeText(CalendarFragment.this.getActivity(),R.string.ConsultaFechaCorridaEli, Toast.LENGTH_SHORT).show();
                                    }

                                }

                                // Rebuilds the grid so the change shows, then releases the
                                // database and the dialog.
                                updateArrows();

                                db.close();
                                dialog.cancel();
                            }
                        });

                        // Cancel closes the menu without any change.
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                        alert=builder.create();
                    }

                    // display dialog
                    alert.show();

                }
            }
        });

    }

    /**
     * Returns the last constructed instance. If there is none, it constructs one, which then
     * becomes the stored instance.
     */
    public static CalendarFragment getInstance() {
        return instance == null ? new CalendarFragment() : instance;
    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        // needsDataReload reloads persons and rules; needsRunsReload also reloads visits.
        // loadPersons itself rebuilds the calendar and listeners.
        super.onResume();

        //Si hay algún cambio en los datos, actualizar la lista
        if(needsDataReload==1) {
            loadPersons();
            loadRules();
            needsDataReload=0;
        }
        if(needsRunsReload==1) {
            loadPersons();
            loadRules();
            loadRuns();
            needsRunsReload=0;
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Picks the Sunday-first layout when the locale's first day of the week is Calendar.SUNDAY
        // (1), and the other layout otherwise.
        Calendar cal=Calendar.getInstance();
        int firstDay = cal.getFirstDayOfWeek();
        int layout = firstDay==1? R.layout.calendar_domingo : R.layout.calendar ;

        return inflater.inflate(layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views must be bound before loadPersons, which sets visibilities and builds the calendar.
        // loadRules runs after the rebuild is posted but before it executes, so the first pass
        // sees the rules.
        bindViews(view);

        loadPersons();
        loadRules();
        needsDataReload=0;
        needsRunsReload=0;
        runsLoaded=false;
    }

    /**
     * Looks up every view in the inflated layout and prepares the shared summary dialog builder.
     */
    private void bindViews(View view) {
        nextButton = (ImageView) view.findViewById(R.id.next);
        previousButton = (ImageView) view.findViewById(R.id.previous);
        calendarView = (GridView) view.findViewById(R.id.gridview);
        titleText = (TextView) view.findViewById(R.id.title);
        lunesLabel = (TextView) view.findViewById(R.id.diaSemanaL);
        martesLabel = (TextView) view.findViewById(R.id.diaSemanaM);
        miercolesLabel = (TextView) view.findViewById(R.id.diaSemanaX);
        juevesLabel = (TextView) view.findViewById(R.id.diaSemanaJ);
        viernesLabel = (TextView) view.findViewById(R.id.diaSemanaV);
        sabadoLabel = (TextView) view.findViewById(R.id.diaSemanaS);
        domingoLabel = (TextView) view.findViewById(R.id.diaSemanaD);
        dividerTop = view.findViewById(R.id.dividerDias);
        dividerBottom = view.findViewById(R.id.dividerDiasAbajo);
        nextNameButton = (ImageView) view.findViewById(R.id.nextChica);
        previousNameButton = (ImageView) view.findViewById(R.id.previousChica);
        nameText = (TextView) view.findViewById(R.id.titleChica);
        emptyText = (TextView) view.findViewById(R.id.calendarioVacio);
        headerLayout = (RelativeLayout) view.findViewById(R.id.header);
        nameLayout = (RelativeLayout) view.findViewById(R.id.relativeConsultaChica);
        weekRow = (LinearLayout) view.findViewById(R.id.linearSemana);
        Dialog dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.dialogo);
        dialog.setTitle("Dialog");
        dialog.setCancelable(true);
        dialogBuilder=new AlertDialog.Builder(getActivity());
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }});
    }

    /**
     * Reads the Chicas rows into new Chica objects. When rows were found, it sets up the calendar
     * and listeners; otherwise it shows the empty message.
     */
    private void loadPersons() {

        //conexion con la base de Datos
        DatabaseHelper helper=new DatabaseHelper(CalendarFragment.this.getActivity(),"DBChicas", null, 2);
        SQLiteDatabase db=helper.getWritableDatabase();
        Cursor c = null;

        SharedPreferences prefs= PreferenceManager.getDefaultSharedPreferences(CalendarFragment.this.getActivity());
        // Preference "mod" chooses the query: "v", the default, reads every row, and "f" reads
        // only rows whose categoria equals the novia string resource.
        String modo=prefs.getString("mod","v");

        //obtenemos las chicas
        persons = new ArrayList<Chica>();
        if(modo.equals("v")) {
            c = db.rawQuery("SELECT nombre, dia,duracion,regularidad FROM Chicas", null);
        } else if(modo.equals("f")){
            String novia=getResources().getString(R.string.novia);
            c = db.rawQuery("SELECT nombre, dia,duracion,regularidad FROM Chicas WHERE categoria=?", new String[]{novia});
        }

        //metemos las chicas en el array
        if (c.moveToFirst()) {
            //recorremos el cursor hasta que no haya filas, metiendo chicas
            do {
                Chica pers=new Chica();
                // Columns map in order to name, base date string, getDatos and regularity. Only
                // the name is trimmed.
                pers.setNombre(c.getString(0).trim());
                pers.setFecha(c.getString(1));
                pers.setDatos(c.getString(2));
                pers.setRegularidad(c.getString(3));
                persons.add(pers);
            } while(c.moveToNext());
        }

        //cerramos los cursor y objeto de Base de datos
        c.close();
        db.close();

        if(persons.size()>0){

            // With a single person, visits are loaded now, because there are no name arrows to
            // trigger the lazy load.
            if(persons.size()==1) {

                loadRuns(); //Cargamos también las Corridas recientes

            } else {
                runsLoaded = false;
            }

            weekRow.setVisibility(View.VISIBLE);

            showCalendarViews();

            setupCalendar();

            setListeners();

        } else {

            nextButton.setVisibility(View.INVISIBLE);
            previousButton.setVisibility(View.INVISIBLE);
            weekRow.setVisibility(View.INVISIBLE);

            showEmptyView();

        }

    }

    /**
     * Attaches to each person the Corridas rows dated within the visit window. tipoC 0 is read as
     * not selected, and any other value as selected.
     */
    private void loadRuns() {

        //conexion con la base de Datos
        DatabaseHelper helper=new DatabaseHelper(CalendarFragment.this.getActivity(),"DBChicas", null, 2);
        SQLiteDatabase db=helper.getWritableDatabase();
        Cursor c;

        //obtenemos las corridas
        for(Chica persona : persons){
            String nombre=persona.getNombre().trim();
            ArrayList<Visita> aux = new ArrayList<>();
            c = db.rawQuery("SELECT diaC,tipoC FROM Corridas WHERE nombre=?", new String[]{nombre});
            if (c.moveToFirst()) {
                Calendar meshoy=Calendar.getInstance();
                Calendar mevisita=Calendar.getInstance();
                Date consejo = new Date();
                String cons;
                do {
                    cons=c.getString(0);
                    try {
                        consejo = dateFormat.parse(cons);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Window test: the same year with month number at least today's minus 3, or
                    // the previous year with month at least today's plus 9. In February (month 1),
                    // that keeps November and December of the previous year and every month of
                    // this year.
                    mevisita.setTime(consejo);
                    // solo se cargan las visitas de los últimos 3 meses
                    if(((mevisita.get(Calendar.YEAR)==meshoy.get(Calendar.YEAR)) && (mevisita.get(Calendar.MONTH)>=meshoy.get(Calendar.MONTH)-3))||
                            (((mevisita.get(Calendar.YEAR)+1)==meshoy.get(Calendar.YEAR)) && (mevisita.get(Calendar.MONTH)>=meshoy.get(Calendar.MONTH)-3+12))) {
                        Visita visita = new Visita();
                        visita.setFecha(consejo);
                        if (c.getInt(1) == 0) {
                            visita.setSeleccionada(false);
                        } else {
                            visita.setSeleccionada(true);
                        }
                        aux.add(visita);
                    }
                } while(c.moveToNext());
            }
            // A person with no row in the window keeps whatever visits list it already had.
            if(!aux.isEmpty()){
                persona.setVisitas(aux);
            }
            c.close();
        }

        db.close();

    }

    /**
     * Attaches to each person the Reglas date strings within the rule window. They are kept as
     * strings and parsed later by buildDay.
     */
    private void loadRules() {

        //conexion con la base de Datos
        DatabaseHelper helper=new DatabaseHelper(CalendarFragment.this.getActivity(),"DBChicas", null, 2);
        SQLiteDatabase db=helper.getWritableDatabase();
        Cursor c;

        //obtenemos las reglas
        for(Chica persona : persons){
            String nombre=persona.getNombre().trim();
            ArrayList<String> aux = new ArrayList<>();
            c = db.rawQuery("SELECT diaD FROM Reglas WHERE nombre=?", new String[]{nombre});
            if (c.moveToFirst()) {
                Calendar meshoy=Calendar.getInstance();
                Calendar mevisita=Calendar.getInstance();
                Date eti = new Date();
                String etiq = "";
                do {
                    etiq = c.getString(0);
                    try {
                        eti = dateFormat.parse(etiq);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // Same shape as the visit window, with 9 months. In March (month 2), it keeps
                    // June to December of the previous year and all of this year.
                    mevisita.setTime(eti);
                    // solo se cargan las reglas de los últimos 9 meses
                    if(((mevisita.get(Calendar.YEAR)==meshoy.get(Calendar.YEAR)) && (mevisita.get(Calendar.MONTH)>=meshoy.get(Calendar.MONTH)-9))||
                            (((mevisita.get(Calendar.YEAR)+1)==meshoy.get(Calendar.YEAR)) && (mevisita.get(Calendar.MONTH)>=meshoy.get(Calendar.MONTH)-9+12))) {
                        aux.add(etiq);
                    }
                } while(c.moveToNext());
            }
            if(!aux.isEmpty()){
                persona.setEtiquetas(aux);
            }
            c.close();
        }

        db.close();

    }

    /**
     * Shows the calendar views and collapses the empty message to zero height, so it takes no
     * room.
     */
    private void showCalendarViews() {
        previousButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        lunesLabel.setVisibility(View.VISIBLE);
        martesLabel.setVisibility(View.VISIBLE);
        miercolesLabel.setVisibility(View.VISIBLE);
        juevesLabel.setVisibility(View.VISIBLE);
        viernesLabel.setVisibility(View.VISIBLE);
        sabadoLabel.setVisibility(View.VISIBLE);
        domingoLabel.setVisibility(View.VISIBLE);
        dividerTop.setVisibility(View.VISIBLE);
        dividerBottom.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 0);
        emptyText.setLayoutParams(layoutParams);
        emptyText.setText("");
        emptyText.setVisibility(View.INVISIBLE);

        nameLayout.setVisibility(View.VISIBLE);
        calendarView.setVisibility(View.VISIBLE);
        headerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the calendar views and shows the ConsultaFragmentNuevaChica text centred and bold.
     */
    private void showEmptyView() {
        lunesLabel.setVisibility(View.INVISIBLE);
        martesLabel.setVisibility(View.INVISIBLE);
        miercolesLabel.setVisibility(View.INVISIBLE);
        juevesLabel.setVisibility(View.INVISIBLE);
        viernesLabel.setVisibility(View.INVISIBLE);
        sabadoLabel.setVisibility(View.INVISIBLE);
        domingoLabel.setVisibility(View.INVISIBLE);
        dividerTop.setVisibility(View.INVISIBLE);
        dividerBottom.setVisibility(View.INVISIBLE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        emptyText.setLayoutParams(layoutParams);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setTextSize(16);
        emptyText.setTypeface(null, Typeface.BOLD);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setText(R.string.ConsultaFragmentNuevaChica);

        nameLayout.setVisibility(View.INVISIBLE);
        calendarView.setVisibility(View.INVISIBLE);
        headerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Whole days from referDate to date, rounded so a 23- or 25-hour span still counts as one day,
     * then reduced modulo 28 with the sign kept. For example, 30 days gives 2 and minus 5 days
     * gives -5.
     */
    public static int cycleOffset(Date date, Date referDate)
    {
        return (int)(Math.round((date.getTime() - referDate.getTime()) / (24*60*60*1000f)) % 28);
    }

    /**
     * Whole days from referDate to date, truncated toward zero. For example, 5 days and 20 hours
     * gives 5, and a 23-hour span gives 0.
     */
    private int daysBetween(Date date, Date referDate) {
        return (int)( (date.getTime() - referDate.getTime()) / (1000 * 60 * 60 * 24));
    }

}
