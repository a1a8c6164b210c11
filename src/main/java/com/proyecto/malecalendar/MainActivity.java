/*
 * Hosts three tabbed pages in a view pager, runs the first-run and update screens, gathers ad
 * consent, loads banner and interstitial ads, and guards the app with the pattern lock. onCreate
 * reads preferences, hands over to the help screen on the first run or schedules the update
 * screens, requests consent information, and starts ads at once only when no password is stored.
 * Otherwise ads start after the first correct pattern, through adFlag. The static lockOn and pause
 * flags, with initFlag, decide in onPause and onResume whether lock opens the pattern screen.
 * Actions that open another screen clear lockOn so that leaving does not lock.
 */
package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.tabs.TabLayout;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.net.MalformedURLException;
import java.net.URL;

//CLASE PRINCIPAL, LLAMA A LOS 3 FRAGMENTS (CHICAS - CALENDARIO - ESTADISTICAS)
public class MainActivity extends AppCompatActivity {

    // DECLARACION DE VARIABLES
    SharedPreferences prefs;
    /**
     * 1 when a pause should lock. It is cleared before opening the app's own screens or the store,
     * when the interstitial shows, and on back. onResume sets it again.
     */
    static int lockOn = 0;
    /**
     * Marks a lock deferred from onPause, while the screen was on, to the next onResume.
     */
    static int pause = 0;
    /**
     * Stays "NO" unless the launching intent carries a "notificacion" extra, and "SI" selects page
     * 2.
     */
    String notificacion = "NO";
    private MainPagerAdapter mainPagerAdapter;
    private ViewPager viewPager;
    /**
     * 0 only before the first run has been recorded. It also keeps the interstitial from showing
     * in that state.
     */
    int primeraVez;
    int actuMostrada;
    int actuMostrada2;
    /**
     * True between onResume and onPause; a loaded interstitial is shown only while it holds.
     */
    boolean resume = true;
    /**
     * Set at the end of onCreate so that the first onResume starts the lock once.
     */
    private int initFlag = 0;
    /**
     * 1 while ads are still waiting for the first correct pattern.
     */
    private int adFlag = 0;
    /**
     * 0 requests personalized ads, 1 non-personalized, and 9, the default, means no choice has
     * been stored yet.
     */
    private int preferenciasAnuncios;
    private InterstitialAd anuncioIntersticial;
    private AdView mAdView;
    private ConsentForm form;
    /**
     * Kept in a field so the delayed runnable can dismiss it after showing the interstitial.
     */
    private AlertDialog pd;

    //INICIA LOS ANUNCIOS INTERSTICIAL Y NORMAL
    private void iniciarAnuncios() {
        // The completion listener does nothing, so ads are requested without waiting for
        // initialization.
        MobileAds.initialize(
                this,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                    }
                });
        anuncioIntersticial = new InterstitialAd(this);
        anuncioIntersticial.setAdUnitId(getString(R.string.ad_unit_id_real_interstitial));
        mAdView = findViewById(R.id.anuncioView);
        final AdRequest adRequest;

        // Only the value 0 builds a plain request. Both 1 and the undecided 9 add the "npa" extra.
        if (preferenciasAnuncios != 0) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
            adRequest = builder.build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        anuncioIntersticial.loadAd(adRequest);
        anuncioIntersticial.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Dropping the reference after close means a second onAdLoaded for the same object
                // skips showing it.
                anuncioIntersticial = null;
            }

            @Override
            public void onAdLoaded() {
                if (anuncioIntersticial != null) {
                    // The interstitial is shown only while resumed and after the first run. A
                    // loading dialog stays up for 1700 ms; then the ad is shown, lockOn is cleared
                    // so the ad's own pause does not lock, the dialog is dismissed and the banner
                    // loads with the same request.
                    if (resume && (primeraVez != 0)) {
                        showProgressDialogLoading();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // onDestroy has cleared the ad, and the dialog went with the window.
                                if (anuncioIntersticial == null) {
                                    return;
                                }
                                anuncioIntersticial.show();
                                lockOn = 0;
                                pd.dismiss();
                                // The banner loads only in this path, after an interstitial has
                                // been shown.
                                mAdView.loadAd(adRequest);
                            }
                        }, 1700L);
                    }
                }
            }
        });
    }

    // ANIMACION DE CARGA
    private void showProgressDialogLoading() {
        // The dialog cannot be cancelled, so it stays until the delayed runnable dismisses it.
        AlertDialog.Builder pdBuilder = new AlertDialog.Builder(MainActivity.this);

        // Inflador para el layout del dialog de carga
        final LayoutInflater inflater = LayoutInflater.from(MainActivity.this);

        // Añadir layout al dialog de progressbar
        pdBuilder.setView(inflater.inflate(R.layout.layout_backup_loading, null));
        // Añadir título al dialog de progressbar
        pdBuilder.setTitle(R.string.StartDialogLoadingGeneralTitle);
        // Impedir que el usuario pueda cerrar el progressbar
        pdBuilder.setCancelable(false);
        pd = pdBuilder.create();
        pd.show();
    }

    // ACTIVA EL LOCKPATTERN SI HAY CONTRASEÑA GUARDADA
    private void lock() {
        // Reloads prefs and opens the pattern screen only when a non-empty pass is stored. Both
        // strings are sent as char arrays, with the chosen question, under the library's extra
        // keys and request code 2.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        String pass = prefs.getString("pass", "");
        String pass2 = prefs.getString("pass2", "");
        String preg = prefs.getString("list_preguntas", "");

        if (!pass.equals("")) {
            // Convierte el String a char[]
            char pass_lock[] = new char[pass.length()];
            for (int f = 0; f < pass.length(); f++) {
                pass_lock[f] = pass.charAt(f);
            }
            //Convierte el String a char[]
            char pass2_lock[] = new char[pass2.length()];
            for (int f = 0; f < pass2.length(); f++) {
                pass2_lock[f] = pass2.charAt(f);
            }

            Intent intent = new Intent(LockPatternActivity.v,
                    null, this, LockPatternActivity.class);

            intent.putExtra(LockPatternActivity.y, pass_lock);
            intent.putExtra(LockPatternActivity.z, pass2_lock);
            intent.putExtra(LockPatternActivity.B, preg);
            startActivityForResult(intent, 2);
        }
    }

    //POSIBILIDADES AL INTRODUCIR EL PATRON
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the pattern screen. RESULT_OK stores mod "v", rearms lockOn, starts
        // ads once if they are still pending, and flags the calendar for reload. Result 1 does the
        // same with "f" but never starts ads. RESULT_CANCELED and result 2 close the activity.
        if (requestCode == 2) {
            switch (resultCode) {
                case RESULT_OK:
                    // PATRON CORRECTO
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("mod", "v");
                    editor.commit();
                    lockOn = 1;
                    if (adFlag == 1) {
                        iniciarAnuncios();
                        adFlag = 0;
                    }
                    CalendarFragment.needsDataReload = 1;
                    break;
                case RESULT_CANCELED:
                    finish();
                    break;
                case 1:
                    SharedPreferences.Editor editor2 = prefs.edit();
                    editor2.putString("mod", "f");
                    editor2.commit();
                    lockOn = 1;
                    CalendarFragment.needsDataReload = 1;
                    break;
                case 2:
                    finish();
                    break;
                default:
                    break;
            }
            data.getIntExtra(LockPatternActivity.w, 0);
        }
    }

    //SI PULSA LA FLECHA 'VOLVER' CIERRA LA APP
    @Override
    public void onBackPressed() {
        // Clearing lockOn keeps the pause caused by finish from starting the lock.
        lockOn = 0;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // FLAG_SECURE blocks screenshots and hides the content in the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.container);
        viewPager.setAdapter(mainPagerAdapter);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // The two listeners keep tabs and pages in sync in both directions.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        prefs.getString("list_consejo", "Descarado");
        prefs.getBoolean("parent_checkbox_alarma", false);

        // The default 9 marks an undecided ad preference, which the consent callbacks replace.
        preferenciasAnuncios = prefs.getInt("adsPer", 9);
        SharedPreferences.Editor editor = prefs.edit();
        primeraVez = prefs.getInt("primeraVez", 0);
        actuMostrada = prefs.getInt("actu", 0);
        actuMostrada2 = prefs.getInt("actu2", 0);

        // On the first run all three flags are stored, so the update screens are not shown later.
        // The activity then finishes and opens the help screen with the primeraV extra.
        if (primeraVez == 0) {
            editor.putInt("primeraVez", 1);
            editor.putInt("actu", 1);
            editor.putInt("actu2", 1);
            editor.commit();
            Intent intent = new Intent(this, AyudaActivity.class);
            intent.putExtra("primeraV", "primera");
            finish();
            startActivity(intent);
        } else {
            // PRIMERA PANTALLA DE ACTUALIZACION
            if (actuMostrada == 0) {
                editor.putInt("actu", 1);
                editor.commit();
                // Each flag is stored before its screen opens 2000 ms later. When both were 0,
                // both runnables fire after the same delay in the order posted, so the screen with
                // the "segunda" extra starts last.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, ActuActivity.class);
                        startActivity(intent);
                    }
                }, 2000);
            }
            // SEGUNDA PANTALLA DE ACTUALIZACION
            if (actuMostrada2 == 0) {
                editor.putInt("actu2", 1);
                editor.commit();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(MainActivity.this, ActuActivity.class);
                        intent.putExtra("actualiza", "segunda");
                        startActivity(intent);
                    }
                }, 2000);
            }
        }

        // POLITICA DE COOKIES PARA ANUNCIOS PERSONALIZADOS
        String ADS_ID_editor = getString(R.string.ad_id_editor);
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {ADS_ID_editor};
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                boolean inEea = ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown();

                // The consent form is built and loaded only inside the EEA (or when the location
                // is unknown) and only while the preference is still 9. It is shown as soon as it
                // finishes loading.
                if (inEea) {
                    if (preferenciasAnuncios == 9) {
                        URL privacyUrl = null;
                        try {
                            privacyUrl = new URL("http://appreviewdesk.com/app/android-Male-Calendar-Pro#seventh");
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        form = new ConsentForm.Builder(MainActivity.this, privacyUrl).withListener(new ConsentFormListener() {
                            @Override
                            public void onConsentFormLoaded() {
                                form.show();
                            }

                            @Override
                            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                                // Choosing ad-free opens the store page for this package name with
                                // "pro" appended, with lockOn cleared so leaving for the store
                                // does not lock.
                                if (userPrefersAdFree) {
                                    lockOn = 0;
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() + "pro")));
                                    } catch (ActivityNotFoundException e) {
                                        // No store app: nothing was opened, so the lock stays armed.
                                        lockOn = 1;
                                    }
                                } else {

                                    // PERSONALIZED maps to 0 and any other status to 1. Storing it
                                    // in adsPer means the form is not offered on later launches.
                                    if (consentStatus.equals(ConsentStatus.PERSONALIZED)) {
                                        // ANUNCIO PERSONALIZADO
                                        preferenciasAnuncios = 0;

                                    } else {
                                        // ANUNCIO NO PERSONALIZADO
                                        preferenciasAnuncios = 1;
                                    }
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("adsPer", preferenciasAnuncios);
                                    editor.commit();
                                }
                            }

                            @Override
                            public void onConsentFormError(String errorDescription) {
                                // Consent form error.
                            }

                            @Override
                            public void onConsentFormOpened() {
                                // Consent form loaded successfully.
                            }

                        }).withPersonalizedAdsOption().withNonPersonalizedAdsOption().withAdFreeOption().build();
                        form.load();
                    }
                } else {
                    // NO ESTÁ EN LA UE
                    if (preferenciasAnuncios == 9) {
                        // ANUNCIO PERSONALIZADO
                        preferenciasAnuncios = 0;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("adsPer", 0);
                        editor.commit();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                preferenciasAnuncios = 1;
            }
        });

        // With no password, ads start now. With a password, onActivityResult starts them after the
        // first correct pattern.
        if (prefs.getString("pass", "").equals("")) {
            iniciarAnuncios();
        }
        // The calendar, page 1, is the default. A "SI" value in the notificacion extra selects
        // page 2, and a missing extra leaves notificacion null, which the check allows.
        viewPager.setCurrentItem(1);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) notificacion = bundle.getString("notificacion");
        if (notificacion != null && notificacion.equals("SI")) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(1);
        }
        // Both flags are set last, so the first onResume starts the lock and the first correct
        // pattern starts the ads.
        initFlag = 1;
        adFlag = 1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Destroys the banner and clears the interstitial reference, which the delayed show
        // runnable checks before using it.
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (anuncioIntersticial != null) {
            anuncioIntersticial = null;
        }
        super.onDestroy();
    }

    //ACCIONES AL PULSAR EN LOS BOTONES DEL MENU DE ARRIBA
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.item1:
                lockOn = 0;
                intent = new Intent(MainActivity.this, AltaActivity.class);
                startActivity(intent);
                return true;
            case R.id.item2:
                lockOn = 0;
                intent = new Intent(MainActivity.this, OpcionesActivity.class);
                startActivity(intent);
                return true;
            case R.id.item3:
                lockOn = 0;
                intent = new Intent(MainActivity.this, AyudaActivity.class);
                startActivity(intent);
                return true;
            case R.id.item4:
                lockOn = 0;
                intent = new Intent(MainActivity.this, AcercadeActivity.class);
                startActivity(intent);
                return true;
            case R.id.item44:
                lockOn = 0;
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName() + "pro"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No store app: nothing was opened, so the lock stays armed.
                    lockOn = 1;
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    // SI LA PANTALLA SIGUE ENCENDIDA DEJA EL LOCKPATTERN PARA EL RESUME; SI NO, LO ACTIVA YA
    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    @Override
    public void onPause() {
        // resume is cleared before anything else, so an interstitial that loads from now on is not
        // shown.
        if (mAdView != null) {
            mAdView.pause();
        }
        resume = false;
        super.onPause();
        // Before API 21, lock starts at once. On newer versions, a still-interactive screen defers
        // it to onResume through pause, and an off screen locks now.
        if (lockOn == 1) {
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                lock();
            } else {
                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    isScreenOn = powerManager != null && powerManager.isInteractive();
                }
                if (isScreenOn) {
                    pause = 1;
                } else {
                    lock();
                }
            }
        }
    }

    // ESTO ACTIVA EL LOCKPATTERN SI CAMBIA DE APP O DE PANTALLA
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
        resume = true;
        // Every resume rearms lockOn. On the first resume after onCreate, or when a lock is
        // pending, lockOn is cleared before lock so that the pause caused by the pattern screen
        // does not queue another lock.
        lockOn = 1;
        if (initFlag == 1) {
            initFlag = 0;
            lockOn = 0;
            lock();
        }
        if (pause == 1) {
            pause = 0;
            lockOn = 0;
            lock();
        }
    }

    /**
     * Supplies the three pages in tab order: 0 is ChicasFragment, 1 CalendarFragment and 2
     * OverviewFragment.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {

        public MainPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Hay 3 paginas
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            // getCount fixes the range at 0 to 2, so the null return is reached only for a
            // position outside it.
            switch (position) {
                case 0:
                    return new ChicasFragment();
                case 1:
                    return new CalendarFragment();
                case 2:
                    return new OverviewFragment();
            }
            return null;
        }

    }

}
