/*
 * Shows the options help pages in a ViewFlipper and asks for the lock pattern whenever the screen
 * is paused while lockEnabled is 1. Unlike AyudaActivity it has no lockPending path: onPause
 * builds and starts LockPatternActivity itself, whatever the display state, and onResume sets
 * lockEnabled back to 1 on every return. Back clears the flag before finishing. Results for
 * request 2 store "mod" as "v" or "f" or send the user home, and change neither lockEnabled nor
 * CalendarFragment.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

public class AyudaOpciones extends Activity {

	Animation inAnimation;
	Animation outAnimation;
	Button nextButton;
	ViewFlipper flipper;

	private static SharedPreferences prefs;
	private static int lockEnabled;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				if (resultCode == RESULT_OK) {
					SharedPreferences.Editor options = AyudaOpciones.prefs.edit();
					options.putString("mod", "v");
					options.commit();
				}
				if(resultCode==2){
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
				}
				if(resultCode==RESULT_CANCELED){ //cancelado
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
				}
				if (resultCode == 1) {
					SharedPreferences.Editor options = AyudaOpciones.prefs.edit();
					options.putString("mod", "f");
					options.commit();
				}
				int retryCount = data.getIntExtra(
						LockPatternActivity.w, 0);
			default:
				break;
		}
	}
	/**
	 * lockEnabled is cleared so the onPause that follows finish() does not prompt.
	 */
	public void onBackPressed() {
		lockEnabled=0;
		finish();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.ayuda_opciones);

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		// Both SettingsFragment statics are set to 1 every time this screen is created.
		SettingsFragment.passCheckActive=1;
		SettingsFragment.accessPending = 1;

		nextButton = (Button) findViewById(R.id.nextopciones);
		this.flipper = (ViewFlipper) findViewById(R.id.viewflipperopciones);

		inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		outAnimation = AnimationUtils
				.loadAnimation(this, android.R.anim.slide_out_right);

		flipper.setInAnimation(inAnimation);
		flipper.setOutAnimation(outAnimation);

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Labels change on pages 2 and 3 before advancing; showNext wraps to page 0 after
				// the last page.
				if (flipper.getDisplayedChild() == 2) {
					nextButton.setText(R.string.OtraVez);
				}
				else if(flipper.getDisplayedChild() == 3){
					nextButton.setText(R.string.DameMas);
				}

				flipper.showNext();
			}

		});

	}

	@Override
	public void onPause() {
		super.onPause();
		// Example: pressing Home with a stored "pass" starts LockPatternActivity here, and its
		// result reaches onActivityResult before onResume re-arms the flag.
		if (lockEnabled == 1) {
			String passperfil = AyudaOpciones.prefs.getString("pass", "");
			String passperfil2 = AyudaOpciones.prefs.getString("pass2", "");
			String preguntasSave=prefs.getString("list_preguntas", "");

			// No prompt is started when "pass" is empty.
			if (!(passperfil.equals(""))) {
				char[] pattern = new char[passperfil.length()];
				for (int i = 0; i < passperfil.length(); i++) {
					pattern[i] = passperfil.charAt(i);
				}
				char[] pattern2 = new char[passperfil2.length()];
				for (int i = 0; i < passperfil2.length(); i++) {
					pattern2[i] = passperfil2.charAt(i);
				}
				Intent lockpattern = new Intent(LockPatternActivity.v, null, this, LockPatternActivity.class);
				lockpattern.putExtra(LockPatternActivity.y, pattern);
				lockpattern.putExtra(LockPatternActivity.z, pattern2);
				lockpattern.putExtra(LockPatternActivity.B, preguntasSave);
				startActivityForResult(lockpattern, 2);

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		lockEnabled = 1;
	}


}
