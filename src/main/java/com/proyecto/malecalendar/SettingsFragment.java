/*
 * Shows the app's preference screen and guards it and the password settings with a pattern check
 * run through LockPatternActivity. onCreate fills the list summaries and wires click handlers.
 * onResume reloads the stored pattern and may demand it, and onActivityResult acts on the result
 * according to four static int flags that onPause, onResume and the handlers set in a fixed order.
 * onSharedPreferenceChanged, registered in onResume and unregistered in onPause, refreshes
 * summaries and clears stored tips in the Chicas table when the tip style changes. It also starts
 * a pattern check when the password box is unchecked and reschedules a daily alarm when the alarm
 * time changes.
 */
package com.proyecto.malecalendar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Acts as its own preference-change listener. The flags only ever hold 0 or 1, and request code 2
 * is the only one launched or handled, so the static flags, not the request code, tell which
 * pattern flow a result belongs to.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

    private ListPreference adviceListPref;
    private ListPreference alarmListPref;
    private Preference generalPassPref;
    private Preference policyPref;

    /**
     * Value and label arrays are parallel: index i of a value array pairs with index i of its
     * label array, which onCreate relies on when turning a stored value into a summary label.
     */
    String[] adviceLabels;
    String[] adviceValues;
    String[] alarmLabels;
    String[] alarmValues;
    /**
     * Static handle reused by the click handlers and onActivityResult; onCreate and onResume
     * assign it before those paths can run.
     */
    private static SharedPreferences sharedPrefs;
    /**
     * In-memory copies of the stored "pass" and "pass2" strings, refreshed in onResume; an empty
     * password means no pattern is set. Most change branches write these copies back to storage.
     */
    private static String password = "";
    private static String secondPassword = "";
    /**
     * Tip style last seen; onCreate loads it, and onSharedPreferenceChanged compares against it to
     * decide whether stored tips must be blanked.
     */
    private static String adviceStyle = "";
    /**
     * accessPending and passCheckActive decide whether onResume demands the pattern. onPause turns
     * accessPending from 1 to 0 only when passCheckActive is 1, so a plain departure arms a check
     * on return, while flows that first set passCheckActive to 0 leave without arming one.
     */
    static int accessPending;
    static int passCheckActive;
    /**
     * Set to 1 while a pattern check started by unchecking the password box is outstanding;
     * onActivityResult clears it after acting on the result.
     */
    private static int deactivatingPass;
    /**
     * Set to 1 when onResume launched the re-entry check; a cancelled result then sends the user
     * to the home screen.
     */
    private static int leaveToHome;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the preference XML before any findPreference call below, which would otherwise
        // find nothing.
        addPreferencesFromResource(R.xml.preferences);

        // Both flags start at 1, so the first onResume after creation does not ask for the
        // pattern.
        passCheckActive = 1;
        accessPending = 1;
        adviceListPref = (ListPreference) getPreferenceScreen().findPreference("list_consejo");
        alarmListPref = (ListPreference) getPreferenceScreen().findPreference("list_alarma");

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        adviceStyle = sharedPrefs.getString("list_consejo","Normal");
        String alarmFrequency = sharedPrefs.getString("list_alarma","Normal");
        // adsPer defaults to 9; any other stored value adds the policy entry below.
        int adsPer = sharedPrefs.getInt("adsPer",9);

        adviceValues = getResources().getStringArray(R.array.listValue_nivel_consejo);
        adviceLabels = getResources().getStringArray(R.array.list_nivel_consejo);
        alarmValues = getResources().getStringArray(R.array.listValue_nivel_alarma);
        alarmLabels = getResources().getStringArray(R.array.list_nivel_alarma);

        // Linear search for the stored value's position; with no match the index stays 0 and the
        // first label is shown. Example: a stored style equal to the third entry of the value
        // array gives index 2, which picks the third label.
        int adviceIndex = 0;
        for(int i=0;i<adviceValues.length;i++) {
            if (adviceValues[i].equals(adviceStyle)) {
                adviceIndex = i;
                break;
            }
        }

        // When no alarm value matches, the index found for the advice style is used
        int alarmIndex = adviceIndex;
        for(int i=0;i<alarmValues.length;i++) {
            if (alarmValues[i].equals(alarmFrequency)) {
                alarmIndex = i;
                break;
            }
        }
        // Each summary is the resource prefix followed by the label at the matched index.
        adviceListPref.setSummary(getActivity().getString(R.string.el_estilo_del_consejo_es) + adviceLabels[adviceIndex]);
        alarmListPref.setSummary(getActivity().getString(R.string.el_nivel_de_frencuencia_es) + alarmLabels[alarmIndex]);

        generalPassPref = findPreference("passpreference_general");
        PreferenceCategory securityCategory = (PreferenceCategory) findPreference("key_category_security");
        // The entry is added only at creation, so after the dialog button stores 9 it stays
        // visible until the screen is built again.
        if(adsPer != 9) {
            policyPref = new Preference(getActivity());
            policyPref.setKey("passpreference_policy");
            policyPref.setTitle(R.string.title_list_policy);
            securityCategory.addPreference(policyPref);

            policyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                /**
                 * Called when a Preference has been clicked.
                 *
                 * @param preference The Preference that was clicked.
                 * @return True if the click was handled.
                 */
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Refreshes the static handle, since the dialog button below writes through
                    // it.
                    sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    View customView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_policy, null);
                    builder.setView(customView);
                    builder.setTitle(R.string.title_list_policy);
                    builder.setMessage(R.string.PolicyDialogText);
                    builder.setCancelable(true);
                    // The accept button lives in the inflated custom view rather than among the
                    // builder's buttons, so its listener is attached after create() in order to
                    // dismiss the built dialog.
                    Button policyButton = (Button) customView.findViewById(R.id.btnPolicyDialog);
                    builder.setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                    final AlertDialog dialog = builder.create();
                    policyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // commit writes synchronously; storing 9 keeps onCreate from adding
                            // the entry next time.
                            SharedPreferences.Editor editor = sharedPrefs.edit();
                            editor.putInt("adsPer", 9);
                            editor.commit();
                            Toast.makeText(getActivity(), R.string.toast_list_policy, Toast.LENGTH_LONG).show();
                        }
                    });
                    dialog.show();
                    return true;
                }
            });
        }
        generalPassPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            /**
             * Called when a Preference has been clicked.
             *
             * @param preference The Preference that was clicked.
             * @return True if the click was handled.
             */
            @Override
            public boolean onPreferenceClick(Preference preference) {

                sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // With a stored pattern it must be entered before the password options open; with
                // none they open directly.
                if(!password.equals("")) {
                    // Copies the stored string into a char array, one character per position, the
                    // form passed to LockPatternActivity.
                    char[] pattern = new char[password.length()];
                    for (int j=0;j<password.length();j++) {
                        pattern[j]=password.charAt(j);
                    }
                    final Intent i = new Intent(LockPatternActivity.v,null,
                            getActivity(), LockPatternActivity.class);

                    i.putExtra(LockPatternActivity.y, pattern);
                    i.putExtra(LockPatternActivity.A,"sin");
                    // passCheckActive 0 stops the coming onPause from arming the re-entry check,
                    // and accessPending 1 tells onActivityResult that a success should open the
                    // password options.
                    accessPending = 1;
                    passCheckActive = 0;
                    startActivityForResult(i, 2);
                }
                else {
                    // Same flags as the pattern path; on return from the options, onResume sees
                    // both at 1 and asks for nothing.
                    accessPending = 1;
                    passCheckActive = 0;
                    Intent myIntent = new Intent(getActivity(), OpcionesPassActivity.class);
                    startActivity(myIntent);
                }
                return true;
            }
        });
    }

    /**
     * Schedules a repeating RTC_WAKEUP broadcast to OnAlarmReceiver, first after the given seconds
     * and then every 24 hours. Request code 1 with FLAG_CANCEL_CURRENT cancels a matching earlier
     * PendingIntent, so a new time replaces the old schedule. Callers pass under 86,400 seconds,
     * keeping seconds * 1000 inside int range; 5080 seconds puts the first trigger 5,080,000 ms
     * after now.
     */
    private void scheduleAlarm(int seconds) {
        AlarmManager alarmMgr = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);

        // Construct an intent that will execute the AlarmReceiver
        Intent intent = new Intent(getActivity(), OnAlarmReceiver.class);

        // Create a PendingIntent to be triggered when the alarm goes off
        final PendingIntent pIntent = PendingIntent.getBroadcast(getActivity(), 1,
                intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Setup periodic alarm every day from this point onwards
        long firstMillis = System.currentTimeMillis() + seconds * 1000; // first run of alarm is an 'seconds' from now
        // 86,400,000 ms, one day, which fits in an int.
        int intervalMillis = 60 * 60 * 24 * 1000;

        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, firstMillis, intervalMillis, pIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Within request code 2, the result code picks the case and the static flags pick which
        // pending flows act; several blocks can run for one result.
        if(requestCode==2) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    // accessPending is still 1 here only after the password-preference click,
                    // because onPause left it at 1 while passCheckActive was 0. Setting both to 0
                    // makes the following onResume just restore accessPending to 1 instead of
                    // asking again.
                    if (accessPending == 1) {
                        passCheckActive = 0;
                        accessPending = 0;
                        Intent myIntent = new Intent(getActivity(), OpcionesPassActivity.class);
                        startActivity(myIntent);
                    }
                    // Re-entry check passed: stores "v" under "mod", resets both flags to 1 so the
                    // following onResume asks nothing, and flags CalendarFragment to reload.
                    if(leaveToHome == 1) {
                        SharedPreferences.Editor checkingSettings = sharedPrefs.edit();
                        checkingSettings.putString("mod","v");
                        checkingSettings.commit();
                        passCheckActive = 1;
                        accessPending = 1;
                        leaveToHome = 0;
                        CalendarFragment.needsDataReload = 1;
                    }
                    // Unchecking confirmed: clears both stored patterns and the checkbox in one
                    // commit, empties the cached copies so later write-backs keep them empty, and
                    // resets the summary.
                    if(deactivatingPass == 1) {
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("pass", "");
                        editor.putString("pass2", "");
                        editor.putBoolean("parent_checkbox_pass", false);
                        editor.putString("mod","v");
                        editor.commit();

                        password = "";
                        secondPassword = "";

                        generalPassPref = findPreference("passpreference_general");
                        generalPassPref.setSummary(R.string.summary_prefgeneral_pass);
                        deactivatingPass = 0;

                        Toast.makeText(getActivity(), R.string.toast_check_pass_desact, Toast.LENGTH_SHORT).show();

                        CalendarFragment.needsDataReload = 1;
                    }
                    break;
                // A cancelled re-entry check sends the user to the home screen and leaves
                // accessPending at 0, so the check repeats when the screen returns.
                case Activity.RESULT_CANCELED:
                    if(accessPending == 1) {
                        Toast.makeText(getActivity(), R.string.acceso_cancelado, Toast.LENGTH_LONG).show();
                    }
                    if(leaveToHome == 1) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                    // A cancelled deactivation re-checks the box in storage, since the pattern
                    // still exists, applies the same flag step as onPause, stops listening and
                    // closes the host activity.
                    if(deactivatingPass == 1) {
                        Toast.makeText(getActivity(), R.string.desactivacion_cancelada, Toast.LENGTH_LONG).show();
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putBoolean("parent_checkbox_pass", true).commit();
                        if(passCheckActive == 1 && accessPending == 1) {
                            accessPending = 0;
                        }
                        passCheckActive = 1;
                        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

                        deactivatingPass = 0;
                        getActivity().finish();
                    }
                    break;
                // RESULT_FIRST_USER stores "f" under "mod" and resets the flags like a success,
                // whichever flow started the check.
                case Activity.RESULT_FIRST_USER:
                    SharedPreferences.Editor checkingSettings = sharedPrefs.edit();
                    checkingSettings.putString("mod","f");
                    checkingSettings.commit();
                    passCheckActive = 1;
                    accessPending = 1;
                    leaveToHome = 0;
                    CalendarFragment.needsDataReload = 1;
                    break;
                // Result code 2 gets the same handling as RESULT_CANCELED.
                case 2:
                    if(accessPending == 1) {
                        Toast.makeText(getActivity(), R.string.acceso_cancelado, Toast.LENGTH_LONG).show();
                    }
                    if(leaveToHome == 1) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(startMain);
                    }
                    if(deactivatingPass == 1) {
                        Toast.makeText(getActivity(), R.string.desactivacion_cancelada, Toast.LENGTH_LONG).show();

                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putBoolean("parent_checkbox_pass", true).commit();
                        if(passCheckActive == 1 && accessPending == 1) {
                            accessPending = 0;
                        }
                        passCheckActive = 1;
                        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

                        deactivatingPass = 0;
                        getActivity().finish();
                    }
                    break;
            }
            final int patternSize = data.getIntExtra(
                    LockPatternActivity.w, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving while passCheckActive is 1 turns accessPending 1 into 0, which arms the pattern
        // check in the next onResume; flows that set passCheckActive to 0 before leaving skip
        // this, and passCheckActive returns to 1 either way.
        if(passCheckActive == 1 && accessPending == 1) {
            accessPending = 0;
        }
        passCheckActive = 1;
        // Preference changes are handled only between this call and the registration in onResume.
        this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        // After the superclass call, the checkbox is refreshed from storage, because
        // onActivityResult and the branch below change the stored value outside the checkbox.
        super.onResume();
        ((CheckBoxPreference) findPreference("parent_checkbox_pass")).setChecked(this.getPreferenceScreen().getSharedPreferences().getBoolean("parent_checkbox_pass", false));
        this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Reloads the cached patterns; an empty "pass" also forces the stored checkbox to false,
        // so a box checked without a pattern reads unchecked.
        password = sharedPrefs.getString("pass","");
        secondPassword = sharedPrefs.getString("pass2","");
        if(!password.equals("")) {
            generalPassPref = findPreference("passpreference_general");
            generalPassPref.setSummary(R.string.pass_definida);
        }
        else {
            generalPassPref = findPreference("passpreference_general");
            generalPassPref.setSummary(R.string.pass_no_definida);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("parent_checkbox_pass", false).commit();
        }
        // The pattern is demanded only when onPause armed the check (passCheckActive 1,
        // accessPending 0) and a pattern is stored; this launch also passes the second pattern and
        // the stored "list_preguntas" value. Returning from this class's own flows with both flags
        // at 0 just restores accessPending to 1.
        if(passCheckActive != 0 && accessPending != 1) {
            String passwordPattern = sharedPrefs.getString("pass","");
            String secondPasswordPattern = sharedPrefs.getString("pass2","");
            String securityQuestion = sharedPrefs.getString("list_preguntas","");
            if(!passwordPattern.equals("")) {
                // Marks this launch so a cancelled result sends the user home.
                leaveToHome = 1;
                final char[] pattern = new char[passwordPattern.length()];
                final char[] pattern2 = new char[secondPasswordPattern.length()];
                for(int k=0;k<passwordPattern.length();k++) {
                    pattern[k]=passwordPattern.charAt(k);
                }
                for(int k=0;k<secondPasswordPattern.length();k++) {
                    pattern2[k]=secondPasswordPattern.charAt(k);
                }
                final Intent i = new Intent(LockPatternActivity.v,null,
                        getActivity(), LockPatternActivity.class);
                i.putExtra(LockPatternActivity.y, pattern);
                i.putExtra(LockPatternActivity.z, pattern2);
                i.putExtra(LockPatternActivity.B,securityQuestion);
                startActivityForResult(i, 2);
            }

        }
        else if(passCheckActive == 0 && accessPending == 0) {
            accessPending = 1;
        }
    }

    /**
     * Each handled key ends by writing the cached pass and pass2 back through apply, except a
     * checked password box with a pattern stored, which returns early. Keys not listed are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Three known style values get localized labels; any other stored value is shown as
        // stored.
        if (key.equals("list_consejo")) {
            if(sharedPreferences.getString("list_consejo","Normal").equals("Romantico")) {
                adviceListPref.setSummary(getActivity().getString(R.string.el_estilo_del_consejo_es) + getActivity().getString(R.string.romantico));
            }
            else if(sharedPreferences.getString("list_consejo","Normal").equals("Tecnicista")) {
                adviceListPref.setSummary(getActivity().getString(R.string.el_estilo_del_consejo_es) + getActivity().getString(R.string.tecnicista));
            }
            else if(sharedPreferences.getString("list_consejo","Normal").equals("Descarado")) {
                adviceListPref.setSummary(getActivity().getString(R.string.el_estilo_del_consejo_es) + getActivity().getString(R.string.descarado));
            }
            else {
                adviceListPref.setSummary(getActivity().getString(R.string.el_estilo_del_consejo_es) + sharedPreferences.getString("list_consejo","Normal"));
            }
            // adviceStyle holds the style of the stored tips. Any difference blanks consejo and
            // fecha in every Chicas row, and the new style becomes adviceStyle.
            if(!adviceStyle.equals(sharedPreferences.getString("list_consejo","Normal"))) {
                adviceStyle = sharedPreferences.getString("list_consejo","Normal");
                // Opens "DBChicas" at version 2 through DatabaseHelper and closes it right after
                // the single statement.
                DatabaseHelper myDbHelper = new DatabaseHelper(getActivity(), "DBChicas", null, 2);
                SQLiteDatabase myWritableDb = myDbHelper.getWritableDatabase();
                String DELETE_QUERY = "UPDATE Chicas SET consejo='',fecha=''";
                myWritableDb.execSQL(DELETE_QUERY);
                myWritableDb.close();
            }

            // When the overview screen has a view, it is told to skip reading preferences, given
            // the new style, and rebuilt by calling its view callbacks directly.
            if(OverviewFragment.getInstance().getView() != null) {
                OverviewFragment.getInstance().skipPrefRead = 1;
                OverviewFragment.getInstance().consejoType = sharedPreferences.getString("list_consejo","");
                OverviewFragment.getInstance().onCreateView(OverviewFragment.getInstance().getLayoutInflater(),null,null);
                OverviewFragment.getInstance().onViewCreated(OverviewFragment.getInstance().getView(), this.getArguments());
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass",password);
            editor.putString("pass2",secondPassword);
            editor.apply();
        }
        else if (key.equals("parent_checkbox_pass")) {
            // Checking the box with a pattern already stored needs nothing; with none, only empty
            // patterns are stored, and the box stays checked in storage until onResume sets it
            // false.
            if(sharedPreferences.getBoolean("parent_checkbox_pass", false)) {
                if(!password.equals("")) {
                    return;
                }
                else {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pass","");
                    editor.putString("pass2","");
                    editor.apply();
                }
            }
            else {
                // Unchecking with a pattern stored asks for it first, and the clearing waits for
                // RESULT_OK in onActivityResult. accessPending 0 keeps that success from opening
                // the password options.
                if(!password.equals("")) {
                    accessPending = 0;
                    deactivatingPass = 1;

                    char[] pattern = new char[password.length()];
                    for (int j=0;j<password.length();j++) {
                        pattern[j]=password.charAt(j);
                    }
                    final Intent i = new Intent(LockPatternActivity.v,null,
                            getActivity(), LockPatternActivity.class);

                    i.putExtra(LockPatternActivity.y, pattern);
                    i.putExtra(LockPatternActivity.A,"sin");
                    startActivityForResult(i, 2);
                }
                // Until that result arrives, the cached pattern is written back unchanged.
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("pass",password);
                editor.putString("pass2",secondPassword);
                editor.apply();
            }
        }
        else if (key.equals("list_alarma")) {
            // Two known frequency values get localized labels; others are shown as stored.
            if(sharedPreferences.getString("list_alarma","Normal").equals("Importantes")) {
                alarmListPref.setSummary(getActivity().getString(R.string.el_nivel_de_frencuencia_es) + getActivity().getString(R.string.importantes));
            }
            else if(!sharedPreferences.getString("list_alarma","Normal").equals("Cansino")) {
                alarmListPref.setSummary(getActivity().getString(R.string.el_nivel_de_frencuencia_es) + sharedPreferences.getString("list_alarma",""));
            }
            else {
                alarmListPref.setSummary(getActivity().getString(R.string.el_nivel_de_frencuencia_es) + getActivity().getString(R.string.cansino));
            }
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass",password);
            editor.putString("pass2",secondPassword);
            editor.apply();
        }
        else if (key.equals("parent_checkbox_alarma")) {
            // Toggling this key only rewrites the cached patterns.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass",password);
            editor.putString("pass2",secondPassword);
            editor.apply();
        }
        else if (key.equals("checkbox_vibrar")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass",password);
            editor.putString("pass2",secondPassword);
            editor.apply();
        }
        else if (key.equals("alarm_time")) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("pass",password);
            editor.putString("pass2",secondPassword);
            editor.apply();

            // The stored time is read as epoch millis, defaulting to 0. Only its hour and minute
            // in the device's time zone matter; the date is ignored.
            Long alarmMillis = sharedPreferences.getLong("alarm_time",0);
            GregorianCalendar gregCal = new GregorianCalendar();
            Calendar actualTime = Calendar.getInstance();
            int secondsFirstTime = 0;

            // The current hour, minute and second are taken before actualTime is reused for the
            // alarm time.
            int actualHour = actualTime.get(Calendar.HOUR_OF_DAY);
            int actualMinute = actualTime.get(Calendar.MINUTE);
            int secondsActual = actualTime.get(Calendar.SECOND);
            actualTime.setTimeInMillis(alarmMillis);
            int alarmHour = actualTime.get(Calendar.HOUR_OF_DAY);
            int alarmMinute = actualTime.get(Calendar.MINUTE);

            // Counts seconds to the next hour:minute match, today if still ahead, tomorrow
            // otherwise. Example: now 10:50:20 with alarm 12:15 takes this branch; 60-50+15 = 25
            // minutes reach 11:15, plus 1 hour gives 85 minutes, and 5100-20 = 5080 seconds.
            if(actualHour < alarmHour) {
                if(actualMinute > alarmMinute) {
                    int minutesLeftInTheHour = 60 - actualMinute + alarmMinute;
                    int hoursAfterThisHour = (alarmHour - actualHour) - 1;
                    int minutesAfterTheHour = minutesLeftInTheHour + (hoursAfterThisHour * 60);
                    secondsFirstTime = (minutesAfterTheHour * 60) - secondsActual;
                }
                else {
                    // Example: now 09:10:05 with alarm 11:40 gives 30 + 120 = 150 minutes, and
                    // 9000-5 = 8995 seconds.
                    int minutesPostAlarm = alarmMinute - actualMinute;
                    int hoursPreAlarm = alarmHour - actualHour;
                    int minutesPreAlarm = hoursPreAlarm * 60;
                    int minutesAfterTheHour = minutesPostAlarm + minutesPreAlarm;
                    secondsFirstTime = (minutesAfterTheHour * 60) - secondsActual;
                }
            }
            else if (actualHour == alarmHour) {
                // Same hour with the minute passed: the 1380 minutes add 23 hours to reach
                // tomorrow. Example: now 08:30:10 with alarm 08:20 gives 60-30+20+1380 = 1430
                // minutes, and 85800-10 = 85790 seconds.
                if (actualMinute > alarmMinute) {
                    int minutesLeftInTheHour = 60 - actualMinute + alarmMinute + 1380;
                    secondsFirstTime = (minutesLeftInTheHour * 60) - secondsActual;
                }
                else {
                    // Same hour with the minute not yet passed; an equal minute yields 0 minus the
                    // current seconds, so the first trigger falls at or up to 59 seconds before
                    // now.
                    int minutesPostAlarm = alarmMinute - actualMinute;
                    int minutesPreAlarm = 0;
                    int minutesAfterTheHour = minutesPostAlarm + minutesPreAlarm;
                    secondsFirstTime = (minutesAfterTheHour * 60) - secondsActual;
                }
            }
            else {
                // The alarm hour is already past today, so the count wraps through midnight.
                // Example: now 22:40:00 with alarm 06:10 gives 30 minutes plus 7 hours, 450
                // minutes, 27000 seconds.
                if (actualMinute > alarmMinute) {
                    int minutesLeftInTheHour = 60 - actualMinute + alarmMinute;
                    int hoursAfterThisHour = (24 - actualHour + alarmHour) - 1;
                    int minutesAfterTheHour = minutesLeftInTheHour + (hoursAfterThisHour * 60);
                    secondsFirstTime = (minutesAfterTheHour * 60) - secondsActual;
                }
                else {
                    // Example: now 22:05:30 with alarm 06:20 gives 15 + 480 = 495 minutes, and
                    // 29700-30 = 29670 seconds.
                    int minutesPostAlarm = alarmMinute - actualMinute;
                    int hoursPreAlarm = 24 - actualHour + alarmHour;
                    int minutesPreAlarm = hoursPreAlarm * 60;
                    int minutesAfterTheHour = minutesPostAlarm + minutesPreAlarm;
                    secondsFirstTime = (minutesAfterTheHour * 60) - secondsActual;
                }
            }
            // Schedules from the computed offset, replacing any earlier schedule that uses the
            // same request code.
            scheduleAlarm(secondsFirstTime);
        }
    }
}
