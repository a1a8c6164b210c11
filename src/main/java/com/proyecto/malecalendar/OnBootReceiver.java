/*
 * Reschedules a daily RTC_WAKEUP alarm that broadcasts to OnAlarmReceiver at the hour and minute
 * stored under "alarm_time". Only that hour and minute are used: the first trigger is the time
 * from now to their next occurrence, and the alarm then repeats every 24 hours.
 */
package com.proyecto.malecalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class OnBootReceiver extends BroadcastReceiver {
	SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		 AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			long time = prefs.getLong("alarm_time", 0); 
			Calendar c =  new GregorianCalendar();

		    int horaActual =  c.get(Calendar.HOUR_OF_DAY);
		    int minutoActual = c.get(Calendar.MINUTE);
		    
		    c.setTimeInMillis(time);
		    int hour = c.get(Calendar.HOUR_OF_DAY);
		    int min = c.get(Calendar.MINUTE);
		    // Seconds from now until the next occurrence of the stored alarm time
		    int difHora,difMin,totalSeg=0;
		    // Worked cases: now 8:50 with alarm 10:20 gives 1 h 30 min; now 10:50 with alarm 10:20
		    // wraps to 23 h 30 min; now 15:40 with alarm 9:10 gives 17 h 30 min. An equal hour and
		    // minute gives 0, so the alarm fires at once.
		    if(horaActual<hour){
		    	if(minutoActual>min){
		    		difMin=(60-minutoActual)+min;
		    		difHora=(hour-horaActual)-1;
		    		totalSeg=((difHora*60)+difMin)*60;
		    	}else{
		    		difMin=min-minutoActual;
		    		difHora=hour-horaActual;
		    		totalSeg=((difHora*60)+difMin)*60;
		    	}
		    }else if(horaActual==hour){
		    	if(minutoActual>min){
		    		difMin=(60-minutoActual)+min;
		    		difHora=23;
		    		totalSeg=((difHora*60)+difMin)*60;
		    	}else{
		    		difMin=min-minutoActual;
		    		totalSeg=difMin*60;
		    	}
		    }else{
		    	if(minutoActual>min){
		    		difHora=(24-horaActual)+hour;
		    		difHora--;
		    		difMin=(60-minutoActual)+min;
		    		totalSeg=((difHora*60)+difMin)*60;
		    	}else{
		    		difHora=(24-horaActual)+hour;
		    		difMin=min-minutoActual;
		    		totalSeg=((difHora*60)+difMin)*60;
		    	}
		    }
		    // The delay stays under 24 h (about 86.4 million ms), which fits in an int.
		    int delay=(totalSeg*1000);
		 Intent intentAlarm= new Intent(context, OnAlarmReceiver.class);
		
		// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 1 for this
		// receiver, so a repeated broadcast does not leave two alarms.
		PendingIntent operation =PendingIntent.getBroadcast(context,1,intentAlarm,PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP,
		System.currentTimeMillis() + delay,24*60*60*1000,operation);	
	}

}
