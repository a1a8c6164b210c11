/*
 * Shows a form for adding one person record and saves it to the Chicas table. The form has a name,
 * three spinners and a start date limited to roughly the last two months. onViewCreated runs
 * bindViews, setUpAdapters and setUpData in that order, because each step needs the views found by
 * the step before it. setUpData loads the existing names and categories, and saveGirl checks new
 * input against them before it inserts the row and attaches a downscaled default picture. The
 * static active and pendingLock flags track whether the screen was left, so onPause or onResume
 * can start a lock pattern screen; onActivityResult records the outcome of that screen in shared
 * preferences.
 */
package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddGirlFragment extends Fragment {
	private DatePicker datePicker;
	/**
	 * Form values read when saving. datos, categoria and duracion are filled only by the spinner
	 * listeners, so each keeps its empty string until its spinner reports a selection.
	 */
	private String nombre = "";
	private String categoria = "";
	private String datos = "";
	private String duracion = "";
	private String fecha = "";
	/**
	 * One-based month, so getMonth() + 1 is stored here in saveGirl.
	 */
	private int month;
	private int dayOfMonth;
	private EditText nameField;
	private Spinner optionsSpinner;
	private Spinner categorySpinner;
	private Spinner durationSpinner;
	private Button acceptButton;
	/**
	 * Snapshot of the stored names and categories, loaded once in setUpData and used only for
	 * validation. Rows added later are not reflected in it.
	 */
	private ArrayList<Chica> girls;
	/**
	 * Static, so it is shared by every instance. It is assigned at the end of onViewCreated and
	 * read by the lock and result paths.
	 */
	private static SharedPreferences prefs; // shared pref
	/**
	 * 1 while the fragment is resumed. saveGirl resets it to 0 before finishing, so the pause that
	 * follows a save does not trigger the lock.
	 */
	static int active = 0;
	// Flag para checkear si la app fue a segundo plano
	private static int pendingLock = 0;

	/**
	 * The caller must pass a non-empty string, because charAt(0) throws on "". For example, "ana"
	 * becomes "Ana".
	 */
	private String capitalize(String s) {
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	private void setUpData() {
		girls = new ArrayList<Chica>();

		// Opens the same database name and version (DBChicas, 2) as saveGirl, so both methods work
		// on one file.
		SQLiteDatabase bd = (new DatabaseHelper(getActivity(), "DBChicas", null, 2)).getWritableDatabase();
		// Obtengo todos los registros de la tabla Chicas
		Cursor c = bd.rawQuery("SELECT nombre,categoria FROM Chicas", null);

		// moveToFirst returns false on an empty table, which leaves girls empty and makes every
		// later check pass.
		if (c.moveToFirst()) {
			do {
				Chica chica = new Chica();
				chica.setNombre(c.getString(0));
				chica.setCategoria(c.getString(1));

				girls.add(chica);
			} while (c.moveToNext());
		}
		c.close();
		bd.close();
		// Para guardar el valor seleccionado en el spinner, para luego ser
		// guardado, ya que el adapter no lo guarda
		final String[] datosValues = getResources().getStringArray(R.array.datosValues);
		final String[] categoriasValues = getResources().getStringArray(R.array.categoriasValues);
		final String[] duracionValues = getResources().getStringArray(R.array.duracionValues);

		optionsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guardo el valor seleccionado en el spinner
				datos = datosValues[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guardo el valor seleccionado en el spinner
				categoria = categoriasValues[position];
				// Only one record may have the novia category. If any loaded record already has
				// it, the accept button is disabled.
				if (categoria.equals(getResources().getString(R.string.novia))) {
					int yaHayNovia = 0;
					for (int i = 0; i < girls.size(); i++) {
						if (categoria.equals(girls.get(i).getCategoria())) {
							yaHayNovia = 1;
						}
					}

					if (yaHayNovia == 1) {
						Toast.makeText(getActivity(), R.string.solo_una_novia, Toast.LENGTH_SHORT).show();
						acceptButton.setEnabled(false);
					}
				} else {
					// Choosing any other category re-enables the button. Choosing novia when no
					// record has it leaves the button in its current state.
					acceptButton.setEnabled(true);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		durationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Guardo el valor seleccionado en el spinner
				duracion = duracionValues[position];
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveGirl(v);
			}
		});
	}

	private void setUpAdapters() {
		Calendar c = new GregorianCalendar();
		// Se permite elegir una fecha de hasta unos dos meses atrás
		datePicker.setMinDate(c.getTimeInMillis() - 5256000000L);
		datePicker.setMaxDate(c.getTimeInMillis());

		ArrayAdapter<CharSequence> spinnerAdapterDatos = ArrayAdapter.createFromResource(getActivity(), R.array.datos,
				android.R.layout.simple_spinner_item); // Crea un nuevo objeto
														// ArrayAdapter a partir
														// de los strings
														// obtenidos
		ArrayAdapter<CharSequence> spinnerAdapterCategorias = ArrayAdapter.createFromResource(getActivity(),
				R.array.categorias, android.R.layout.simple_spinner_item); // Crea
																			// un
																			// nuevo
																			// objeto
																			// ArrayAdapter
																			// a
																			// partir
																			// de
																			// los
																			// strings
																			// obtenidos
		ArrayAdapter<CharSequence> spinnerAdapterDuracion = ArrayAdapter.createFromResource(getActivity(),
				R.array.duracion, android.R.layout.simple_spinner_item); // Crea
																			// un
																			// nuevo
																			// objeto
																			// ArrayAdapter
																			// a
																			// partir
																			// de
																			// los
																			// strings
																			// obtenidos

		spinnerAdapterDatos.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapterCategorias.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerAdapterDuracion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		optionsSpinner.setAdapter(spinnerAdapterDatos);
		categorySpinner.setAdapter(spinnerAdapterCategorias);
		durationSpinner.setAdapter(spinnerAdapterDuracion);

		// Index 1 and index 3 are selected by default, so the categorias array needs at least 2
		// entries and the duracion array at least 4.
		categorySpinner.setSelection(1);// Categoría seleccionada por defecto
		durationSpinner.setSelection(3);// Duración seleccionada por defecto
	}

	private void bindViews(View v) {
		datePicker = (DatePicker) v.findViewById(R.id.datePicker1);
		nameField = (EditText) v.findViewById(R.id.TxtNombre);
		acceptButton = (Button) v.findViewById(R.id.btnAcep);
		optionsSpinner = (Spinner) v.findViewById(R.id.CmbOpciones);
		categorySpinner = (Spinner) v.findViewById(R.id.CmbCategoria);
		durationSpinner = (Spinner) v.findViewById(R.id.CmbDuuracion);
	}

	/**
	 * Does nothing unless a non-empty "pass" preference exists. The two stored pattern strings are
	 * copied character by character into char arrays for the intent.
	 */
	private void openLockPattern() {
		String pass = prefs.getString("pass", "");
		String pass2 = prefs.getString("pass2", "");
		String hint = prefs.getString("list_preguntas", "");

		if (!pass.equals("")) {
			char[] currentPattern = new char[pass.length()];
			for (int i = 0; i < pass.length(); i++) {
				currentPattern[i] = pass.charAt(i);
			}
			char[] backupPattern = new char[pass2.length()];
			for (int i = 0; i < pass2.length(); i++) {
				backupPattern[i] = pass2.charAt(i);
			}

			// Abre la activity para ingresar el lock pattern y en base al
			// resultado obtenido, habilita o desactiva la edición del calendario
			Intent intent = new Intent(LockPatternActivity.v, null, getActivity(), LockPatternActivity.class);
			intent.putExtra(LockPatternActivity.y, currentPattern);
			intent.putExtra(LockPatternActivity.z, backupPattern);
			intent.putExtra(LockPatternActivity.B, hint);
			// Request code 2 is the only one onActivityResult handles.
			startActivityForResult(intent, 2);
		}
	}

	public void saveGirl(View v) {
		// Builds fecha as dd-MM-yyyy. For example, day 5 with getMonth() 2 (zero-based) gives
		// month 3 and the string "05-03-", to which the year is then appended.
		dayOfMonth = datePicker.getDayOfMonth();
		month = datePicker.getMonth() + 1;
		fecha = dayOfMonth + "-";
		if (dayOfMonth < 10) {
			fecha = "0" + dayOfMonth + "-";
		}
		fecha = fecha + (month < 10 ? "0" + month : month) + "-";
		fecha = fecha + datePicker.getYear();

		// Guarda el valor seleccionado en el campo nombre
		nombre = nameField.getText().toString().trim();
		// Skips capitalize for an empty name, since charAt(0) would throw.
		if (!nombre.equals("")) {
			nombre = capitalize(nameField.getText().toString().trim());// Primer
																		// carácter
																		// en
																		// mayúscula
		}

		int hayErrores = 0;

		SQLiteDatabase bd = (new DatabaseHelper(getActivity(), "DBChicas", null, 2)).getWritableDatabase();
		// "Todas" is rejected the same way as an empty name and falls through to the
		// nombre_obligatorio toast.
		if (!nombre.equals("") && !nombre.equals("Todas")) {
			for (int i = 0; i < girls.size(); i++) {
				// The comparison is exact and case-sensitive against trimmed stored names. After
				// capitalizing, "ana" matches a stored "Ana", but "ANA" does not.
				if (nombre.equals(girls.get(i).getNombre().trim())) {
					hayErrores = 1;

					Toast.makeText(getActivity(), R.string.nombre_ya_existe, Toast.LENGTH_SHORT).show();
				}
			}

			// Blocks the save once 10 or more records are already loaded.
			if (girls.size() > 9) {
				hayErrores = 1;
				Toast.makeText(getActivity(), R.string.maximo_chicas, Toast.LENGTH_SHORT).show();
			}

			if (bd != null && hayErrores != 1) {
				// Asigno a la chica la foto por defecto de la carpeta drawable
				Bitmap imagen = null;

				// Obtengo dimensiones originales de la imagen
				BitmapFactory.Options opciones = new BitmapFactory.Options();
				// With inJustDecodeBounds set, only the dimensions are read into opciones and no
				// pixels are allocated.
				opciones.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getResources(), R.drawable.chica_android, opciones);
				int originalHeight = opciones.outHeight;
				int originalWidth = opciones.outWidth;

				// Obtengo el factor por el cual reducir el tamaño de la imagen
				int desiredImageSize = 300;
				int scaleFactor = 1;
				if (originalHeight > desiredImageSize || originalWidth > desiredImageSize) {
					int longestSide = originalWidth > originalHeight ? originalWidth : originalHeight;
					// The longest side is rounded against 300. For example, 900x600 gives
					// round(3.0) = 3, while 400x200 gives round(1.33) = 1, which means no
					// reduction.
					scaleFactor = Math.round((float) longestSide / (float) desiredImageSize);
				}
				opciones.inSampleSize = scaleFactor;

				// Obtengo la imagen escalada
				opciones.inJustDecodeBounds = false;
				imagen = BitmapFactory.decodeResource(getResources(), R.drawable.chica_android, opciones);

				// Guardo la imagen en un stream de bytes
				ContentValues cv = new ContentValues();
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				if (imagen != null) {
					// PNG is lossless, so the quality argument of 100 has no effect on the output.
					imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
					cv.put("imagen", out.toByteArray());
				}

				String sql = "INSERT INTO Chicas (nombre, categoria,dia,duracion,regularidad)" + " VALUES (?, ?, ?, ?, ?)";
				// The five values are bound as parameters. The regularidad column receives the
				// datos spinner value.
				bd.execSQL(sql, new Object[] { nombre, categoria, fecha, duracion, datos });

				// The picture is written by a second statement that matches the row by name. It
				// relies on the duplicate-name check above to match only the new row among the
				// records loaded into girls.
				bd.update("Chicas", cv, "nombre=?", new String[] { nombre });

				Toast.makeText(getActivity(), R.string.alta_ok, Toast.LENGTH_SHORT).show();
				// Para evitar que el lockscreen se me ejecute ni bien salgo de la activity
				active = 0;
				// Raises the static reload flag on CalendarFragment before closing the host
				// activity.
				CalendarFragment.needsDataReload = 1;
				getActivity().finish();
			}
		} else {
			Toast.makeText(getActivity(), R.string.nombre_obligatorio, Toast.LENGTH_LONG).show();
		}
		// Reached on every path, including a failed validation, so the database opened above is
		// always closed.
		bd.close();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 2) {
			switch (resultCode) {
			// CASO DE BACKUP
			case 1:
				// Result code 1 stores "f" under "mod". commit() writes the change synchronously.
				SharedPreferences.Editor editBackup = prefs.edit();
				editBackup.putString("mod", "f");
				editBackup.commit();
				CalendarFragment.needsDataReload = 1;
				break;
			// CASO HOME
			case 2:
				// Result codes 2 and 0 both send the user to the home screen.
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(home);
				break;
			// CASO PASS INCORRECTO
			case 0:
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				break;
			// CASO DE PASS CORRECTO
			case -1:
				// Result code -1 (Activity.RESULT_OK) stores "v" under "mod".
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString("mod", "v");
				edit.commit();

				CalendarFragment.needsDataReload = 1;
				break;
			default:
				break;
			}

			int retryCount = data.getIntExtra(
					LockPatternActivity.w, 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied
		// against the container.
		return inflater.inflate(R.layout.alta, null);
	}

	@TargetApi(20)
	@Override
	public void onPause() {
		super.onPause();
		// On API 21 or later with the screen still on, the lock is deferred through pendingLock
		// until the next onResume. On older versions, or with the screen off, the lock opens right
		// away.
		if (active != 0) {
			if (Build.VERSION.SDK_INT >= 21
					&& ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isInteractive()) {
				pendingLock = 1;
			} else {
				openLockPattern();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		active = 1;
		if (pendingLock == 1) {
			// Both flags are cleared before opening the lock. This way, the pause caused by
			// starting the lock activity finds active at 0 and does not schedule another lock.
			pendingLock = 0;
			active = 0;
			openLockPattern();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// bindViews must run first, because the two setup methods use the fields it assigns.
		bindViews(view);
		setUpAdapters();
		setUpData();

		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}
}
