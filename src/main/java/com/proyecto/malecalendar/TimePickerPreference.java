/*
 * Preference that edits a time of day through a 24-hour TimePicker dialog and persists it as a
 * millisecond timestamp. One Calendar carries the value: it is set by onSetInitialValue, copied
 * into the picker in onBindDialogView, and updated from the picker when the dialog closes with OK.
 * The summary is rebuilt from the calendar after each change, using the device's time format.
 */
package com.proyecto.malecalendar;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TimePickerPreference extends DialogPreference {
	private Calendar calendar;
	/**
	 * Created only in onCreateDialogView, which DialogPreference calls before onBindDialogView.
	 */
	private TimePicker picker = null;

	public TimePickerPreference(Context ctxt) {
		this(ctxt, null);
	}

	public TimePickerPreference(Context ctxt, AttributeSet attrs) {
		this(ctxt, attrs, android.R.attr.dialogPreferenceStyle);
	}

	public TimePickerPreference(Context ctxt, AttributeSet attrs, int defStyle) {
		super(ctxt, attrs, defStyle);

		setPositiveButtonText(R.string.ok);
		setNegativeButtonText(R.string.cancel);

		calendar = new GregorianCalendar();
	}

	@Override
	public CharSequence getSummary() {
		if (null == calendar) {
			return null;
		}

		// Formats with the device's 12- or 24-hour setting, so the summary can differ from the
		// picker's 24-hour display.
		return DateFormat.getTimeFormat(getContext()).format(new Date(calendar.getTimeInMillis()));
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	@Override
	protected View onCreateDialogView() {
		picker = new TimePicker(getContext());
		picker.setIs24HourView(true);
		return (picker);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			// Only the hour and minute change. The calendar keeps its date, so the stored millis
			// include that date.
			calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
			calendar.set(Calendar.MINUTE, picker.getCurrentMinute());

			setSummary(getSummary());
			// The value is persisted and listeners are notified only if the change listener
			// accepts the new millis.
			if (callChangeListener(calendar.getTimeInMillis())) {
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Returns the XML default as a string. onSetInitialValue parses it as a long, so it must
		// contain numeric milliseconds.
		return (a.getString(index));
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		if (restoreValue) {
			// When restoring, the persisted long wins. The default, or the current time when there
			// is no default, is used only if nothing is stored.
			calendar.setTimeInMillis(defaultValue == null ? getPersistedLong(System.currentTimeMillis())
					: getPersistedLong(Long.parseLong((String) defaultValue)));
		} else {
			calendar.setTimeInMillis(defaultValue == null ? System.currentTimeMillis() : Long
					.parseLong((String) defaultValue));
		}
		setSummary(getSummary());

	}

}
