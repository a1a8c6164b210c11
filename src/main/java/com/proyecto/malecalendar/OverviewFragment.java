/*
 * Builds the overview screen: one name and one daily tip for each row of the Chicas table, with
 * extra phrases for key dates, and it rebuilds all of it on every resume. For each row,
 * renderConsejos finds the start date of the current cycle, either from recent Reglas dates or
 * from the dia column. It turns that into a day of a 28-day cycle with cycleDayDiff and puts the
 * day into one of six bands. It then picks a tip number from 1 to that band's maximum that no
 * earlier row has taken today. That number and today's date are written back to the row, so the
 * same tip comes back for the rest of the day. The last block sizes and pads the views by row
 * count, screen density and screen width.
 */
package com.proyecto.malecalendar;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

/**
 * Keeps the last constructed instance in a static field for getInstance. onViewCreated must run
 * before onResume, because onResume needs the overviewLayout container that bindLayout sets.
 */
public class OverviewFragment extends Fragment {
    /**
     * Overwritten by each new construction, so it always refers to the most recently created
     * fragment.
     */
    private static OverviewFragment instance;

    /**
     * Records itself as the shared instance, so getInstance returns this object until another one
     * is constructed.
     */
    public OverviewFragment(){
        instance = this;
    }

    /**
     * Upper bounds for the random tip numbers of each band. They are read from string resources
     * named consejoType plus band plus "Max", and a draw gives a value from 1 up to the bound
     * inclusive.
     */
    int verdeMax=0;
    int verdeEspecialMax=0;
    int naranjaMax=0;
    int naranjaEspecialMax=0;
    int rojoMax=0;
    int rojoEspecialMax=0;
    /**
     * When nonzero, the next render keeps consejoType as it is instead of reading the list_consejo
     * preference, and then resets this flag to zero.
     */
    int skipPrefRead;

    /**
     * Names placed in each band during the current render. Their summed sizes become itemCount,
     * which selects the sizing branch at the end of renderConsejos.
     */
    ArrayList<String> verdeNames = new ArrayList<String>();
    ArrayList<String> naranjaNames = new ArrayList<String>();
    ArrayList<String> rojoNames = new ArrayList<String>();
    ArrayList<String> rojoEspecialNames = new ArrayList<String>();
    ArrayList<String> naranjaEspecialNames = new ArrayList<String>();
    ArrayList<String> verdeEspecialNames = new ArrayList<String>();

    /**
     * Tip numbers already used in each band during the current render. A new draw in a band
     * rejects these numbers, so two rows in the same band do not get the same tip.
     */
    ArrayList<Integer> verdeIds = new ArrayList<Integer>();
    ArrayList<Integer> naranjaIds = new ArrayList<Integer>();
    ArrayList<Integer> rojoIds = new ArrayList<Integer>();
    ArrayList<Integer> rojoEspecialIds = new ArrayList<Integer>();
    ArrayList<Integer> verdeEspecialIds = new ArrayList<Integer>();
    ArrayList<Integer> naranjaEspecialIds = new ArrayList<Integer>();

    /**
     * Package passed to every getIdentifier lookup, which resolves string resources by names built
     * at run time.
     */
    String packageName = "com.proyecto.malecalendar";
    /**
     * Prefix of the resource names. With "Normal", the bound is read from NormalVerdeMax and tip 3
     * of the red band from Normalrojo3.
     */
    String consejoType = "";
    LinearLayout overviewLayout;
    /**
     * Set to 1 when today matches a key date. A single-row layout then uses a top padding of 20
     * instead of 50, because the phrase block already takes space above it.
     */
    int diaClaveFound;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs every time the fragment comes back, so changes to preferences or to the database
        // since the last view are picked up.
        super.onResume();
        // Clears the views from the previous render; without this, each resume would append a
        // second copy of the whole list.
        overviewLayout.removeAllViews();
        renderConsejos();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState){
        // Inflates the overview layout without attaching it to the container; the fragment
        // framework attaches the returned view itself.
        return inflater.inflate(R.layout.overview, null);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
        // Caches the container here so that onResume, which runs after this, can fill it.
        bindLayout(view);
    }

    private void bindLayout(View v){
        // All views that renderConsejos creates are added to this LinearLayout in order: the title
        // first, then any key-date blocks, then one name and tip pair per row.
        overviewLayout = (LinearLayout) v.findViewById(R.id.lineaOverview);
        overviewLayout.removeAllViews();
    }

    /**
     * Returns the recorded instance. If there is none, it constructs one, and that constructor
     * records the new fragment as the instance.
     */
    public static OverviewFragment getInstance(){
        if (instance != null){
            return instance;
        }else{
            return new OverviewFragment();
        }
    }

    //Ciclo del día respecto a la fecha pasada
    public static int cycleDayDiff(Date fechaActual, Date cycleDate){
        // Divides the time between the two dates in milliseconds by the length of a day as a
        // float, takes the remainder modulo 28, then floors it. For example, 30.4 days gives 2.4,
        // which floors to 2. A date 2.5 days before cycleDate gives -2.5, which floors to -3; the
        // caller adds 28 to that and gets 25.
        int cycleLength=27; //Tamaño del ciclo
        return (int) Math.floor(( fechaActual.getTime() - cycleDate.getTime() ) / (1000f * 60 * 60 * 24) % (1+cycleLength) );
    }

    /**
     * Total number of names rendered, counted over the six band lists after the row loop ends.
     */
    int itemCount;

    /**
     * Reads settings and band bounds, adds the title and key-date phrases, then walks the cursor
     * and gives each row a band, a tip and a colour, updating the row in the database when a new
     * tip is drawn. After the database is closed, it sizes and pads the created views.
     */
    private void renderConsejos(){
        // The lists are fields that persist between resumes. Clearing them stops the tip numbers
        // from a previous render from blocking draws in this one.
        verdeNames.clear();
        naranjaNames.clear();
        rojoNames.clear();
        verdeEspecialNames.clear();
        rojoEspecialNames.clear();
        naranjaEspecialNames.clear();
        verdeIds.clear();
        naranjaIds.clear();
        rojoIds.clear();
        rojoEspecialIds.clear();
        verdeEspecialIds.clear();
        naranjaEspecialIds.clear();

        final Resources res = getResources();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext());
        // Uses the list_consejo preference as the resource prefix, with "Normal" as the default,
        // unless skipPrefRead asks for the current prefix to be kept once.
        if(skipPrefRead == 0) {
            consejoType = settings.getString("list_consejo", "Normal");
        }
        else{skipPrefRead = 0;}
        // If a composed name does not exist, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException. Each prefix therefore needs all six Max strings, and each
        // must hold an integer.
        verdeMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType+"VerdeMax", "string", packageName)));
        verdeEspecialMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType+"VerdeEspecialMax", "string", packageName)));
        naranjaMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType+"NaranjaMax", "string", packageName)));
        naranjaEspecialMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType+"NaranjaEspecialMax", "string", packageName)));
        rojoMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType+"RojoMax", "string", packageName)));
        rojoEspecialMax = Integer.parseInt(res.getString(res.getIdentifier(consejoType + "RojoEspecialMax", "string", packageName)));

        // The same pattern formats today's date and parses every stored date. The checks for
        // whether a tip was already assigned today are plain string comparisons with fechaHoy, so
        // stored dates must use exactly this dd-MM-yyyy form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        //Fecha actual del teléfono
        Date currentDate = new Date();

        // Placeholder only; each row reassigns cycleDate before it is used.
        Date cycleDate = new Date();
        String fechaHoy = sdf.format(currentDate);

        TextView titleView = new TextView(getActivity());
        titleView.setText(R.string.consejodia);
        titleView.setTextSize(24);

        // On API 23 and above, setTextAppearance applies the style's text size, so the size of 24
        // is set again after it.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            titleView.setTextAppearance(android.R.style.TextAppearance_Large);
            titleView.setTextSize(24);
        }
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);

        int paddingTop = 10;
        int paddingBottom = 5;

        // The sw600dp check comes second, so on screens where both flags are true its values of
        // 38, 20 and 31 win.
        if(getResources().getBoolean(R.bool.alp_is_sw480dp)){
            paddingTop = 35;
            paddingBottom = 20;
            titleView.setTextSize(27);
        }
        if(getResources().getBoolean(R.bool.alp_is_sw600dp)){
            paddingTop = 38;
            paddingBottom = 20;
            titleView.setTextSize(31);
        }

        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        int paddingPixel1 = 0;
        // Converts dp to pixels, rounded to nearest. For example, 10 dp at a density of 1.5 gives
        // 15.5, which truncates to 15 pixels.
        int paddingPixelTop = (int) (paddingTop * scale + 0.5f);
        int paddingPixelBottom = (int) (paddingBottom * scale + 0.5f);

        // Apply padding to titleview
        titleView.setPadding(paddingPixel1, paddingPixelTop, paddingPixel1, paddingPixelBottom);

        overviewLayout.addView(titleView);

        // Schema version handed to DatabaseHelper along with the database name.
        int myVersion=2;                               //Versión de la base de datos
        //Base de datos
        DatabaseHelper miBase = new DatabaseHelper(getActivity(), "DBChicas", null, myVersion);
        // Opened writable because each row that gets a newly drawn tip is updated inside the loop
        // below.
        SQLiteDatabase db = miBase.getWritableDatabase();

        Cursor cursor = null;

        //Consulta que determina si se muestran todas las chicas o solo las favoritas
        String typeMode = settings.getString("mod", "v");
        // Mode "v" lists every row. Mode "f" lists only rows whose categoria equals the localized
        // novia string.
        if(typeMode.equals("v")) {
            cursor = db.rawQuery("SELECT dia,duracion,regularidad,nombre,consejo,fecha FROM Chicas", null);
        }
        else if(typeMode.equals("f")){
            String LabelNovia = getResources().getString(R.string.novia);
            cursor = db.rawQuery("SELECT dia,duracion,regularidad,nombre,consejo,fecha FROM Chicas WHERE categoria='"+ LabelNovia +"'", null);
        }

        // One name view and one tip view per row, indexed by cursor position. Each row adds its
        // name to exactly one of the six name lists, so itemCount below equals the row count and
        // the nameViews[i]/consejoViews[i] loops stay in bounds.
        TextView[] nameViews = new TextView[cursor.getCount()];
        // Sized by the row count, so each slot is filled when the cursor reaches that position.
        TextView[] consejoViews = new TextView[cursor.getCount()];

        // Reset on each render, so a key date from an earlier day does not change the padding
        // today.
        diaClaveFound = 0;

        //Obtener el año actual
        Calendar cal = Calendar.getInstance();
        // Key-date resources hold only the day and month. Adding this year with a dash builds a
        // dd-MM-yyyy string that can be compared with fechaHoy.
        int currentYear = cal.get(Calendar.YEAR);

        //Obtener número de días clave
        int diaClaveTam = Integer.parseInt(getString(R.string.DiaClavetam));

        // Checks DiaClave0 up to DiaClave(n-1), where n comes from the DiaClavetam string. Every
        // match adds its own phrase, framed by two gray lines, so two matching key dates produce
        // two blocks.
        for (int diaClave = 0; diaClave < diaClaveTam; diaClave++) {
            if ((res.getString(res.getIdentifier("DiaClave"+diaClave,"string",packageName)) + "-" + currentYear).equals(fechaHoy)) { //Agregar año actual para comparación (dd-mm-yyyy)
                diaClaveFound = 1;
                String frase=res.getString(res.getIdentifier("DiaClave"+diaClave+"frase","string",packageName));
                TextView fraseView = new TextView(getActivity());
                View[] lineDivider = new View[2];
                fraseView.setText(frase);
                fraseView.setTextSize(18);
                fraseView.setGravity(Gravity.CENTER_HORIZONTAL);
                fraseView.setTypeface(null, Typeface.ITALIC);

                lineDivider[0] = new View(getActivity());
                lineDivider[1] = new View(getActivity());

                RelativeLayout.LayoutParams liparams;
                // One dp in pixels, used as the height of the divider lines; for example, it is 3
                // pixels at a density of 3.
                int dp1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
                // A full-width line one dp high. Both dividers share this params object.
                liparams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp1);
                lineDivider[0].setLayoutParams(liparams);
                lineDivider[0].setBackgroundColor(getResources().getColor(R.color.colorGray));
                lineDivider[1].setLayoutParams(liparams);
                lineDivider[1].setBackgroundColor(getResources().getColor(R.color.colorGray));

                overviewLayout.addView(lineDivider[0]);
                overviewLayout.addView(fraseView);
                overviewLayout.addView(lineDivider[1]);
            }
        }

        // One pass per row. Each pass adds exactly one name view and one tip view, then fills in
        // the tip text at the end of the pass.
        if (cursor.moveToFirst()) {

            //Recorremos el cursor hasta que no haya más registros
            do {

                //Obtener datos de la BD
                String diaStr = cursor.getString(0);
                String durStr = cursor.getString(1);
                String regStr = cursor.getString(2);
                String nombreBD = cursor.getString(3);
                int consejoBD = cursor.getInt(4);
                // fechaBD is the date of the last tip assignment. Comparing it with today decides
                // whether the stored number in consejo is reused or a new one is drawn.
                String fechaBD = cursor.getString(5);
                //Evitar fecha nula
                if(fechaBD == null)
                    fechaBD = "";

                //FECHAS (Clase Calendar)

                //Fecha actual del teléfono
                Calendar currentC = Calendar.getInstance();

                //Aplicar reglas (basado en la fecha de inicio)
                //Crea un array y cargo las reglas que tiene la niña
                ArrayList<String> reglas = new ArrayList<String>();
                // Loads every date recorded for this name, with the name bound as a parameter.
                // Only dates that pass the window test below are kept in reglas.
                Cursor miCursor = db.rawQuery("SELECT diaD FROM Reglas WHERE nombre=?", new String[]{nombreBD});
                if (miCursor.moveToFirst()) {
                    Calendar reglaCal = Calendar.getInstance();
                    Date fecha1 = new Date();
                    do {
                        String regla = miCursor.getString(0);
                        try {
                            fecha1 = sdf.parse(regla);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        reglaCal.setTime(fecha1);

                        // Because && binds tighter than ||, the test has two alternatives: a date
                        // this year with a month of at least the current month minus 9, or a date
                        // last year with a month of at least the current month plus 3. In June
                        // (month 5), that keeps all of this year and September to December of last
                        // year.
                        if( reglaCal.get(Calendar.YEAR) == currentC.get(Calendar.YEAR) && reglaCal.get(Calendar.MONTH) >= ( currentC.get(Calendar.MONTH) - 9 ) ||
                                ( reglaCal.get(Calendar.YEAR) + 1 ) == currentC.get(Calendar.YEAR) && reglaCal.get(Calendar.MONTH) >= ( currentC.get(Calendar.MONTH) - 9 + 12 ) ) {
                            reglas.add(regla);
                        }
                    } while (miCursor.moveToNext());
                }
                miCursor.close();

                // Views are stored by cursor position, so row i always matches nameViews[i] and
                // consejoViews[i] in the sizing code at the end.
                nameViews[cursor.getPosition()] = new TextView(getActivity());
                nameViews[cursor.getPosition()].setText(nombreBD);
                nameViews[cursor.getPosition()].setTextSize(18f);
                nameViews[cursor.getPosition()].setTypeface(null, Typeface.BOLD);

                consejoViews[cursor.getPosition()] = new TextView(getActivity());
                consejoViews[cursor.getPosition()].setTextSize(17f);

                //Añadir las vistas de la linea
                overviewLayout.addView(nameViews[cursor.getPosition()]);
                // The tip view is added empty. Its text is set once the band and the tip have been
                // chosen below.
                overviewLayout.addView(consejoViews[cursor.getPosition()]);

                //Fecha de cuándo comenzó el último período
                if(reglas.isEmpty())
                {
                    // With no recent dates, the stored dia value is taken as the start of the
                    // current cycle.
                    try {
                        cycleDate = sdf.parse(diaStr);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        cycleDate = null;
                    }
                }
                else{
                    //Crear un calendario
                    cycleDate = new Date();
                    // Splits the kept dates into this month and earlier months. Dates in a later
                    // month of this year are put in neither list and are ignored.
                    Calendar regCal = Calendar.getInstance();
                    ArrayList<Date> reglaMesAnterior = new ArrayList<Date>();
                    ArrayList<Date> reglaMesActual = new ArrayList<Date>();
                    for (int posRegla = 0; posRegla < reglas.size(); posRegla++) {
                        try {
                            cycleDate = sdf.parse(reglas.get(posRegla));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        regCal.setTime(cycleDate);
                        if ((regCal.get(Calendar.YEAR) == currentC.get(Calendar.YEAR)) && (regCal.get(Calendar.MONTH) == currentC.get(Calendar.MONTH))) {
                            reglaMesActual.add(cycleDate);
                        } else if (((regCal.get(Calendar.YEAR) == currentC.get(Calendar.YEAR)) ? (regCal.get(Calendar.MONTH) < currentC.get(Calendar.MONTH)) : (regCal.get(Calendar.YEAR) < currentC.get(Calendar.YEAR)) )) { //Mes anterior
                            reglaMesAnterior.add(cycleDate);
                        }
                    }
                    // When every kept date falls in a later month, the dia column is used as in
                    // the case with no dates.
                    if (reglaMesActual.isEmpty() && reglaMesAnterior.isEmpty()) {
                        try {
                            cycleDate = sdf.parse(diaStr);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        //Seleccionar la más reciente de las registradas este mes
                        if (reglaMesActual.isEmpty() && !reglaMesAnterior.isEmpty()) {
                            if (reglaMesAnterior.size() > 1) {
                                Collections.sort(reglaMesAnterior);
                                Collections.reverse(reglaMesAnterior);
                            }
                            cycleDate = reglaMesAnterior.get(0);
                        } else {
                            // Newest first, so the loop below can drop dates of this month that
                            // are still ahead.
                            if (reglaMesActual.size() > 1) {
                                Collections.sort(reglaMesActual);
                                Collections.reverse(reglaMesActual);
                            }
                            // Reglas of this month still ahead are skipped while an earlier one remains.
                            while (reglaMesActual.size() > 1 && reglaMesActual.get(0).getTime() > currentDate.getTime()) {
                                reglaMesActual.remove(0);
                            }
                            // Example: dates on the 3rd and the 20th with today the 10th. Sorted
                            // newest first they are [20th, 3rd]; the 20th is removed, and the 3rd
                            // becomes the cycle start.
                            Date ultimaReglaActual = reglaMesActual.get(0);
                            // The latest regla of this month not after now is used; when all are
                            // ahead, the latest from an earlier month is used, and failing that
                            // diaStr.
                            if (ultimaReglaActual.getTime() <= currentDate.getTime()) {
                                cycleDate = ultimaReglaActual;
                            } else {
                                if(!reglaMesAnterior.isEmpty()) {
                                    if (reglaMesAnterior.size() > 1) {
                                        Collections.sort(reglaMesAnterior);
                                        Collections.reverse(reglaMesAnterior);
                                    }
                                    cycleDate = reglaMesAnterior.get(0);
                                } else{
                                    try {
                                        cycleDate = sdf.parse(diaStr);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                //Si el ciclo está en negativo
                int dayofCycle = cycleDayDiff(currentDate, cycleDate);
                // A start date after today gives a negative value; adding 28 maps it to the end of
                // the cycle, so -3 becomes 25.
                if (dayofCycle < 0) {
                    dayofCycle = (dayofCycle + 27) + 1;    //Últimos días del ciclo
                }

                // Only the first character of durStr is parsed, so the duration is a single digit
                // from 0 to 9.
                int duracion = Integer.parseInt(durStr.substring(0,1)); //Duración del período
                String RegularidadL = res.getString(R.string.Regul1);
                String RegularidadM = res.getString(R.string.Regul2);
                String RegularidadH = res.getString(R.string.Regul3);
                //Regularidad de los períodos
                int Regularidad = 0;
                if (regStr.equals(RegularidadL)){
                    Regularidad = 2;
                }
                else if (regStr.equals(RegularidadM)){
                    Regularidad = 3;
                }
                else if (regStr.equals(RegularidadH)){
                    Regularidad = 4;
                }

                //Tipo de consejo obtenido (rojo, naranja o verde)
                String consejoStr = "";

                //Día del período
                if(!(dayofCycle >= (duracion+(Regularidad-2)) && dayofCycle != 28-(Regularidad-2) && dayofCycle != 29-(Regularidad-2))) { //Si el día actual del ciclo es menor que la duración o es uno de los dos últimos días del ciclo

                    // Red window: dayofCycle below duracion+(Regularidad-2), or equal to
                    // 28-(Regularidad-2) or 29-(Regularidad-2). With Regularidad 3 and duration 5
                    // that is days 0..5 plus the values 27 and 28. This test runs first, so the
                    // later branches never see those days.
                    consejoStr = "rojo";

                    //Agregar a lista correspondiente
                    rojoNames.add(nombreBD);

                    //Generar número aleatorio sin repetir (para evitar números repetidos)
                    int idConsejoTemp;

                    // Reuse path: a tip was already assigned today, so the stored number is looked
                    // up again, for example as Normalrojo4. It is also added to rojoIds, so later
                    // red rows in this render avoid it.
                    if(fechaBD.equals(fechaHoy)){ //Si ya se asignó un consejo hoy, se reutiliza
                        String idConsejoStr = consejoType+consejoStr+consejoBD;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        rojoIds.add(consejoBD);
                    }
                    else {
                        do {
                            // Math.random is in [0,1), so this gives 1 to rojoMax. With rojoMax
                            // 10, a random value of 0.97 gives 10.7, which truncates to 10.
                            idConsejoTemp = (int) (Math.random() * rojoMax + 1);
                        } while (idConsejoTemp == consejoBD ||  rojoIds.contains(idConsejoTemp));
                        rojoIds.add(idConsejoTemp);

                        String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                        // Storing today's date and the drawn number makes later renders on the
                        // same day take the reuse path above.
                        db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                    }

                    // Red marks a name in the red window.
                    nameViews[cursor.getPosition()].setTextColor(Color.rgb(213, 0, 0));
                }
                else if (dayofCycle == 26-(Regularidad-2) || dayofCycle == 27-(Regularidad-2) ){ //Si se encuentra en los días previos al final del ciclo

                    // Days 26-(Regularidad-2) and 27-(Regularidad-2), for example 25 and 26 when
                    // Regularidad is 3. These are reached only because the red test above did not
                    // match.
                    consejoStr = "rojoespecial";

                    rojoEspecialNames.add(nombreBD); //Agregar al arreglo de nombres (rojos) exclusivo para este tipo de eventos
                    int idConsejoTemp;
                    if(fechaBD.equals(fechaHoy)){
                        String idConsejoStr = consejoType+consejoStr+consejoBD;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        rojoEspecialIds.add(consejoBD);
                    }
                    else{
                        do {
                            //Generar número aleatorio sin repetir (para evitar números repetidos)
                            idConsejoTemp = (int) (Math.random() * rojoEspecialMax + 1);
                        } while (idConsejoTemp == consejoBD || rojoEspecialIds.contains(idConsejoTemp));
                        rojoEspecialIds.add(idConsejoTemp);

                        String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                        db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                    }
                    // Asterisks around the name mark a special day; the same is done for the
                    // naranjaespecial and verdeespecial bands.
                    nameViews[cursor.getPosition()].setText("*" + nameViews[cursor.getPosition()].getText() + "*");
                    nameViews[cursor.getPosition()].setTextColor(Color.rgb(56, 142, 60));
                }
                else if (dayofCycle >= 14-Regularidad-1 && dayofCycle <= 14+Regularidad){ //Si el día del ciclo se encuentra alrededor de la mitad del ciclo
                    // Mid-cycle window from 14-Regularidad-1 to 14+Regularidad inclusive: 11..16
                    // for Regularidad 2, 9..18 for 4. These names go into naranjaNames, which counts
                    // toward itemCount like the other lists.
                    consejoStr = "naranja";

                    //Agregar a lista correspondiente
                    naranjaNames.add(nombreBD);
                    int idConsejoTemp;

                    // Same reuse-or-draw scheme as the red band, using naranjaIds and the bound
                    // naranjaMax.
                    if(fechaBD.equals(fechaHoy)){
                        String idConsejoStr = consejoType+consejoStr+consejoBD;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        naranjaIds.add(consejoBD);
                    }
                    else {
                        do {
                            //Generar número aleatorio sin repetir (para evitar números repetidos)
                            idConsejoTemp = (int) (Math.random() * naranjaMax + 1);
                        } while (idConsejoTemp == consejoBD ||  naranjaIds.contains(idConsejoTemp));
                        naranjaIds.add(idConsejoTemp);

                        String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                        db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                    }
                    // Orange marks names in the mid-cycle window.
                    nameViews[cursor.getPosition()].setTextColor(Color.rgb(245, 124, 0));
                }
                else if (dayofCycle == 14-Regularidad-2){ //Día especial previo a la mitad del ciclo

                    // The single day just before the mid-cycle window: 14-Regularidad-2, which is
                    // day 9 when Regularidad is 3, while the window starts at day 10.
                    consejoStr = "naranjaespecial";

                    int idConsejoTemp;

                    if (naranjaEspecialNames.size() > 0) {
                        do {
                            //Generar número aleatorio sin repetir (para evitar números repetidos)
                            idConsejoTemp = (int) (Math.random() * naranjaEspecialMax + 1);
                        } while (naranjaEspecialIds.contains(idConsejoTemp) || idConsejoTemp == consejoBD);
                    }

                    //Agregar a lista correspondiente
                    naranjaEspecialNames.add(nombreBD);

                    // Reuse path for this band: the stored number selects the tip and is marked as
                    // taken in naranjaEspecialIds.
                    if(fechaBD.equals(fechaHoy)){
                        String idConsejoStr = consejoType+consejoStr+consejoBD;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        naranjaEspecialIds.add(consejoBD);
                    }
                    else {
                        do {
                            //Generar número aleatorio sin repetir (para evitar números repetidos)
                            idConsejoTemp = (int) (Math.random() * naranjaEspecialMax + 1);
                        } while (idConsejoTemp == consejoBD || naranjaEspecialIds.contains(idConsejoTemp));
                        // The accepted draw is recorded so that another row on the same day in
                        // this render rejects it.
                        naranjaEspecialIds.add(idConsejoTemp);

                        String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                        //Selecciona el id del arreglo del consejo actual
                        int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                        consejoStr = res.getString(idConsejo);
                        String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                        db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                    }
                    nameViews[cursor.getPosition()].setText("*" + nameViews[cursor.getPosition()].getText() + "*");
                    nameViews[cursor.getPosition()].setTextColor(Color.rgb(56, 142, 60));
               }
                else { //Si ninguna de las anteriores condiciones
                    // Every day not caught above. The special case below is the day after the
                    // mid-cycle window (14+Regularidad+1) or the first day after the red window
                    // (duracion+(Regularidad-2)).
                    consejoStr = "verde";
                    // The day after the mid-cycle window, or the first day after the red window.
                    // With Regularidad 3 and duration 5, these are days 18 and 6.
                    if (dayofCycle == 14+Regularidad+1 || dayofCycle == duracion+(Regularidad-2)){ //Si el evento es especial: el día siguiente a la mitad del ciclo o el día de la duración

                        consejoStr = "verdeespecial";

                        verdeEspecialNames.add(nombreBD);
                        int idConsejoTemp;

                        // Reuse-or-draw as in the other bands, using verdeEspecialIds and
                        // verdeEspecialMax.
                        if(fechaBD.equals(fechaHoy)){
                            String idConsejoStr = consejoType+consejoStr+consejoBD;
                            //Selecciona el id del arreglo del consejo actual
                            int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                            consejoStr = res.getString(idConsejo);
                            verdeEspecialIds.add(consejoBD);
                        }
                        else {
                            do {
                                //Generar número aleatorio sin repetir (para evitar números repetidos)
                                idConsejoTemp = (int) (Math.random() * verdeEspecialMax + 1);
                            } while (idConsejoTemp == consejoBD || verdeEspecialIds.contains(idConsejoTemp));
                            verdeEspecialIds.add(idConsejoTemp);

                            String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                            //Selecciona el id del arreglo del consejo actual
                            int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                            consejoStr = res.getString(idConsejo);
                            String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                            db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                        }
                        // Special green days get asterisks as well as the green colour set below.
                        nameViews[cursor.getPosition()].setText("*" + nameViews[cursor.getPosition()].getText() + "*");
                    }
                    else{

                        int idConsejoTemp;
                        if(verdeNames.size()>0){
                            do {
                                //Generar número aleatorio sin repetir (para evitar números repetidos)
                                idConsejoTemp = (int) (Math.random() * verdeMax + 1);
                            } while (verdeIds.contains(idConsejoTemp) || idConsejoTemp == consejoBD);
                        }

                        verdeNames.add(nombreBD);

                        // Reuse path for plain green days: the stored number gives the tip and is
                        // marked as taken in verdeIds.
                        if(fechaBD.equals(fechaHoy)){
                            String idConsejoStr = consejoType+consejoStr+consejoBD;
                            int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                            //Selecciona el id del arreglo del consejo actual
                            consejoStr = res.getString(idConsejo);
                            verdeIds.add(consejoBD);
                        }
                        else {
                            do {
                                //Generar número aleatorio sin repetir (para evitar números repetidos)
                                idConsejoTemp = (int) (Math.random() * verdeMax + 1);
                            } while (idConsejoTemp == consejoBD || verdeIds.contains(idConsejoTemp));
                            // The accepted number is recorded before the resource lookup, so it
                            // counts as used even for rows that come later in this render.
                            verdeIds.add(idConsejoTemp);

                            String idConsejoStr = consejoType+consejoStr+idConsejoTemp;
                            int idConsejo = res.getIdentifier(idConsejoStr, "string", packageName);
                            //Selecciona el id del arreglo del consejo actual
                            consejoStr = res.getString(idConsejo);
                            String query = "UPDATE Chicas SET fecha=?,consejo=? WHERE nombre=?";
                            db.execSQL(query, new Object[]{fechaHoy, idConsejoTemp, nombreBD});
                        }
                    }
                    // Applies to both plain and special green days, since both branches end here.
                    nameViews[cursor.getPosition()].setTextColor(Color.rgb(56, 142, 60));
                }
                // By now consejoStr holds the resolved tip text, not the band keyword it started
                // with.
                consejoViews[cursor.getPosition()].setText(consejoStr);
            } while (cursor.moveToNext());
        }
        // The cursor and the database are closed before sizing; the sizing code below uses only
        // the view arrays and itemCount.
        cursor.close();

        db.close();

        // Each row adds its name to exactly one band list, so the sum below equals the number of
        // rows rendered.
        itemCount=0;

        //Contar el total de nombres
        itemCount = verdeNames.size() + naranjaNames.size() + rojoNames.size() + verdeEspecialNames.size() + naranjaEspecialNames.size() + rojoEspecialNames.size(); // Cantidad de elementos en el ArrayList de forma dinámica

        // One or two rows get centered layouts. Zero rows, or more than two, use the density-based
        // branch, whose loops do nothing when itemCount is 0.
        if (itemCount > 0 && itemCount <= 2){ //Si es una sola pantalla

            // A single row is centered and pushed down with extra top padding so it sits lower in
            // the screen.
            if (itemCount == 1){
                int paddingTxt = 0;

                if (diaClaveFound == 1)
                    paddingTxt=20;
                else
                    paddingTxt = 50;

                // On sw480dp or sw600dp screens, a padding of 120 replaces both the key-date and
                // the default value.
                if (getResources().getBoolean(R.bool.alp_is_sw480dp) || getResources().getBoolean(R.bool.alp_is_sw600dp))
                    paddingTxt  = 120;

                // Same dp-to-pixel rounding as the title padding; for example, 50 dp at a density
                // of 2 gives 100 pixels.
                int paddingPixel = (int) (paddingTxt * scale + 0.5f);

                nameViews[0].setPadding(0, paddingPixel, 0, 0);
                nameViews[0].setGravity(Gravity.CENTER);
                consejoViews[0].setGravity(Gravity.CENTER);

                //Tamaños
                float dens=getResources().getDisplayMetrics().density;
                // Density is matched exactly against 1.5, 2 and 3. Other values, such as 2.625,
                // fall through to the last branch and get sizes 20 and 19.
                if(dens == 1.5){
                    nameViews[0].setTextSize(20);
                    consejoViews[0].setTextSize(19);
                }
                else if(dens == 2){
                    nameViews[0].setTextSize(22);
                    consejoViews[0].setTextSize(21);
                }
                else if(dens == 3){
                    nameViews[0].setTextSize(22);
                    consejoViews[0].setTextSize(21);
                }
                else if(dens < 1){
                    nameViews[0].setTextSize(19);
                    consejoViews[0].setTextSize(18);
                }
                else{
                    nameViews[0].setTextSize(20);
                    consejoViews[0].setTextSize(19);
                }

                //Tablet
                if(getResources().getBoolean(R.bool.alp_is_sw480dp) || getResources().getBoolean(R.bool.alp_is_sw600dp)){
                    // Tablet sizes are set last, so they replace whatever the density branches
                    // chose.
                    nameViews[0].setTextSize(25);
                    consejoViews[0].setTextSize(23);
                }
            }
            else{

                // Two rows. The flags make only the first row get the large tablet top padding.
                int paddingTxt = 0;
                boolean isSw480dpFound = false;
                boolean isSw600dpFound = false;

                // Traced with both sw480dp and sw600dp true: row 0 gets 60 and then 160, while row
                // 1 gets 22 and then 60 because both flags are already set. With only sw480dp, the
                // rows get 60 and 22.
                for (int nombres=0; nombres<itemCount; nombres++){
                    paddingTxt = 22;

                    //Tablet SW480
                    if(getResources().getBoolean(R.bool.alp_is_sw480dp) && !isSw480dpFound){
                        isSw480dpFound = true;
                        paddingTxt=60;
                    }

                    //Tablet SW600
                    if (getResources().getBoolean(R.bool.alp_is_sw600dp) && !isSw600dpFound) {
                        isSw600dpFound = true;
                        paddingTxt=160;
                    }
                    else if (getResources().getBoolean(R.bool.alp_is_sw600dp) && isSw600dpFound)
                        paddingTxt=60;
                    // The dpi ranges share their edges, and the earlier test wins: 320 falls in
                    // the first range and 480 in the second. Two of the ranges also overwrite the
                    // padding chosen above, with 40 and 45.
                    int dpi = getResources().getDisplayMetrics().densityDpi;
                    if (dpi >= 240 && dpi <= 320){
                        consejoViews[nombres].setTextSize(18f);
                        nameViews[nombres].setTextSize(19f);
                    }
                    else if (dpi >= 320 && dpi <= 480){
                        paddingTxt=40;
                        consejoViews[nombres].setTextSize(20f);
                        nameViews[nombres].setTextSize(21f);
                    }
                    else if (dpi >= 480 && dpi <= 640){
                        paddingTxt=45;
                        consejoViews[nombres].setTextSize(21f);
                        nameViews[nombres].setTextSize(22f);
                    }
                    else if (dpi < 160){
                        consejoViews[nombres].setTextSize(17f);
                        nameViews[nombres].setTextSize(18);

                    }
                    else{
                        consejoViews[nombres].setTextSize(17f);
                        nameViews[nombres].setTextSize(18f);
                    }

                    //Tablet SW480
                    if(getResources().getBoolean(R.bool.alp_is_sw480dp)){
                        // Width-based sizes are set after the dpi-based ones, and sw600dp is set
                        // last, so it wins when both flags are true.
                        nameViews[nombres].setTextSize(24);
                        consejoViews[nombres].setTextSize(22);
                    }

                    //Tablet SW600
                    if (getResources().getBoolean(R.bool.alp_is_sw600dp)) {
                        nameViews[nombres].setTextSize(25);
                        consejoViews[nombres].setTextSize(23);
                    }
                    // The padding chosen for this row, whether from the tablet flags or the dpi
                    // range, is converted to pixels and applied to the name only.
                    int paddingPixel = (int) (paddingTxt * scale + 0.5f);
                    nameViews[nombres].setPadding(0, paddingPixel, 0, 0);
                    nameViews[nombres].setGravity(Gravity.CENTER_VERTICAL);
                    consejoViews[nombres].setGravity(Gravity.CENTER_VERTICAL);
                    nameViews[nombres].setGravity(Gravity.CENTER);
                    consejoViews[nombres].setGravity(Gravity.CENTER);
                }
            }
        }
        else { //Más de dos elementos (o ninguno)
            // Zero or more than two rows. Density from 2 to 3 inclusive takes the first range, so
            // the second range only affects densities above 3 up to 4.
            float dens = getResources().getDisplayMetrics().density;
            if(dens >= 2 && dens <= 3){
                for (int hdpi=0; hdpi<itemCount; hdpi++) {
                    nameViews[hdpi].setPadding(0, (int) (19 * scale + 0.5f), 0, 0);
                    consejoViews[hdpi].setTextSize(19f);
                    nameViews[hdpi].setTextSize(20f);
                }
            }

            else if(dens >= 3 && dens <= 4){
                for (int xhdpi=0; xhdpi<itemCount; xhdpi++) {
                    nameViews[xhdpi].setPadding(0, (int) (25 * scale + 0.5f), 0, 0);
                    consejoViews[xhdpi].setTextSize(21f);
                    nameViews[xhdpi].setTextSize(22f);
                }
            }

            //Tablet SW480
            if(getResources().getBoolean(R.bool.alp_is_sw480dp)){
                for (int sw480dp=0; sw480dp<itemCount; sw480dp++) {
                    nameViews[sw480dp].setPadding(0, (int) (22 * scale + 0.5f), 0, 0);
                    consejoViews[sw480dp].setTextSize(21f);
                    nameViews[sw480dp].setTextSize(22f);
                }
            }

            //Tablet SW600
            if (getResources().getBoolean(R.bool.alp_is_sw600dp)) {
                for (int sw600dp=0; sw600dp<itemCount; sw600dp++) {
                    nameViews[sw600dp].setPadding(0, (int) (60 * scale + 0.5f), 0, 0);
                    consejoViews[sw600dp].setTextSize(22f);
                    nameViews[sw600dp].setTextSize(23f);
                }
            }
        }
    }
}
