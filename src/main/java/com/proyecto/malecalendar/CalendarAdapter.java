package com.proyecto.malecalendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Nothing here sets it back to 1 once buildDays has set it to 0.
	 */
	static int weekOffset = 1; // 0 si el primer dia de la semana es domingo
	private Context context;
	private Calendar month;
	public String[] dayLabels;
	// lista de los dias a marcar
	private ArrayList<EventInfo> eventos;
	private Calendar today; // Para marcar la fecha actual

	/**
	 * The passed calendar is moved to day 1 of its month. today is cloned first, so it keeps the
	 * original date.
	 */
	public CalendarAdapter(Context context, Calendar monthCalendar) {
		month = monthCalendar;
		today = (Calendar) month.clone();
		this.context = context;
		month.set(Calendar.DAY_OF_MONTH, 1);
		this.eventos = new ArrayList<EventInfo>();
		buildDays();
	}

	/**
	 * Fills dayLabels with "" for the cells before day 1, then "1".."N". DAY_OF_WEEK runs from
	 * Sunday = 1 to Saturday = 7.
	 */
	public void buildDays() {
		eventos.clear(); // Limpio los eventos ingresados anteriormente
		// Cuantos días hay en el mes
		int totalDays = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// Cual es el primer día de la semana del mes
		int firstWeekday = month.get(Calendar.DAY_OF_WEEK);
		// Obtengo el dia de la semana que me dice el calendario que es el
		// primero que se debe mostrar en el calendario
		int calendarFirstDayOfWeek = month.getFirstDayOfWeek();
		int firstDay = -1;
		if (calendarFirstDayOfWeek == 1) {
			weekOffset = 0;
		}

		// Obtengo el total de días que tengo que mostrar en el calendario, la suma del total de días del mes + los
		// lugares vacíos antes del primer día
		if (firstWeekday == 1) {
			// A month starting on Sunday needs six leading blanks when Monday comes first.
			dayLabels = new String[totalDays + (weekOffset * 6)];
		} else {
			dayLabels = new String[totalDays + firstWeekday - (weekOffset + 1)];
		}

		int i = 0;
		int j = 0;
		if (firstWeekday > 1) {
			// uso este for solo cuando el primer día de la semana está adelantado alguno de sus lugares en el calendario
			for (i = 0; i < (firstWeekday - weekOffset); i++) {
				dayLabels[i] = "";
			}
			firstDay = i;
		} else {
			for (i = 0; i < weekOffset * 6; i++)// Pongo todas las columnas y filas vacías
			{
				dayLabels[i] = "";
			}
			firstDay = (i + 1);
		}

		// Acá pongo los días de cada mes
		int day = 1;
		for (j = firstDay - 1; j < dayLabels.length; j++) {
			dayLabels[j] = day + "";
			day += 1;
		}
	}

	// Guardo la lista de eventos ingresada como parámetro
	public void setEventos(ArrayList<EventInfo> eventos) {
		// Este for recorre los valores de la matriz de eventos
		for (int i = 0; i != eventos.size(); i++) {
			// Si hay algún valor en el indice i de eventos
			if (eventos.get(i) != null) {
				// Guarda el valor en la misma posición
				eventos.set(i, eventos.get(i));
			}
		}
		// Keeps the caller's list itself, not a copy.
		this.eventos = eventos;
	}

	public int getCount() {
		return dayLabels.length;
	}

	public Object getItem(int arg0) {
		return eventos.get(arg0);
	}

	public long getItemId(int arg0) {
		return 0;
	}

	public View getView(int position, View view, ViewGroup parent) {
		View v = view;

		// Armo labels para el calendario
		if (view == null)
			v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.calendar_item, null);

		TextView dayView = (TextView) v.findViewById(R.id.date);

		// Si no hay día en la posición marcada no voy a permitir que tenga fondo ni se pueda hacer click
		if (dayLabels[position].equals("")) {
			dayView.setClickable(false);
			dayView.setFocusable(false);
			// Views are recycled, so the background is cleared on every bind.
			v.setBackgroundResource(0);
		} else {
			// Marco el color del día actual si está en el mes y el año actuales
			if ((month.get(Calendar.YEAR) == today.get(Calendar.YEAR))
					&& (month.get(Calendar.MONTH) == today.get(Calendar.MONTH))
					&& (dayLabels[position].equals("" + today.get(Calendar.DAY_OF_MONTH)))) {
				v.setBackgroundResource(R.drawable.background5);
			} else {
				v.setBackgroundResource(0);
			}
		}

		dayView.setText(dayLabels[position]);

		// Matcheo position date to desired format
		String date = dayLabels[position]; // 3
		if (date.length() == 1) {
			date = "0" + date; // 03
		}
		String monthStr = "" + (month.get(Calendar.MONTH) + 1);
		// Si el mes tiene un solo dígito que ponga el 0 adelante
		if (monthStr.length() == 1) {
			monthStr = "0" + monthStr;
		}

		ImageView iconView = (ImageView) v.findViewById(R.id.date_icon);

		if ((date.length() > 0) && (eventos.size() > 0) && !(dayLabels[position].equals(""))) {
			// Events are indexed by day number, so index 0 is unused and the list needs at least
			// last day + 1 entries.
			EventInfo info = eventos.get(Integer.parseInt(dayLabels[position]));
			int id = context.getResources().getIdentifier(info.getImageName(), null, context.getPackageName());
			iconView.setImageDrawable(context.getResources().getDrawable(id));
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setVisibility(View.INVISIBLE);
		}
		return v;
	}

}
