/*
 * Shows the acercadetalle layout and has no logic of its own; AcercadeActivity's second privacy
 * link opens it.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.os.Bundle;

public class Acercadetalle extends Activity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.acercadetalle);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
