/*
 * Edits one stored profile. The intent supplies the current name, category, regularity, duration,
 * date and photo, and the form is filled from them. Saving rewrites the Chicas row and, on a
 * rename, the rows in Corridas and Reglas that use the old name. Tapping the photo opens an image
 * picker, asking for storage permission first on API 23 and up, and the picked image passes
 * through a square crop screen whose bitmap replaces the photo. The static lockEnabled and
 * cropping flags decide whether onPause launches the pattern lock, whose result returns as request
 * code 3.
 */
package com.proyecto.malecalendar;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import eu.janmuller.android.simplecropimage.CropImage;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class Modificacion extends AppCompatActivity {

	/**
	 * lockEnabled is 1 when pausing should launch the pattern lock; cropping is 1 while the picker
	 * or crop screen is opening, so onResume leaves lockEnabled alone. Both are static, so every
	 * instance of this activity shares them.
	 */
	private static int lockEnabled,cropping;
	private static SharedPreferences prefs;
	/**
	 * Raw image bytes from the "foto" extra; saving writes them back unchanged whenever
	 * photoBitmap is null.
	 */
	private byte[] photoBytes;
	private EditText nameInput;
	private Button saveButton;
	private Spinner frequencySpinner,categorySpinner,durationSpinner;
	private Uri imageUri;
	/**
	 * originalName is the key in every WHERE clause on save, while name is the edited value after
	 * trimming and capitalizing.
	 */
	private String originalName = "",name = "";
	/**
	 * Arrives as a spinner display label and is turned into the stored value from categoriasValues
	 * by populateForm; the listener then keeps it as a stored value.
	 */
	private String category = new String();
	private String regularity = new String();
	private String dateText = "";
	private String duration="";
	private ArrayList<Chica> girls;
	/**
	 * Holds the date parsed in onNewIntent; it presets the date picker and anchors its minimum.
	 */
	private Calendar calendar = Calendar.getInstance();
	private DatePicker datePicker;
	private int dayOfMonth,monthOfYear;
	private ImageView photoView;

	private Bitmap photoBitmap = null;
	private String initialCategory = "";
	/**
	 * Shared by both decodes: bindViews decodes with them first, then populateForm runs a
	 * bounds-only pass and sets inSampleSize on the same object.
	 */
	private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

	@Override
	public void onBackPressed() {
		// Back is in-app navigation, so clearing the flag keeps onPause from launching the lock as
		// this screen closes.
		lockEnabled = 0;
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
		if ((Build.VERSION.SDK_INT >= 11))
			getWindow().setFlags(LayoutParams.FLAG_SECURE,
					LayoutParams.FLAG_SECURE);
		setContentView(R.layout.modif);
		// Reads the extras before any view is built, because bindViews and populateForm need
		// photoBytes, calendar and the stored fields.
		onNewIntent(getIntent());

		// Order matters: populateForm fills the views that bindViews looked up, and the listeners
		// need both the spinners and the loaded rows.
		bindViews();
		populateForm();
		loadGirlsAndBindListeners();

		lockEnabled = 1;
		cropping=0;
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		MainActivity.lockOn=0;
		
	}

	private void bindViews() {
		TextView nameLabel = findViewById(R.id.LblChicasModif);
		photoView = findViewById(R.id.imagenChicaModif);
		// decodeByteArray returns null for bytes it cannot decode; photoBitmap then stays null and
		// saving stores photoBytes instead.
		photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, decodeOptions);
		photoView.setImageBitmap(photoBitmap);
		saveButton = findViewById(R.id.btnModif);
		frequencySpinner = findViewById(R.id.CmbMFrcuenciaModif);
		categorySpinner = findViewById(R.id.CmbMCategoriaModif);
		durationSpinner = findViewById(R.id.CmbDuuracionModif);
		nameInput = findViewById(R.id.TxtNombreModif);
	}

	private void populateForm() {
		// Captured before the loop below replaces category with a stored value, so initialCategory
		// keeps the display label the category listener compares against.
		initialCategory = category;
		final String[] regularityValues = getResources().getStringArray(R.array.datosValues);
		final String[] durationValues = getResources().getStringArray(R.array.duracionValues);
		final String[] categoryValues = getResources().getStringArray(R.array.categoriasValues);
		int sampleSize = 1;
		BitmapFactory.Options options = decodeOptions;
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length, options);
		final int originalHeight = options.outHeight;
		final int originalWidth = options.outWidth;
		// Downsample the photo based on its smaller side relative to 70px
		final int targetSize = 70;
		if (originalHeight > targetSize || originalWidth > targetSize) {
			final float height = originalHeight;
			final float width = originalWidth;
			// Uses the smaller side. A 140x210 image has width less than height, so ratio is
			// 140/70 = 2 and inSampleSize becomes 2; an image at or under 70px on both sides keeps
			// 1.
			final float ratio = originalWidth > originalHeight ? height / targetSize : width / targetSize;
			sampleSize = Math.round(ratio);
		}
		decodeOptions.inSampleSize = sampleSize;
		// The flag is cleared so that a later decode with these options returns pixels, not just
		// bounds.
		decodeOptions.inJustDecodeBounds = false;

		ArrayAdapter<CharSequence> regularityAdapter = ArrayAdapter.createFromResource(this, R.array.datos, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> categoryAdapter = ArrayAdapter.createFromResource(this, R.array.categorias, android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> durationAdapter = ArrayAdapter.createFromResource(this, R.array.duracion, android.R.layout.simple_spinner_item);
		regularityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		nameInput.setText(originalName);
		// Puts the cursor after the last character of the prefilled name.
		nameInput.setSelection(nameInput.getText().length());
		frequencySpinner.setAdapter(regularityAdapter);
		categorySpinner.setAdapter(categoryAdapter);
		durationSpinner.setAdapter(durationAdapter);

		// Spinner positions line up with the value arrays, and setting index past the end stops
		// the loop at the first match. With no match, the spinner stays at position 0.
		for (int index = 0; index < regularityValues.length; index++) {
			if (regularityValues[index].equals(regularity)) {
				frequencySpinner.setSelection(index);
				index = regularityValues.length;
			}
		}
		// Compares against the display labels shown in the spinner, then swaps category for the
		// stored value at the same position.
		for (int index = 0; index < categorySpinner.getCount(); index++) {
			if (((String) categorySpinner.getItemAtPosition(index)).equals(category)) {
				categorySpinner.setSelection(index);
				category = categoryValues[index];
				index = categorySpinner.getCount();
			}
		}
		for (int index = 0; index < durationValues.length; index++) {
			if (durationValues[index].equals(duration)) {
				durationSpinner.setSelection(index);
				index = durationValues.length;
			}
		}
		datePicker = findViewById(R.id.diaDModif);
		datePicker.updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		Calendar now = new GregorianCalendar();
		// The minimum is 5,256,000,000 ms (about 60.8 days) before the profile's date, and the
		// maximum is the current moment.
		datePicker.setMinDate(calendar.getTimeInMillis() - 5256000000L);
		datePicker.setMaxDate(now.getTimeInMillis());
	}

	/**
	 * Loads every name and category so the listeners can enforce the single-novia rule and reject
	 * duplicate names.
	 */
	private void loadGirlsAndBindListeners() {
		girls = new ArrayList<>();
		SQLiteDatabase database = new DatabaseHelper(getApplicationContext(),
				"DBChicas", null, 2)
				.getWritableDatabase();
		Cursor cursor = database.rawQuery("SELECT nombre,categoria FROM Chicas",
						null);
		// moveToFirst is false on an empty table, which leaves girls empty.
		if (cursor.moveToFirst())
			do {
				Chica girl = new Chica();
				girl.setNombre(cursor.getString(0));
				girl.setCategoria(cursor.getString(1));
				girls.add(girl);
			} while (cursor.moveToNext());
		cursor.close();
		database.close();
		String[] datosValues = getResources().getStringArray(R.array.datosValues);
		final String[] categoriasValues = getResources().getStringArray(
				R.array.categoriasValues);
		final String[] duracionValues = getResources().getStringArray(R.array.duracionValues);
		frequencySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
										 int position, long id) {
						regularity = datosValues[position];
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
						category = (String) categorySpinner.getItemAtPosition(position);

						// Selecting the category the profile arrived with always re-enables
						// saving.
						if (!initialCategory.equals(category)) {
							String selectedCategory = categoriasValues[position];
							// If any loaded row already stores the novia value, a toast shows and
							// saving is disabled. If none does, the button keeps its current
							// state.
							if (selectedCategory.equals(getResources().getString(R.string.novia))) {
								boolean hasGirl = false;

								for (int index = 0; index < girls.size(); index++) {
									if (selectedCategory.equals(girls.get(index).getCategoria()))
										hasGirl = true;
								}

								if (hasGirl == true) {
									Toast.makeText(getApplicationContext(), R.string.solo_una_novia, Toast.LENGTH_SHORT).show();
									saveButton.setEnabled(false);
								}
							} else {
								saveButton.setEnabled(true);
							}
						} else {
							saveButton.setEnabled(true);
						}

						category = categoriasValues[position];
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		durationSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view,
										 int position, long id) {
						duration = duracionValues[position];
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Trimmed first so blank input is caught; capitalizeFirst runs only on non-empty
				// text because it reads charAt(0).
				name = nameInput.getText().toString().trim();
				if (!name.equals(""))
					name = capitalizeFirst(nameInput.getText().toString().trim());
				// Blank input and the literal name Todas are both refused with a toast, and
				// nothing is written.
				if (name.equals("") || name.equals("Todas")) {
					Toast.makeText(view.getContext(),
							R.string.nombre_obligatorio, Toast.LENGTH_LONG)
							.show();
				} else {
					// Cleared before finish so the pause that follows does not launch the lock.
					lockEnabled = 0;
					SQLiteDatabase bd = new DatabaseHelper(getApplication(),
							"DBChicas", null, 2)
							.getWritableDatabase();
					dayOfMonth = datePicker.getDayOfMonth();
					// getMonth is zero-based, hence the +1.
					monthOfYear = datePicker.getMonth() + 1;
					// Builds dd-MM-yyyy with zero padding, the layout onNewIntent parses; day 5
					// with month index 2 gives "05-03-" followed by the year.
					dateText = dayOfMonth + "-";
					if (dayOfMonth < 10)
						dateText = "0" + dayOfMonth + "-";
					dateText = monthOfYear < 10 ? dateText + "0"
							+ monthOfYear + "-" : dateText + monthOfYear
							+ "-";
					dateText = dateText + datePicker.getYear();
					ContentValues newValues = new ContentValues();
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// A bitmap from the decode or the crop is re-encoded as lossless PNG;
					// otherwise the original bytes are stored as they are.
					if (photoBitmap != null) {
						photoBitmap.compress(Bitmap.CompressFormat.PNG, 100,
								outputStream);
						newValues.put("imagen",
								outputStream.toByteArray());
					} else {
						newValues.put("imagen", photoBytes);
					}
					boolean hasGirl = false;
					// A duplicate is another loaded row whose trimmed name equals the new name.
					// The profile's own original name is skipped, so keeping the same name passes.
					for (int index = 0; index < girls.size(); index++) {

						if (name.equals(girls.get(index).getNombre()
								.trim())
								&& !girls.get(index)
										.getNombre().trim()
										.equals(originalName.trim())) {
							Toast.makeText(view.getContext(),
									R.string.nombre_ya_existe, Toast.LENGTH_SHORT)
									.show();
							hasGirl = true;
						}
					}
					if (bd != null && hasGirl != true) {
						// The image is written first, keyed by originalName. The SQL below then
						// sets the remaining columns while the row still has the old name, and it
						// clears consejo and fecha.
						bd.update("Chicas", newValues, "nombre=?",
								new String[] { originalName });
						bd.execSQL("UPDATE Chicas SET nombre=?"
								+ ", categoria=?"
								+ ",regularidad=?"
								+ ",dia=?"
								+ ",duracion=?"
								+ ",consejo='',fecha=''" + " WHERE nombre=?",
								new Object[] { name, category, regularity, dateText, duration, originalName });
						// On a rename, the Corridas and Reglas rows keyed by the old name are
						// moved to the new name so they stay attached to this profile.
						if (!name.equals(originalName)) {
							bd.execSQL("UPDATE Corridas SET nombre=? WHERE nombre=?", new Object[] { name, originalName });
							bd.execSQL("UPDATE Reglas SET nombre=? WHERE nombre=?", new Object[] { name, originalName });
						}
						bd.close();
						Toast.makeText(view.getContext(),
								R.string.modificada_ok, Toast.LENGTH_SHORT)
								.show();

						CalendarFragment.needsDataReload = 1;
						finish();
					} else if (bd != null) {
						bd.close();
					}
				}
			}
		});

		photoView.setOnClickListener(new View.OnClickListener() {
			@TargetApi(23)
			public void onClick(View v) {
				// Leaving for the picker or the permission dialog is in-app, so the lock is
				// suppressed.
				lockEnabled = 0;
				Intent photoIntent;
				if (Build.VERSION.SDK_INT >= 23) {
					int hasStoragePermission = checkSelfPermission(READ_EXTERNAL_STORAGE);
					// Without the permission, the request is sent and this click ends;
					// onRequestPermissionsResult opens the picker once it is granted.
					if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {

						shouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE);
						requestPermissions(
								new String[] { READ_EXTERNAL_STORAGE }, 1);
						return;
					} else {
						photoIntent = new Intent();
					}
				} else {
					photoIntent = new Intent();
				}
				photoIntent.setType("image/*");
				photoIntent.setAction("android.intent.action.GET_CONTENT");
				String chooserTitle = getString(R.string.ModifImageElegir2);
				Intent chooserIntent = Intent.createChooser(photoIntent,
						chooserTitle);
				// Request code 1 routes the chosen image to case 1 of onActivityResult.
				startActivityForResult(chooserIntent, 1);
			}
			
		});
	}

	/**
	 * Uppercases only the first character; the input must be non-empty, or charAt(0) throws.
	 */
	private String capitalizeFirst(String input) {
		return Character.toUpperCase(input.charAt(0))
		+ input.substring(1);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 1:
			// The picker is back; startCrop sets cropping again when a crop follows.
			cropping=0;
			if (resultCode == Activity.RESULT_OK) {				
				lockEnabled=0;
				// imageUri is kept for startCrop and for deleting an app-private copy later.
				// photoBitmap is cleared so that a cancelled crop saves the original bytes.
				imageUri = data.getData();
				photoBitmap = null;		
				startCrop();
			}
			break;
		case 2:
			// The crop is back, so the next onResume re-arms the lock.
			cropping=0;
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				lockEnabled=0;
				
				if (extras != null) {
					// Reads the bitmap the crop screen returned in the "data" extra; the image
					// view updates only when imageUri is set.
					photoBitmap = extras.getParcelable("data");
					if(imageUri!=null){
						photoView.setImageBitmap(photoBitmap);
						File file = new File(imageUri.getPath());
						// Only a copy inside the app's own folder is deleted, never the user's picked photo.
						if (file.exists() && file.getPath().startsWith(getApplicationInfo().dataDir + File.separator)) {
							file.delete();
						}
					}
				}
			} 
			break;
		case 3:
			Intent intentPrinc;
			// Results from the lock screen: cancel and code 2 go to the home screen. OK and code 1
			// store "v" or "f" under "mod", re-arm the lock and flag a calendar reload.
			switch(resultCode){
				case Activity.RESULT_CANCELED:
					intentPrinc = new Intent(Intent.ACTION_MAIN);
					intentPrinc.addCategory(Intent.CATEGORY_HOME); 
					intentPrinc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentPrinc);
					break;
				case Activity.RESULT_OK:
					prefs.edit().putString("mod", "v").commit();
					lockEnabled=1;
					CalendarFragment.needsDataReload = 1;
					break;		
				case 1:
					prefs.edit().putString("mod", "f").commit();
					lockEnabled=1;
					CalendarFragment.needsDataReload = 1;
					break;	
				case 2:
					intentPrinc = new Intent(Intent.ACTION_MAIN);
					intentPrinc.addCategory(Intent.CATEGORY_HOME); 
					intentPrinc.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intentPrinc);
					break;
			}
			break;	
		}
		super.onActivityResult(requestCode, resultCode, data);				
	}

	/**
	 * Requests a scaled 1:1 crop of imageUri at 300x300, with the bitmap returned in the result
	 * under request code 2. imageUri must be set before this is called.
	 */
	private void startCrop(){
		List<ResolveInfo> cropOptions = new ArrayList<>();
		// Keeps onResume from re-arming the lock while the crop screen opens. cropping is reset when
		// the crop returns.
		cropping=1;	
		Intent cropIntent = new Intent(this,CropImage.class);
		cropIntent.setType("image/*");
		cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		String imageUriString = imageUri.toString();
		cropIntent.putExtra("outputX", 300);
		cropIntent.putExtra("outputY", 300);
		cropIntent.putExtra("aspectX", 1);
		cropIntent.putExtra("aspectY", 1);
		cropIntent.putExtra("scale", true);
		cropIntent.putExtra("return-data", true);
		cropIntent.putExtra("image-uri", imageUriString);
		startActivityForResult(cropIntent, 2);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The action-bar home arrow is in-app navigation, so the lock is suppressed before the
		// screen closes.
		if (itemId == android.R.id.home) {
			// app icon in action bar clicked
			lockEnabled=0;
			supportFinishAfterTransition();
			return true;
		}
		else 
			return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// dia must be day-month-year joined by hyphens. The split yields day, month and year, and
		// the month is made zero-based for Calendar, so "05-03-..." sets day 5 and month index 2.
		String date = intent.getStringExtra("dia");
		originalName = intent.getStringExtra("nombre");
		duration = intent.getStringExtra("duracion");
		regularity = intent.getStringExtra("regularidad");
		category = intent.getStringExtra("categoria");
		photoBytes = intent.getByteArrayExtra("foto");
		String[] dateParts = date.split("-");
		calendar.set(Integer.parseInt(dateParts[2]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[0]));
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// Only a non-empty stored pattern launches the lock screen. The pattern, the second
		// pattern and the question list go as extras, and the result returns as request code 3.
		if(lockEnabled!=0){
			String pattern = prefs.getString("pass", "");
			String pattern2 = prefs.getString("pass2", "");
			String preguntas = prefs.getString("list_preguntas", "");

			if (!pattern.equals("")) {
				// Each stored string is copied into a char array, the form in which these extras
				// are passed.
				char[] pin = new char[pattern.length()];
				for (int i = 0; i < pattern.length(); i++) {
					pin[i] = pattern.charAt(i);
				}
				char[] pin2 = new char[pattern2.length()];
				for (int i = 0; i < pattern2.length(); i++) {
					pin2[i] = pattern2.charAt(i);
				}

				Intent intent = new Intent(LockPatternActivity.v, null, this, LockPatternActivity.class);
				intent.putExtra(LockPatternActivity.y, pin);
				intent.putExtra(LockPatternActivity.z, pin2);
				intent.putExtra(LockPatternActivity.B, preguntas);
				startActivityForResult(intent, 3);
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The permission screen is closing, so the onResume that follows must not re-arm the
				// lock before the picker opens.
				cropping=1;
				// Opens the same chooser as the photo click once the permission is granted; a
				// denial does nothing.
				Intent pickPhoto = new Intent();
				pickPhoto.setType("image/*");
				pickPhoto.setAction("android.intent.action.GET_CONTENT");
				startActivityForResult(Intent.createChooser(pickPhoto, getString(R.string.ModifImageElegir2)),1);
			}
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Re-arms the lock each time the screen comes back, except while the picker or crop opens.
		if(cropping==0){
			lockEnabled=1;
		}
	}


}
