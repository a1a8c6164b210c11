/*
 * Shows one of two update-notice layouts, chosen by the "actualiza" extra, and finishes when the
 * OK button is pressed; the value "segunda" also switches to a dialog theme.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class ActuActivity extends Activity {
	private String tipo="";
	private Button continuar;



	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	
		// getStringExtra returns null when the extra is missing; because the literal comes first,
		// "segunda".equals(tipo) then takes the else branch.
		tipo = getIntent().getStringExtra("actualiza");


		if ("segunda".equals(tipo)){
			// setTheme comes before setContentView so the inflated layout gets the dialog theme.
			this.setTheme(android.R.style.Theme_Dialog);
			setContentView(R.layout.actualizacion2);
		}
		else{

			setContentView(R.layout.actualizacion);
		}
		continuar = (Button) findViewById(R.id.btnOkActu);
		
		continuar.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				ActuActivity.this.finish();
				
				
			}
		});


			
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
