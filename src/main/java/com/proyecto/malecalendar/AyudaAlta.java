/*
 * Shows the help pages for the add screen in a ViewFlipper with slide animations; one button
 * changes its label and moves to the next page, and the screen has no lock handling.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

public class AyudaAlta extends Activity {

	Animation inAnimation;
	Animation outAnimation;
	Button nextButton;
	ViewFlipper flipper;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Requested before setContentView, as the framework requires.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		setContentView(R.layout.ayuda_alta);

		nextButton = (Button) findViewById(R.id.nextalta);
		this.flipper = (ViewFlipper) findViewById(R.id.viewflipperalta);

		inAnimation = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		outAnimation = AnimationUtils
				.loadAnimation(this, android.R.anim.slide_out_right);

		flipper.setInAnimation(inAnimation);
		flipper.setOutAnimation(outAnimation);

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {

				// On page 1 the label becomes OtraVez and on page 2 DameMas before advancing;
				// after the last page, showNext wraps to page 0.
				if (flipper.getDisplayedChild() == 1) {

					nextButton.setText(R.string.OtraVez);
				}
				else if (flipper.getDisplayedChild() == 2) {

					nextButton.setText(R.string.DameMas);
				}
				flipper.showNext();
				

			}

		});

	}

}
