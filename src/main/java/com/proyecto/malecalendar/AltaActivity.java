/*
 * Hosts AddGirlFragment as the whole content of the screen and adds a help action to the toolbar.
 * Every way out handled here (back, home, or opening AyudaAlta) sets AddGirlFragment.active to 0.
 */
package com.proyecto.malecalendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class AltaActivity extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        AddGirlFragment.active=0;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Runs on every onCreate; replace() puts a new fragment into the activity's root content
        // view in place of any fragment already there.
        getFragmentManager().beginTransaction().replace(android.R.id.content,
                new AddGirlFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item is added without an explicit id, so its item id is 0, which case 0 in
        // onOptionsItemSelected matches.
        MenuItem i = menu.add(R.string.AyudaMenu).setTitle(R.string.AyudaMenu).setIcon(R.drawable.action_ayuda2);
        i.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case 0:
                AddGirlFragment.active=0;
                startActivity(new Intent(this, AyudaAlta.class));
                return true;
            case android.R.id.home:
                this.supportFinishAfterTransition();
                AddGirlFragment.active=0;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
