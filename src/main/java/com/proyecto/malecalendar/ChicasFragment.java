/*
 * Lists the records of the Chicas table in the DBChicas database in a ListView, and reloads them
 * each time the fragment resumes. The "mod" preference picks either every row or only rows whose
 * categoria equals the novia string. A row with no stored image gets a scaled default drawable,
 * which is also written back to that row. Tapping an item opens Modificacion with the item's
 * values and its photo as PNG bytes. The context menu deletes a record by name from three tables
 * after confirmation, then reloads this list and re-runs the lifecycle methods of the other
 * fragments that have a view.
 */
package com.proyecto.malecalendar;

import android.app.AlertDialog.Builder;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ChicasFragment extends Fragment {
    /**
     * Set by every constructor call, so getInstance returns the most recently constructed
     * fragment, which need not be the one currently attached.
     */
    private static ChicasFragment instance = null;
    /**
     * Backs the current adapter; the item click listener indexes it by list position, so it is
     * replaced together with the adapter in loadList.
     */
    private ArrayList<Chica> chicas;
    private ListView listView;
    /**
     * These five fields are overwritten for each row read in queryChicas, and nombre is the key
     * used when the default image is written back.
     */
    private String nombre = "";
    private String categoria = "";
    private String regularidad = "";
    private String duracion = "";
    private String dia = "";

    public ChicasFragment() {
        instance = this;
    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        // Reloading here means changes saved in Modificacion show up when the user returns to this
        // screen.
        loadList();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main, null);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // listView must be bound before setListeners, which dereferences it.
        bindListView(view);
        setListeners();
    }

    private void bindListView(View view) {
        this.listView = (ListView) view.findViewById(R.id.listChicas);
    }

    public static ChicasFragment getInstance() {
        if (instance == null) {
            instance = new ChicasFragment();
        }
        return instance;
    }

    private void loadList() {
        this.chicas = queryChicas();
        // A fresh adapter is built on every load instead of updating the old one.
        this.listView.setAdapter(new ChicasAdapter(getActivity(), this.chicas));
        ViewCompat.setNestedScrollingEnabled(this.listView, true);
    }

    /**
     * Opens the database, reads every matching row into a Chica, and closes the database before
     * returning. Each row's stored category value is mapped to a display title, and its image blob
     * is decoded into a bitmap. Reading can also write, because rows without an image are updated.
     */
    private ArrayList<Chica> queryChicas() {
        ArrayList<Chica> chicas = new ArrayList();
        DatabaseHelper databaseHelper = new DatabaseHelper(getActivity(), "DBChicas", null, 2);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // When the preference was never set, the default "v" shows all rows.
        String modo = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("mod", "v");
        Cursor cursor = null;
        if (modo.equals("v")) {
            cursor = db.rawQuery("SELECT dia,duracion,regularidad,nombre,categoria,imagen FROM Chicas", null);
        } else if (modo.equals("f")) {
            cursor = db.rawQuery("SELECT dia,duracion,regularidad,nombre,categoria,imagen FROM Chicas WHERE categoria=?", new String[]{getResources().getString(R.string.novia)});
        }
        if (cursor.moveToFirst()) {
            do {
                this.dia = cursor.getString(0);
                this.duracion = cursor.getString(1);
                this.regularidad = cursor.getString(2);
                this.nombre = cursor.getString(3);
                this.categoria = cursor.getString(4);
                byte[] imgByte = cursor.getBlob(5);
                // categoriasValues and categorias are parallel arrays: the index of the stored
                // value in the first picks the title at the same index in the second.
                String[] valores = getResources().getStringArray(R.array.categoriasValues);
                String[] titulos = getResources().getStringArray(R.array.categorias);
                int i = 0;
                while (i < titulos.length) {
                    if (valores[i].equals(this.categoria.toString())) {
                        break;
                    }
                    i++;
                }
                // unknown category falls back to the first title
                if (i >= titulos.length) {
                    i = 0;
                }
                String titulo = titulos[i];
                Bitmap foto = null;
                if (imgByte != null) {
                    foto = BitmapFactory.decodeByteArray(imgByte, 0, imgByte.length);
                } else {
                    Options options = new Options();
                    // This first decode fills in only outWidth and outHeight, without allocating
                    // pixels, so the sample size can be chosen first.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), R.drawable.chica_android, options);
                    int height = options.outHeight;
                    int width = options.outWidth;
                    int inSampleSize = 1;
                    // scale the default picture down by its shorter side
                    if (height > 300 || width > 300) {
                        // The shorter side is divided by 300 as a float and rounded. A 900x600
                        // image gives 600/300 = 2.0, so 2 and a 450x300 result. A 350x320 image
                        // gives 1.07, so 1 and no scaling.
                        inSampleSize = Math.round((width > height ? (float) height : width) / 300);
                    }
                    options.inSampleSize = inSampleSize;
                    options.inJustDecodeBounds = false;
                    foto = BitmapFactory.decodeResource(getResources(), R.drawable.chica_android, options);
                    ContentValues chicaNueva = new ContentValues();
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    if (foto != null) {
                        foto.compress(CompressFormat.PNG, 100, stream);
                        chicaNueva.put("imagen", stream.toByteArray());
                    }
                    // Storing the decoded default means later loads take the blob branch and
                    // decode it directly. The row is matched by name, so every row with that name
                    // is updated.
                    db.update("Chicas", chicaNueva, "nombre=?", new String[]{this.nombre});
                }
                // The cursor position, counted from 0 in this query's order, is used as the item's
                // number.
                chicas.add(new Chica(cursor.getPosition(), this.nombre, titulo, foto, this.duracion, this.regularidad, this.dia));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();
        return chicas;
    }

    /**
     * Runs the query again and takes the row at the menu's adapter position, so this relies on the
     * query returning rows in the same order as the list on screen.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
        final String nombre = queryChicas().get(position).nombre;
        // A record with an empty name gets no dialog, yet the event is still reported as handled.
        if (!"".equals(nombre)) {
            Builder dialogo = new Builder(getActivity());
            dialogo.setMessage(R.string.seguro_eliminar);
            dialogo.setPositiveButton(R.string.ok, new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SQLiteDatabase db = new DatabaseHelper(ChicasFragment.this.getActivity(), "DBChicas", null, 2).getWritableDatabase();
                    // The record and its matching rows in Corridas and Reglas are all removed by
                    // name, in the same open database.
                    db.execSQL("DELETE FROM Chicas WHERE nombre=?", new Object[]{nombre});
                    db.execSQL("DELETE FROM Corridas WHERE nombre=?", new Object[]{nombre});
                    db.execSQL("DELETE FROM Reglas WHERE nombre=?", new Object[]{nombre});
                    db.close();
                    Toast.makeText(ChicasFragment.this.getActivity(), R.string.chica_eliminada_correctamente, Toast.LENGTH_SHORT).show();
                    ChicasFragment.this.loadList();
                    // rebuild the other fragments' views if they are showing
                    if (CalendarFragment.getInstance().getView() != null) {
                        CalendarFragment.getInstance().onCreateView(CalendarFragment.getInstance().getLayoutInflater(), null, null);
                        CalendarFragment.getInstance().onViewCreated(CalendarFragment.getInstance().getView(), ChicasFragment.this.getArguments());
                        CalendarFragment.getInstance().onActivityCreated(ChicasFragment.this.getArguments());
                        CalendarFragment.getInstance().onResume();
                        // This check sits inside the calendar check, so OverviewFragment is
                        // refreshed only when CalendarFragment also has a view.
                        if (OverviewFragment.getInstance().getView() != null) {
                            OverviewFragment.getInstance().onCreateView(OverviewFragment.getInstance().getLayoutInflater(), null, null);
                            OverviewFragment.getInstance().onViewCreated(OverviewFragment.getInstance().getView(), ChicasFragment.this.getArguments());
                            OverviewFragment.getInstance().onResume();
                        }
                    }
                    dialog.cancel();
                }
            });
            dialogo.setNegativeButton(R.string.cancel, new OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            dialogo.create().show();
        }
        // Returning true marks the menu event as consumed whichever branch ran.
        return true;
    }

    public void setListeners() {
        this.listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // MainActivity.lockOn is reset to 0 before the edit screen is launched.
                MainActivity.lockOn = 0;
                Intent i = new Intent(ChicasFragment.this.getActivity(), Modificacion.class);
                i.putExtra("nombre", ChicasFragment.this.chicas.get(position).nombre);
                // The item's datos field is sent under the "duracion" key.
                i.putExtra("duracion", ChicasFragment.this.chicas.get(position).datos);
                i.putExtra("regularidad", ChicasFragment.this.chicas.get(position).regularidad);
                i.putExtra("dia", ChicasFragment.this.chicas.get(position).getFecha());
                i.putExtra("categoria", ChicasFragment.this.chicas.get(position).categoria);
                Bitmap foto = ChicasFragment.this.chicas.get(position).foto;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Every item's photo is set in queryChicas, from the blob or the default drawable,
                // before this runs. PNG is lossless, so the quality argument of 100 has no effect.
                foto.compress(CompressFormat.PNG, 100, stream);
                i.putExtra("foto", stream.toByteArray());
                ChicasFragment.this.startActivity(i);
            }
        });
        this.listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int pos, long id) {
                // Returning false leaves the long press unhandled, so the list goes on to show the
                // context menu registered below.
                return false;
            }
        });
        this.listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
                // The menu has a single item with id 0. onContextItemSelected does not check the
                // id, so any selection leads to the delete dialog.
                menu.add(0, 0, 0, R.string.eliminar_chica);
            }
        });
    }
}
