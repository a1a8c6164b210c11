/*
 * Hosts PasswordFragment as the whole content view and sets PasswordFragment.passFlag to 0
 * whenever the user leaves through back, home or the help item.
 */
package com.proyecto.malecalendar;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class OpcionesPassActivity extends AppCompatActivity {


    @Override
    public void onBackPressed() {
        // Back clears the flag and finishes without calling super.
        PasswordFragment.passFlag = 0;
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Abrir ajustes
        getFragmentManager().beginTransaction().replace(android.R.id.content, new PasswordFragment()).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu Ayuda
        menu.add(R.string.AyudaMenu).setTitle(R.string.AyudaMenu).
                setIcon(R.drawable.action_ayuda2).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id) {
            case 0:
                // The flag is cleared before the help screen opens.
                PasswordFragment.passFlag = 0;
                startActivity(new Intent(this, AyudaPassword.class));
                return true;
            case android.R.id.home:
                supportFinishAfterTransition();
                PasswordFragment.passFlag = 0;
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
