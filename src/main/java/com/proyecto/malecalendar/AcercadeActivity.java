/*
 * Builds the about screen's social, contact, rate and privacy links in onCreate, and guards
 * leaving the screen with a lock-pattern prompt. Every link or button that opens another screen
 * clears the static lockEnabled first. With the flag still set, onPause starts LockPatternActivity
 * at once when the display is off or the API is below 21; when the display is on, it sets
 * lockPending so that onResume starts the prompt on return. onActivityResult handles request 2
 * from that launch. The flags and prefs are static, so every instance of this activity shares
 * them.
 */
package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * About screen. It asks for the lock pattern when paused while lockEnabled is nonzero, and each
 * in-app exit clears lockEnabled first.
 */
public class AcercadeActivity extends AppCompatActivity {

    private static SharedPreferences prefs;
    // nonzero when leaving the screen should ask for the lock pattern
    private static int lockEnabled;
    /**
     * Set by onPause when the display is on and consumed by onResume, which then starts the
     * deferred prompt.
     */
    private static int lockPending = 0;

    // Opens the link as the URLSpan it replaces would, after clearing lockEnabled so that leaving
    // through a link does not ask for the pattern.
    private static class UrlClickSpan extends URLSpan {
        UrlClickSpan(String url) {
            super(url);
        }

        @Override
        public void onClick(View widget) {
            lockEnabled = 0;
            super.onClick(widget);
        }
    }

    // Replaces each URL span with a custom click span
    private void replaceUrlSpans(TextView text) {
        // The cast holds because onCreate calls setMovementMethod first, which makes the TextView
        // keep its text as a Spannable.
        Spannable spannable = (Spannable) text.getText();
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            // The new span takes the exact start and end of the removed one, so the clickable
            // range and the URL stay the same.
            spannable.setSpan(new UrlClickSpan(span.getURL()), start, end, 0);
        }
        text.setText(spannable);
    }

    /**
     * Reads both stored patterns and the "list_preguntas" string from prefs, then starts
     * LockPatternActivity with request code 2, which onActivityResult handles. prefs must already
     * be set by onCreate.
     */
    private void launchLockPattern() {
        String passperfil = prefs.getString("pass", "");
        String passperfil2 = prefs.getString("pass2", "");
        String preguntasSave = prefs.getString("list_preguntas", "");

        // Nothing is launched when "pass" is empty. An empty "pass2" is still sent, as a
        // zero-length array.
        if (!(passperfil.equals(""))) {

            // Each loop copies a string into a char array one character at a time; a "pass" of
            // length 4 gives a 4-entry array.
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
                // RESULT_OK is -1 and RESULT_CANCELED is 0, so the custom codes 1 and 2 never
                // collide with them. OK writes "v" to "mod" and 1 writes "f"; both re-arm lockEnabled
                // and flag the calendar for reload.
                if (resultCode == RESULT_OK) {
                    SharedPreferences.Editor options = prefs.edit();
                    options.putString("mod", "v");
					options.commit();
                    lockEnabled =1;
                    CalendarFragment.needsDataReload=1;
                }
                // Code 2 and a cancel both start the home screen, which takes the user out of the
                // app; lockEnabled is not re-armed here, but onResume sets it on the next return.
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
                    SharedPreferences.Editor options = prefs.edit();
                    options.putString("mod", "f");
					options.commit();
                    lockEnabled =1;
                    CalendarFragment.needsDataReload=1;
                }
                int retryCount = data.getIntExtra(
                        LockPatternActivity.w, 0);
            // Case 2 falls through into default, which only breaks.
            default:
                break;
        }
    }

    public void onBackPressed() {
        lockEnabled = 0;
        // keeps onPause() from asking for the lock pattern
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and the recent-apps preview; the check
        // skips it below API 11.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.acerca);
        TextView vinculo = (TextView) findViewById(R.id.acercaVinculo);
        TextView vinculo2 = (TextView) findViewById(R.id.acercaVinculo2);
        TextView vinculoRate = (TextView) findViewById(R.id.acercaRateVinculo);
        TextView vinculocontacto = (TextView) findViewById(R.id.acercaVinculoContacto);
        TextView vinculoprivacy = (TextView) findViewById(R.id.acercaVinculoPrivacyPolicy);
        TextView vinculoprivacy2 = (TextView) findViewById(R.id.acercaPrivacidad);
        String twitter;
        String facebook;
        // The idioma string resource picks the Spanish or the English pair of social links; any
        // value other than "spanish" gets the English pair.
        if (this.getResources().getString(R.string.idioma).equals("spanish")) {
            twitter="<a href=\"https://twitter.com/ExampleApp\">twitter.com/ExampleApp</a> ";
            facebook="<a href=\"https://www.facebook.com/exampleapp\">facebook.com/ExampleApp</a> ";
        }
        else {
            twitter="<a href=\"https://twitter.com/ExampleApp_en\">twitter.com/ExampleApp</a> ";
            facebook="<a href=\"https://www.facebook.com/exampleapp.english\">facebook.com/ExampleApp</a> ";
        }

        vinculo.setText(Html.fromHtml(twitter));
        vinculo2.setText(Html.fromHtml(facebook));

        vinculo.setMovementMethod(LinkMovementMethod.getInstance());
        vinculo2.setMovementMethod(LinkMovementMethod.getInstance());

        // Runs after setMovementMethod, so that tapping a link clears lockEnabled before the
        // browser opens.
        replaceUrlSpans(vinculo);
        replaceUrlSpans(vinculo2);

        // prefs is assigned here, before any onPause can reach launchLockPattern.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        lockEnabled=1;
        //Contacto
        vinculocontacto.setPaintFlags(vinculocontacto.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Clears lockEnabled before the mail chooser opens, so leaving for the mail app does not
        // ask for the pattern.
        vinculocontacto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockEnabled=0;
				String email = "contact@mail.example";

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("message/rfc822");
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
				intent.putExtra(Intent.EXTRA_SUBJECT, "subject of email");
				intent.putExtra(Intent.EXTRA_TEXT, "body of email");
                
                try {
                    startActivity(Intent.createChooser(intent, getString(R.string.acerca_enviar_email)));
                } catch (ActivityNotFoundException ex) {
                    // Nothing was opened, so leaving the app still asks the pattern.
                    lockEnabled=1;
                    Toast.makeText(AcercadeActivity.this, R.string.acerca_nocliente_email, Toast.LENGTH_SHORT).show();
                }
            }
        });
        //Rate
        vinculoRate.setText(R.string.AcercaAqui);
        vinculoRate.setPaintFlags(vinculoRate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        vinculoRate.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockEnabled=0;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    // No store app: nothing was opened, so leaving the app still asks the pattern.
                    lockEnabled=1;
                }
            }
        });
        //Privacy
        vinculoprivacy.setPaintFlags(vinculoprivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens the privacy page in a browser with lockEnabled cleared.
        vinculoprivacy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockEnabled=0;
                String url = "http://reviews.example/app/android-Example-App-Pro#seventh";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        vinculoprivacy2.setPaintFlags(vinculoRate.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // Opens Acercadetalle with lockEnabled cleared; coming back runs onResume, which sets it
        // to 1 again.
        vinculoprivacy2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                lockEnabled=0;
                startActivity(new Intent(AcercadeActivity.this, Acercadetalle.class));
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                lockEnabled=0;
                // lockEnabled is cleared before supportFinishAfterTransition(), as on the other exits here, so onPause() will
                // not ask for the pattern.
                this.supportFinishAfterTransition();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }


    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onPause() {
        super.onPause();
        // Example: pressing Home with the screen on sets lockPending=1 and shows nothing, and on
        // return onResume starts the prompt. Turning the screen off instead starts it at once, so
        // it is already showing when the device wakes.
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
        // This re-arms on every return. If a prompt was deferred, lockEnabled is zeroed first so the
        // pause caused by the lock activity itself does not start a second one.
        lockEnabled=1;
        if (lockPending==1){
            lockPending=0;
            lockEnabled=0;
            launchLockPattern();
        }
    }

}
