package com.proyecto.malecalendar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import group.pals.android.lib.ui.lockpattern.LockPatternActivity;

/**
 * Hosted by OpcionesPassActivity. Here the user draws the pattern ("pass", which also turns
 * parent_checkbox_pass on), the second pattern ("pass2", which shows only the novia) and picks
 * the security question ("list_preguntas") that the lock screen shows.
 */
public class PasswordFragment extends PreferenceFragment {

    /**
     * Nonzero while the fragment is resumed; onPause only considers locking when it is set.
     * OpcionesPassActivity's exits clear it, and so does every launch of this screen's own
     * activities, so that leaving this way does not open the lock.
     */
    static int passFlag = 0;
    // Flag para checkear si la app fue a segundo plano
    private static int pendingLock = 0;

    // Request codes: 2 the lock screen, 3 and 4 drawing the first and the second pattern.
    private static final int REQUEST_LOCK = 2;
    private static final int REQUEST_PATTERN = 3;
    private static final int REQUEST_PATTERN2 = 4;

    private static SharedPreferences prefs;
    private Preference patternPref;
    private Preference pattern2Pref;
    private ListPreference questionPref;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_password);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        patternPref = findPreference("passpreference_patron");
        pattern2Pref = findPreference("passpreference_patron2");
        questionPref = (ListPreference) findPreference("list_preguntas");

        patternPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createPattern(REQUEST_PATTERN);
                return true;
            }
        });

        pattern2Pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                createPattern(REQUEST_PATTERN2);
                return true;
            }
        });

        questionPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                preference.setSummary(newValue.toString());
                return true;
            }
        });

        updateSummaries();
    }

    private void updateSummaries() {
        patternPref.setSummary(prefs.getString("pass", "").equals("")
                ? R.string.pw_summary_patron_no : R.string.pw_summary_patron_si);
        pattern2Pref.setSummary(prefs.getString("pass2", "").equals("")
                ? R.string.pw_summary_patron2_no : R.string.pw_summary_patron2_si);
        String question = prefs.getString("list_preguntas", "");
        if (question.equals("")) {
            questionPref.setSummary(R.string.pw_summary_pregunta_no);
        } else {
            questionPref.setSummary(question);
        }
    }

    /**
     * Opens the lock screen in create mode. passFlag is cleared first so that the pause it causes
     * does not ask for the pattern.
     */
    private void createPattern(int requestCode) {
        passFlag = 0;
        Intent intent = new Intent(LockPatternActivity.ACTION_CREATE_PATTERN, null, getActivity(),
                LockPatternActivity.class);
        startActivityForResult(intent, requestCode);
    }

    private void openLockPattern() {
        String pass = prefs.getString("pass", "");
        String pass2 = prefs.getString("pass2", "");
        String hint = prefs.getString("list_preguntas", "");

        // Nothing is shown when no pattern is stored under "pass".
        if (!pass.equals("")) {
            Intent intent = new Intent(LockPatternActivity.v, null, getActivity(), LockPatternActivity.class);
            intent.putExtra(LockPatternActivity.y, pass.toCharArray());
            intent.putExtra(LockPatternActivity.z, pass2.toCharArray());
            intent.putExtra(LockPatternActivity.B, hint);
            startActivityForResult(intent, REQUEST_LOCK);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PATTERN || requestCode == REQUEST_PATTERN2) {
            // A cancelled drawing changes nothing.
            if (resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            char[] drawn = data.getCharArrayExtra(LockPatternActivity.y);
            if (drawn == null || drawn.length == 0) {
                return;
            }
            String pattern = new String(drawn);
            SharedPreferences.Editor editor = prefs.edit();
            if (requestCode == REQUEST_PATTERN) {
                editor.putString("pass", pattern);
                editor.putBoolean("parent_checkbox_pass", true);
                editor.commit();
                Toast.makeText(getActivity(), R.string.pw_toast_patron_guardado, Toast.LENGTH_SHORT).show();
            } else {
                editor.putString("pass2", pattern);
                editor.commit();
                Toast.makeText(getActivity(), R.string.pw_toast_patron2_guardado, Toast.LENGTH_SHORT).show();
            }
            updateSummaries();
        } else if (requestCode == REQUEST_LOCK) {
            switch (resultCode) {
                // CASO DE BACKUP: only the novia is shown
                case 1:
                    SharedPreferences.Editor editBackup = prefs.edit();
                    editBackup.putString("mod", "f");
                    editBackup.commit();
                    CalendarFragment.needsDataReload = 1;
                    break;
                // CASO HOME: too many wrong tries
                case 2:
                // CASO CANCELADO
                case Activity.RESULT_CANCELED:
                    Intent home = new Intent(Intent.ACTION_MAIN);
                    home.addCategory(Intent.CATEGORY_HOME);
                    home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    break;
                // CASO DE PASS CORRECTO
                case Activity.RESULT_OK:
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putString("mod", "v");
                    edit.commit();
                    CalendarFragment.needsDataReload = 1;
                    break;
                default:
                    break;
            }
        }
    }

    @TargetApi(20)
    @Override
    public void onPause() {
        super.onPause();
        if (passFlag != 0) {
            // With the screen still interactive, the lock waits for the next onResume. With the
            // screen off, or before API 21, it opens at once.
            if (Build.VERSION.SDK_INT >= 21
                    && ((PowerManager) getActivity().getSystemService(Context.POWER_SERVICE)).isInteractive()) {
                pendingLock = 1;
            } else {
                openLockPattern();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        passFlag = 1;
        updateSummaries();
        if (pendingLock == 1) {
            pendingLock = 0;
            // passFlag is cleared before opening the lock, so the pause caused by the lock screen
            // itself does not open it again.
            passFlag = 0;
            openLockPattern();
        }
    }
}
