/*
 * Runs a ViewFlipper of help pages that one button advances. It keeps its own static lockEnabled
 * and lockPending: onCreate and onResume arm lockEnabled, finishing paths clear it, and onPause
 * either prompts or defers through lockPending. In tutorial mode the screen gets an extra text
 * page, a black background, and a last button that replaces this screen with MainActivity. A
 * stored non-empty "pass2" also turns the background black.
 */
package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Help screen with the same lock-pattern handling as AcercadeActivity, with its own lockEnabled
 * flag. With the "primera" extra it becomes the first-run tutorial, which back cannot close
 * and which ends by opening MainActivity.
 */
public class AyudaActivity extends Activity {

	Animation inAnimation;
	Animation outAnimation;
	Button nextButton;
	ViewFlipper flipper;
	RelativeLayout flipperLayout;
	/**
	 * Holds "" only until onCreate, which also turns a missing extra into "", so the equals calls
	 * in onBackPressed and the button handler never see null.
	 */
	private String tipo = "";
	private TextView ayudagen;
	private TextView ayuda2;

	private static SharedPreferences prefs;
	private static int lockEnabled;
	private static int lockPending = 0;
	private void launchLockPattern() {
		String passperfil = prefs.getString("pass", "");
		String passperfil2 = prefs.getString("pass2", "");
		String preguntasSave=prefs.getString("list_preguntas", "");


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

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 2:
				// Request 2 results are handled the same way as in AcercadeActivity: -1 stores
				// "mod"="v" and 1 stores "f", both re-arm the flag and set needsDataReload, and 0
				// or 2 go to the home screen.
				if (resultCode == RESULT_OK) {
					SharedPreferences.Editor options = AyudaActivity.prefs.edit();
					options.putString("mod", "v");
					options.commit();
					lockEnabled=1;
					CalendarFragment.needsDataReload=1;

				}
				if (resultCode==2){
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
				}
				if (resultCode==RESULT_CANCELED){ //cancelado
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_HOME);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					this.startActivity(intent);
				}
				if (resultCode == 1) {
					SharedPreferences.Editor options = AyudaActivity.prefs.edit();
					options.putString("mod", "f");
					options.commit();
					lockEnabled=1;
					CalendarFragment.needsDataReload=1;
				}
				int retryCount = data.getIntExtra(
						LockPatternActivity.w, 0);
			default:
				break;
		}
	}
	public void onBackPressed() {
		// Outside tutorial mode, back clears lockEnabled so the pause from finish() does not
		// prompt.
		if(!tipo.equals("primera")){
			lockEnabled = 0;
			finish();
		}
		else{
			//not allowing the user to cancel the first tutorial dialog
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (android.os.Build.VERSION.SDK_INT>=11) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		setContentView(R.layout.ayuda);
		// Tutorial mode is chosen by the "primeraV" extra having the value "primera".
		tipo = getIntent().getStringExtra("primeraV");
		ayudagen = (TextView) findViewById(R.id.AyudaGen);
		nextButton = (Button) findViewById(R.id.nextpassayudagen);
		this.flipper = (ViewFlipper) findViewById(R.id.viewflipperayudagen);
		flipperLayout = (RelativeLayout) findViewById(R.id.layoutAyudaFlipper);
		// This page is built in code and is added to the flipper only in tutorial mode.
		ayuda2 = new TextView(this);

		if (tipo == null) {
			tipo = "";
		}

		if (tipo.equals("primera")){
			ayudagen.setText(R.string.ayudaGen1);
			ayuda2.setText(R.string.ayudaGen7);
			ayuda2.setTextSize(2, 19);
			ayuda2.setTextColor(getResources().getColor(R.color.white));
			ayuda2.setGravity(Gravity.CENTER_VERTICAL);
			flipperLayout.setBackgroundResource(R.drawable.blackNegro);
			// Inserted at position 4, the index the button handler treats as the last tutorial
			// page.
			flipper.addView(ayuda2, 4);
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if(!prefs.getString("pass2", "").equals("")){
			flipperLayout.setBackgroundResource(R.drawable.blackNegro);
		}

		lockEnabled=1;
		inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		outAnimation = AnimationUtils
				.loadAnimation(this, android.R.anim.slide_out_right);

		flipper.setInAnimation(inAnimation);
		flipper.setOutAnimation(outAnimation);

		// In tutorial mode, on page 3 the label changes to BtnComenzar and the flipper moves to
		// page 4; on page 4 the click opens MainActivity and returns before showNext. Otherwise
		// the label changes on pages 2 and 3, and showNext wraps to page 0 after the last child.
		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				if (tipo.equals("primera")) {
					if (flipper.getDisplayedChild() == 3) {
						nextButton.setText(R.string.BtnComenzar);
					} else if (flipper.getDisplayedChild() == 4) {

						// lockEnabled is cleared so the pause from finishing does not ask for the lock
						// pattern.
						lockEnabled = 0;
						Intent mainAct = new Intent(AyudaActivity.this,MainActivity.class);
						// startActivity still works after finish() has been requested in the same
						// handler.
						finish();
						startActivity(mainAct);
						return;
					}
				} else {
					if (flipper.getDisplayedChild() == 2) {
						nextButton.setText(R.string.OtraVez);
					} else if (flipper.getDisplayedChild() == 3) {
						nextButton.setText(R.string.DameMas);
					}

				}
				flipper.showNext();
			}

		});

	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	@Override
	public void onPause() {
		super.onPause();
		// Makes the same choice as AcercadeActivity, using this class's own flags: with the
		// display on (API 21+) the prompt waits in lockPending, otherwise LockPatternActivity
		// starts now.
		if (lockEnabled!=0) {
			if (Build.VERSION.SDK_INT >= 21) {
				PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
				if (powerManager.isInteractive()) {
					lockPending=1;
				}
				else {
					launchLockPattern();
				}
			}
			else{
				launchLockPattern();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-armed on every return, including the return from the lock prompt itself.
		lockEnabled=1;
		if (lockPending==1){
			lockPending=0;
			// lockEnabled is zeroed before launching so the pause caused by the lock activity does not
			// start a second prompt.
			lockEnabled=0;
			launchLockPattern();
		}
	}
}
