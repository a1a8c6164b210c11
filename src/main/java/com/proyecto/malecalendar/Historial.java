/*
 * Lists the stored visits of one person, named by the "nombre" extra, newest first, under a header
 * with the photo, the visit count and the days since the last visit. onCreate reads the extras,
 * loads that person's rows from the Corridas table into corridas, and then filter sorts them and
 * fills a list that shows at most five rows until the footer button expands it. A menu action
 * deletes every visit of the person and restarts the activity. The static flags noEnPausa and
 * pause decide on pause and resume whether to start the pattern lock, whose result writes the
 * "mod" preference and raises CalendarFragment's reload flag.
 */
package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

// CLASE DEL HISTORIAL - LISTA DE TODAS LAS VISITAS A UNA PERSONA (Y BOTON PARA ELIMINARLAS)
public class Historial extends AppCompatActivity {

    //DECLARACION DE VARIABLES
    private String personName = "";
    private byte[] photo;
    /**
     * Static, so it is shared by every instance; it is assigned in onCreate before lock or
     * onActivityResult read it.
     */
    private static SharedPreferences prefs;
    /**
     * Holds the loaded visits; after filter it is in the reverse of Visita's natural order.
     */
    ArrayList<Visita> corridas;
    ArrayList<Map<String, String>> rows;
    /**
     * Parses the diaC column, which holds day-month-year strings such as 05-03-2020.
     */
    SimpleDateFormat parseador = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Formats each row's date in the full locale style shown in the list.
     */
    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
    Button mostrar_todos;
    /**
     * Nonzero while a pause should arm the lock. Back, up and delete clear it before finishing, so
     * leaving on purpose does not start the pattern screen.
     */
    private static int noEnPausa = 0;
    /**
     * Set by onPause when the screen is still interactive, so that onResume starts the lock later
     * instead of onPause.
     */
    private static int pause = 0;

    // DEVUELVE LOS DIAS QUE HAN PASADO DESDE UNA FECHA HASTA HOY
    private long hace(Date fecha) {
        Date hoy = new Date();
        long diferencia = hoy.getTime() - fecha.getTime();
        // Integer division truncates: a gap of 36 hours (129,600,000 ms) gives 1, and anything
        // under 24 hours gives 0. With the epoch date that ultimaFecha returns for an empty list,
        // the result is a large count, not 0.
        return diferencia / (1000 * 60 * 60 * 24);
    }

    //CREA LA FILA QUE CONTIENE EL SIMBOLO Y LA FECHA
    private HashMap<String, String> getRowDescripcion(String icon, String day) {
        HashMap<String, String> element = new HashMap<>();
        element.put("tipo", icon);
        element.put("fecha", day);
        return element;
    }

    //DEVUELVE UNA LISTA DE LAS 5 ULTIMAS VISTAS
    private ArrayList<Map<String, String>> getListRecientes() {
        // Takes the first min(5, size) entries, so it relies on filter having sorted corridas
        // first. With 8 visits, for example, it returns rows for indexes 0 to 4.
        ArrayList<Map<String, String>> lista = new ArrayList<>();

        //SELECCIONA LAS 5 ULTIMAS VISTAS
        String antiguedad;
        int ultimas;
        if (corridas.size() > 5) {
            ultimas = 5;
        } else {
            ultimas = corridas.size();
        }

        int icono;

        //CONSTRUYE LA FILA PARA CADA ENTRADA DE LA LISTA 'CORRIDAS'
        for (int i = 0; i < ultimas; i++) {

            antiguedad = dateFormat.format(corridas.get(i).getFecha());

            // etiqueta holds the color column and is looked up as a resource name. No default type
            // is passed, so the name must carry its type, and an unknown name gives 0. The id is
            // stored as a string, and SimpleAdapter binds that string to the ImageView.
            icono = getResources().getIdentifier(corridas.get(i).getEtiqueta(), null, getPackageName());
            lista.add(getRowDescripcion(Integer.toString(icono), antiguedad));
        }
        return lista;
    }

    /**
     * Builds the same rows as getListRecientes but for every entry. The show-all button swaps its
     * result into rows.
     */
    private ArrayList<Map<String, String>> getListCorridas() {
        ArrayList<Map<String, String>> lista = new ArrayList<>();
        String antiguedad;
        int icono;

        //CONSTRUYE LAS FILAS PARA CADA ENTRADA DE LA LISTA 'CORRIDAS'
        int l = corridas.size();
        for (int i = 0; i < l; i++) {
            antiguedad = dateFormat.format(corridas.get(i).getFecha());

            icono = getResources().getIdentifier(corridas.get(i).getEtiqueta(), null, getPackageName());

            lista.add(getRowDescripcion(Integer.toString(icono), antiguedad));
        }
        return lista;
    }

    @TargetApi(11)
    private void filter() {
        // ultimaFecha scans every entry, so calling it before the sort gives the same result.
        long hace = hace(ultimaFecha());
        String olvido = "";

        //ORDENA LA LISTA CORRIDAS PARA QUE LA FECHA MAS RECIENTE APAREZCA ARRIBA (COMO UN 'LOG')
        Collections.sort(corridas);
        Collections.reverse(corridas);

        //INFLA LA PARTE DE ARRIBA (FOTO + TEXTO DE CABECERA)
        View vistaArriba = View.inflate(this, R.layout.historial_heather, null);
        ((TextView) vistaArriba.findViewById(R.id.textView_nombre)).setText(personName.toString());
        TextView resumen = (TextView) vistaArriba.findViewById(R.id.textView_resumen);
        // Appends the count to the text the layout already puts in that view.
        resumen.setText(resumen.getText() + String.valueOf(corridas.size()));
        TextView hace_dias = (TextView) vistaArriba.findViewById(R.id.textView_hace_dias);
        // The order of checks matters. A visit today gives 0 and the EstadisUltimaCero text. With
        // no visits, the epoch date makes hace large, so the never text is chosen. Otherwise, with
        // hace = 3 for example, "3" and the plural form for 3 are appended after the layout's own
        // text.
        if (hace == 0) {
            olvido = getResources().getString(R.string.EstadisUltimaCero);
        } else if (corridas.size() == 0) {
            olvido = getResources().getString(R.string.EstadisUltimaNunca);
        } else {
            olvido += hace_dias.getText() + String.valueOf(hace) + getResources().getQuantityString(R.plurals.EstadisUltimaDias, (int) hace);
        }
        hace_dias.setText(olvido);

        TextView detalle = (TextView) vistaArriba.findViewById(R.id.textView_detalle);
        // The underlined detail text appears only when at least one visit exists.
        if (corridas.size() > 0) {
            detalle.setText(getResources().getString(R.string.EstadisDetalle));
            detalle.setPaintFlags(detalle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        ImageView img = (ImageView) vistaArriba.findViewById(R.id.imagenChica);
        // Expects the foto extra to be present and decodes the whole byte array into the header
        // image.
        img.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.length, null));

        // ESTA FRASE CREA LA LISTA ENTERA, PLEGADA
        rows = getListRecientes();

        String[] from = new String[]{"tipo", "fecha"};
        final SimpleAdapter adapter;
        adapter = new SimpleAdapter(this, rows, R.layout.historial, from, new int[]{R.id.imageView_tipoC, R.id.textView_fechaC});

        final ListView listView = (ListView) findViewById(R.id.listViewHistorial);

        // LISTVIEW A ESTA DISTANCIA DE ARRIBA, HACE ESPACIO PARA LA CABECERA
        listView.addHeaderView(vistaArriba, "data", false);

        // The footer button is added only when more than five visits exist; otherwise nothing is
        // hidden.
        if (corridas.size() > 5) {
            mostrar_todos.setText(R.string.mostrar_todos);
            listView.addFooterView(mostrar_todos);
        }
        listView.setAdapter(adapter);

        //ACCION DEL BOTON MOSTRAR_TODOS
        mostrar_todos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Above 50 visits the full list turns on fast scrolling, with the scroller kept
                // visible on API 11 and up.
                if (corridas.size() > 50) {
                    listView.setFastScrollEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        listView.setFastScrollAlwaysVisible(true);
                    }
                }

                // Refilling the same list lets notifyDataSetChanged show every visit. Removing the
                // footer afterwards keeps the button from being pressed again.
                rows.clear();
                rows.addAll(getListCorridas());
                adapter.notifyDataSetChanged();
                listView.removeFooterView(mostrar_todos);
            }
        });
    }

    // ACTIVA EL LOCKPATTERN AL VOLVER A ENTRAR
    private void lock() {
        // Opens the pattern screen only when a non-empty pass is stored. Both stored strings are
        // copied into char arrays and sent with the chosen question under the library's extra
        // keys, with request code 2.
        String pass = prefs.getString("pass", "");
        String pass2 = prefs.getString("pass2", "");
        String preg = prefs.getString("list_preguntas", "");

        if (!pass.equals("")) {
            //  CONVIERTE EL STRING A CHAR[]
            char pass_lock[] = new char[pass.length()];
            for (int f = 0; f < pass.length(); f++) {
                pass_lock[f] = pass.charAt(f);
            }
            //  CONVIERTE EL STRING A CHAR[]
            char pass2_lock[] = new char[pass2.length()];
            for (int f = 0; f < pass2.length(); f++) {
                pass2_lock[f] = pass2.charAt(f);
            }

            Intent intent = new Intent(LockPatternActivity.v, null, this, LockPatternActivity.class);
            intent.putExtra(LockPatternActivity.y, pass_lock);
            intent.putExtra(LockPatternActivity.z, pass2_lock);
            intent.putExtra(LockPatternActivity.B, preg);

            startActivityForResult(intent, 2);
        }
    }

    //POSIBLES RETOS EN EL LOCKPATTERN
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the pattern screen. RESULT_OK stores mod "v" and result 1 stores "f".
        // Both set noEnPausa so the next pause locks again, and both ask CalendarFragment to
        // reload its data. RESULT_CANCELED and result 2 send the user to the home screen instead.
        if (requestCode == 2) {
            switch (resultCode) {
                case RESULT_OK:
                    // INTRODUCIDO EL PATRON BIEN
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mod", "v");
                    editor.commit();
                    noEnPausa = 1;
                    CalendarFragment.needsDataReload = 1;
                    break;
                case RESULT_CANCELED:
                    // VUELVE A LA PANTALLA DE INICIO
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
                case 1:
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putString("mod", "f");
                    editor2.commit();
                    noEnPausa = 1;
                    CalendarFragment.needsDataReload = 1;
                    break;
                case 2:
                    // VUELVE A LA PANTALLA DE INICIO
                    Intent home2 = new Intent(Intent.ACTION_MAIN);
                    home2.addCategory(Intent.CATEGORY_HOME);
                    home2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home2);
                    break;
                default:
                    break;
            }
            data.getIntExtra(LockPatternActivity.w, 0);
        }
    }

    //FUNCION QUE SE ACTIVA AL PULSAR LA FLECHA DE ATRAS
    @Override
    public void onBackPressed() {
        // Clearing the flag first keeps the pause caused by finish from starting the lock.
        noEnPausa = 0;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.historial_listview);
        // onNewIntent is called directly so that personName and photo are set before obtenerArray
        // queries by name. prefs, the lists and the button must also exist before obtenerArray and
        // filter run.
        onNewIntent(getIntent());
        noEnPausa = 1;
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        corridas = new ArrayList<>();
        rows = new ArrayList<>();
        mostrar_todos = new Button(this);
        obtenerArray();
        filter();
    }

    //CREA EL MENU DE ARRIBA EN ESTA ACTIVITY
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added without an id, so its id is 0, the value onOptionsItemSelected tests
        // for.
        menu.add(R.string.EstadisEliminarTodas).setTitle(R.string.EstadisEliminarTodas).setIcon(R.drawable.ic_delete_forever_white).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        personName = intent.getStringExtra("nombre");
        photo = intent.getByteArrayExtra("foto");
    }

    //ACCIONES AL PULSAR EN LOS BOTONES DEL MENU DE ARRIBA
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.estadis_eliminar_registro);

            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SQLiteDatabase db;
                            // Deletes every visit of this person and sets CalendarFragment's runs
                            // reload flag. It then clears noEnPausa so the following pause does
                            // not lock, and restarts with the same intent so the list reloads.
                            DatabaseHelper dbHelper = new DatabaseHelper(getBaseContext(), "DBChicas", null, 2);
                            db = dbHelper.getWritableDatabase();

                            db.execSQL("DELETE FROM Corridas WHERE nombre=?", new Object[]{personName});
                            db.close();
                            Toast.makeText(getBaseContext(), R.string.estadis_eliminados_correcto, Toast.LENGTH_SHORT).show();
                            CalendarFragment.needsRunsReload = 1;
                            noEnPausa = 0;
                            finish();
                            startActivity(getIntent());
                            dialog.cancel();
                        }
                    });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (id == android.R.id.home) {
            // The up arrow closes the activity with its return transition and clears noEnPausa so
            // that pause does not lock.
            supportFinishAfterTransition();
            noEnPausa = 0;
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // SI LA PANTALLA SIGUE ENCENDIDA DEJA EL LOCKPATTERN PARA EL RESUME; SI NO, LO ACTIVA YA
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onPause() {
        super.onPause();
        // When the flag is set on API 21 and up and the screen is still interactive, the lock is
        // deferred to onResume through pause. With the screen off, or on older versions, lock
        // starts at once.
        if (noEnPausa != 0) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && ((PowerManager) getSystemService(POWER_SERVICE)).isInteractive()) {
                pause = 1;
            } else {
                lock();
            }
        }
    }

    // QUITA LA OPCION DE ELIMINAR TODAS SI ESTA VACIA LA LISTA
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Clearing the menu when there are no visits removes the delete-all option. The check runs
        // each time the menu is prepared.
        if (corridas.isEmpty()) {
            menu.clear();
        }
        return true;
    }

    //ACTIVA EL LOCKPATTERN SI CAMBIA DE PANTALLA O DE APP Y NO HAY MODIFICACION
    @Override
    public void onResume() {
        super.onResume();
        // Rearms the flag on each resume. When a deferred lock is pending, both flags are cleared
        // before lock, so the pause caused by the pattern screen itself does not queue another
        // lock.
        noEnPausa = 1;
        if (pause == 1) {
            pause = 0;
            noEnPausa = 0;
            lock();
        }
    }

    //COGE LAS VISITAS GUARDADAS EN LA BBDD CON EL NOMBRE COMO PARAMETRO DE BUSQUEDA
    private void obtenerArray() {
        Cursor cursor = null;
        DatabaseHelper dbHelper = new DatabaseHelper(this, "DBChicas", null, 2);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        corridas.clear();

        // Without a name, no query runs and corridas stays empty.
        if (personName != null && !personName.equals("")) {
            cursor = db.rawQuery("SELECT diaC, tipoC, color FROM Corridas WHERE nombre=? ",
                    new String[]{personName});
            if (cursor.moveToFirst()) {
                do {
                    Visita dia_aux = new Visita();
                    Date fecha = new Date();
                    try {
                        // A diaC value that fails to parse keeps the current time as that visit's
                        // date.
                        fecha = parseador.parse(cursor.getString(0));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dia_aux.setFecha(fecha);
                    // Column 2 (color) becomes the etiqueta, and column 1 (tipoC) is selected when
                    // it is nonzero.
                    dia_aux.setEtiqueta(cursor.getString(2));
                    Boolean tipo = cursor.getInt(1) != 0;
                    dia_aux.setSeleccionada(tipo);
                    corridas.add(dia_aux);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) cursor.close();
        db.close();
    }

    //SACA LA FECHA DE ULTIMA BASADA EN LA DEL ARRAY DE VISITAS
    private Date ultimaFecha() {
        // Starts at the epoch, 0 ms, so any real date replaces it. An empty list returns the epoch
        // itself.
        Date ultima = new Date(0L);
        for (Visita d : corridas) {
            Date aux = d.getFecha();
            if (aux.getTime() > ultima.getTime()) {
                ultima = aux;
            }
        }
        return ultima;
    }
}
