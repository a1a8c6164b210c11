/*
 * Shows the password help as pages in a view flipper and moves forward one page on each tap of a
 * single button, whose caption changes according to the page being left.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ViewFlipper;

//CLASE QUE CONTIENE EL CODIGO DE LA AYUDA DE LA CONTRASEÑA(TV).
public class AyudaPassword extends Activity {

    // DECLARACION DE VARIABLES
    Button nextButton;
    ViewFlipper flipper;
    Animation inAnimation;
    Animation outAnimation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        //SUPERPONE LA BARRA DE ACCION SOBRE EL CONTENIDO
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

        setContentView(R.layout.ayuda_pass);

        nextButton = (Button) findViewById(R.id.nextpass);

        flipper = (ViewFlipper) findViewById(R.id.viewflipper);


        // Both animations are set on the flipper once here, so each later showNext plays them with
        // no further setup.
        inAnimation = AnimationUtils.loadAnimation(AyudaPassword.this, R.anim.push_left_in);
        outAnimation = AnimationUtils.loadAnimation(AyudaPassword.this, android.R.anim.slide_out_right);
        flipper.setInAnimation(inAnimation);
        flipper.setOutAnimation(outAnimation);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The check reads the page shown before showNext runs. Leaving child 1 sets the
                // OtraVez caption, leaving child 2 sets DameMas, and any other page keeps the
                // current text. showNext wraps from the last child back to the first, so repeated
                // taps cycle through the pages.
                if (flipper.getDisplayedChild() == 1) {
                    nextButton.setText(R.string.OtraVez);
                } else if (flipper.getDisplayedChild() == 2) {
                    nextButton.setText(R.string.DameMas);
                }

                flipper.showNext();
            }
        });
    }
}
