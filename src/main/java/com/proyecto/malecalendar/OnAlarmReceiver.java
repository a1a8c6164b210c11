package com.proyecto.malecalendar;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class OnAlarmReceiver extends BroadcastReceiver {

    int cuenta = 0;
    int cuenta2 = 0;
    int cuenta3=0;
    int cuenta5=0;
    int total=0;

    String packageName= "com.proyecto.malecalendar";
    /**
     * The lists are only ever appended to, so their contents reflect a single onReceive call.
     * buildRemoteViews, buildMessage and hayEspeciales read them and must run after the loop over
     * Chicas.
     */
    ArrayList<String> listaNombresVerdes = new ArrayList<String>();
    ArrayList<String> listaNombresNaranjas = new ArrayList<String>();
    ArrayList<String> listaNombresRojos = new ArrayList<String>();
    ArrayList<String> listaNombresNaranjasEspeciales = new ArrayList<String>();
    ArrayList<String> listaNombresRojosEspeciales = new ArrayList<String>();
    ArrayList<String> listaNombresVerdesEspeciales = new ArrayList<String>();
    SharedPreferences pref;
    NotificationManager notificationManager;
    int cuentadias;

    /**
     * From Lollipop on, status-bar icons are drawn as white silhouettes, so a separate white
     * drawable is used there.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return useWhiteIcon ? R.drawable.mc_notif : R.drawable.mc_notif_old;
    }

    @Override //Cada vez que se recibe una alarma es porque es la hora así que te deja la notificación personalizada y pone
    //una nueva alarma si hay que cambiarla de hora (simplemente dejándola a la misma hora para el día de mañana o te calcula
    //que hora es la que debería ser y la configura para que salte al día de mañana a esa hora configurada)
    public void onReceive(final Context context, Intent intent) {

        Resources res = context.getResources();
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        Date fechahoy= new Date();
        Date fechapuesta= new Date();


        pref = PreferenceManager.getDefaultSharedPreferences(context);

        String madGay= sdf.format(fechahoy);
        int year= Calendar.getInstance().get(Calendar.YEAR);
        int ndiasdevestofh= Integer.parseInt(res.getString(R.string.DiaClavetam));
        String mensajehoydiaespecial="";
        int def=0;
        // Each DiaClave<j> plus "-" and the year must equal today in dd-MM-yyyy form, so entries
        // are day-month with two digits each. If several match, the last one's phrase is used. A
        // missing resource name makes getString throw Resources.NotFoundException.
        for(int j=0;j<ndiasdevestofh;j++) {
            int id = res.getIdentifier("DiaClave" + j, "string", packageName);
            String chorras = res.getString(id) + "-" + year;
            if (chorras.equals(madGay)) {
                id = res.getIdentifier("DiaClave" + j+"fraseNoti", "string", packageName);
                mensajehoydiaespecial= res.getString(id);
                def=1;
            }
        }

        //Recoge la fecha de hoy, la convierte a la fecha para analizar y trata en qué cicloestá calculando la diferencia de días
        DatabaseHelper admin = new DatabaseHelper(context, "DBChicas", null, 2);
        SQLiteDatabase db = admin.getWritableDatabase();

        Cursor fila1 = db.rawQuery(" SELECT dia,duracion,regularidad,nombre FROM Chicas", null);

        if (fila1.moveToFirst()) {

            do {
                String fechita =fila1.getString(0);
                final String duracionmia = fila1.getString(1);
                final String regu= fila1.getString(2);
                final String namasson= fila1.getString(3);

                //Fecha de hoy en un objeto java de tipo calendario
                Calendar c = Calendar.getInstance();

                ArrayList<String> fedalistilla=new ArrayList<String>();
                // The lookup uses the name exactly as stored; only the name added to the colour
                // lists is trimmed.
                Cursor merengada= db.rawQuery("SELECT diaD FROM Reglas WHERE nombre=?", new String[]{namasson});
                if(merengada.moveToFirst()){
                    Calendar anyomesdia = Calendar.getInstance();
                    Date fecharara= new Date();
                    do {
                        String freaks="";
                        freaks= merengada.getString(0).toString();

                        try {
                            // On ParseException fecharara keeps the previous row's date, or the
                            // current time on the first row.
                            fecharara = sdf.parse(freaks);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        anyomesdia.setTime(fecharara);
                        // The kept window is this year from the current month minus 9, or last
                        // year from the current month plus 3. In March (month 2) all of this year
                        // and June onward of last year pass. In December it is March onward of
                        // this year and nothing of last year. Dates later in the current year also
                        // pass here.
                        int anyochikuelo= anyomesdia.get(Calendar.YEAR);

                        //Te coge las fechas de los últimos meses (de este año y del anterior) solamente del tio que estemos
                        if((anyochikuelo==c.get(Calendar.YEAR) && anyomesdia.get(Calendar.MONTH)>=(c.get(Calendar.MONTH)-9))
                                || ((anyochikuelo+1)==c.get(Calendar.YEAR) && (anyomesdia.get(Calendar.MONTH)>=(c.get(Calendar.MONTH)-9)+12))){

                            fedalistilla.add(freaks);
                        }
                    }while(merengada.moveToNext());
                }
                merengada.close();
                Date fechakaon= null;

                if(!fedalistilla.isEmpty()){
                    String tmpfetx="";
                    Date rojonazul= new Date();
                    Calendar rojelio = Calendar.getInstance();
                    ArrayList<Date> aniocorriente= new ArrayList<Date>();
                    ArrayList<Date> otrosanios= new ArrayList<Date>();

                    for(int i=0; i<fedalistilla.size(); i++){
                        tmpfetx= fedalistilla.get(i).toString();
                        try {
                            rojonazul= sdf.parse(tmpfetx);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        rojelio.setTime(rojonazul);
                        int granjagalaxias= rojelio.get(Calendar.YEAR);
                        // aniocorriente holds dates in this month of this year, including days
                        // still ahead. otrosanios holds dates in earlier months. Dates in later
                        // months of this year go to neither list.
                        if(granjagalaxias==c.get(Calendar.YEAR) && rojelio.get(Calendar.MONTH)==c.get(Calendar.MONTH)){
                            aniocorriente.add(rojonazul);
                        }else if((granjagalaxias==c.get(Calendar.YEAR))? rojelio.get(Calendar.MONTH)<c.get(Calendar.MONTH):granjagalaxias<c.get(Calendar.YEAR)){
                            otrosanios.add(rojonazul);
                        }
                    }

                    // All kept dates lie in later months, so the base date from Chicas is the
                    // cycle start.
                    if(aniocorriente.isEmpty()&&otrosanios.isEmpty()){
                        try {
                            rojonazul= sdf.parse(fechita);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        fechakaon= rojonazul;
                    } else if (aniocorriente.isEmpty()&&!otrosanios.isEmpty()) {
                        if(otrosanios.size()>1){
                            // Sorting then reversing puts the newest date first, so get(0) is the
                            // most recent one.
                            Collections.sort(otrosanios);
                            Collections.reverse(otrosanios);
                        }
                        fechakaon= otrosanios.get(0);
                    }else{
                        if(aniocorriente.size()>1){
                            Collections.sort(aniocorriente);
                            Collections.reverse(aniocorriente);
                        }
                        // Dates of this month still ahead are skipped while an earlier one remains.
                        while (aniocorriente.size() > 1 && aniocorriente.get(0).getTime() > fechahoy.getTime()) {
                            aniocorriente.remove(0);
                        }
                        fechakaon= aniocorriente.get(0);
                        // Rule dates parse to midnight and fechahoy carries the time of day, so a
                        // rule dated today is not after now. If every date of this month is still
                        // ahead, the newest earlier-month date is used, or the base date when
                        // there is none.
                        if(fechakaon.getTime()>fechahoy.getTime()){
                            if(otrosanios.isEmpty()){
                                try {
                                    rojonazul= sdf.parse(fechita);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                fechakaon= rojonazul;
                            }else{
                                if(otrosanios.size()>1){
                                    Collections.sort(otrosanios);
                                    Collections.reverse(otrosanios);
                                }
                                fechakaon= otrosanios.get(0);
                            }

                        }
                    }
                }else{
                    try {
                        // dia must be in dd-MM-yyyy form, since the cycle day below is measured
                        // from the date parsed here.
                        fechakaon= sdf.parse(fechita);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // The start date parses to midnight, so its own day counts as day 0 for the whole
                // day.
                int prueba= getCycleDay(fechahoy,fechakaon);
                //Calcula el día en el ciclo de este tío. Si es negativo lo convierto en número positivo para poder trabajar con el
                if(prueba<0){
                    // This folds a negative cycle day back into 0..27, so -2 + 27 + 1 = 26 and -28
                    // becomes 0. Every colour test below assumes this range.
                    prueba=prueba+27;
                    prueba++;
                }

                // Only the first character is parsed, so dur is 0..9. A duration stored as "10"
                // reads as 1, and an empty or non-digit value throws.
                int dur=Integer.parseInt(duracionmia.substring(0,1)); //Cotejo el día en el que estoy con el tipo de duración que tiene y se tratará
                //de un color o otro. Si ha sido definida la duración por patrón se hace así

                String comparador= context.getResources().getString(R.string.Regul1);
                String comparador2= context.getResources().getString(R.string.Regul2);
                String comparador3= context.getResources().getString(R.string.Regul3);
                int regularidad=0;
                if(regu.equals(comparador)){
                    regularidad=2;
                } else if (regu.equals(comparador2)){
                    regularidad=3;
                }else if (regu.equals(comparador3)){
                    regularidad=4;
                }

                ArrayList<String> profa;
                // The first matching test wins, so the branch order settles overlaps. With
                // regularidad 3 and dur 5, days below 6 and day 27 are red, 25 is red special,
                // 10..17 orange, 9 orange special, 6 and 18 green special, and the rest green. A
                // regularity matching none of the three strings leaves 0, which moves every
                // boundary.
                if(prueba < dur + (regularidad-2) || prueba==28-(regularidad-2) || prueba==29-(regularidad-2)){ //Si el número del día está en el área de rojo entonces cuento y lo añado a roja, si no sigo
                    profa=listaNombresRojos;
                    cuenta3++;
                }else if(prueba==26-(regularidad-2)){
                    profa=listaNombresRojosEspeciales;
                }else if(prueba>=((14-(regularidad))-1)&& prueba<=(14+(regularidad))){
                    profa=listaNombresNaranjas;
                    cuenta++;
                }else if(prueba==(14-(regularidad))-2){
                    profa=listaNombresNaranjasEspeciales;
                }else if(prueba==dur + (regularidad-2)||prueba==(14+regularidad)+1){
                    profa=listaNombresVerdesEspeciales;
                }else{
                    profa=listaNombresVerdes;
                    cuenta2++;
                }

                String nombremolon= namasson;
                String nombre= nombremolon.trim(); //Recojo su nombre
                profa.add(nombre); //Nombres definitivos recogidos por colores
            } while(fila1.moveToNext()); //Hago esto una vez para cada fila de la tabla

        }

        fila1.close();//Cierro la consulta y la base de datos
        db.close();
        String notifi="";
        String comprueba = String.valueOf(pref.getBoolean("parent_checkbox_alarma",false));

        String matepre= pref.getString("list_alarma", "Normal");  //Importantes-Normal-Cansino
        String estilo= pref.getString("list_consejo", "Normal");
        String password=pref.getString("pass", "");
        String vibrarchacho= String.valueOf(pref.getBoolean("checkbox_vibrar",true));

        // Each Chicas row lands in exactly one list, so total is the row count and cuenta5 the
        // number of special entries.
        total=listaNombresVerdes.size()+listaNombresNaranjasEspeciales.size()+listaNombresNaranjas.size()+
                listaNombresRojosEspeciales.size()+listaNombresRojos.size()+listaNombresVerdesEspeciales.size();

        cuenta5=listaNombresRojosEspeciales.size()+listaNombresNaranjasEspeciales.size()+listaNombresVerdesEspeciales.size();
        boolean señal=true;  //Para comprobar si es verdadero o falso el hecho de avisar hoy por x motivo

        // With no rows at all, the first branch neither notifies nor reschedules.
        if(total==0){
            señal=false;
        }

        RemoteViews vistilla = new RemoteViews(packageName, R.layout.notificacion);

        SharedPreferences.Editor editor=pref.edit();

        // Nothing below runs unless the alarm checkbox is on, including the special-day notice.
        if(comprueba.equals("true")) {
            if(matepre.equals("Cansino")){
                // A non-empty password replaces any names or colour view with the generic MCnotif
                // text.
                if(password.equals("")) {
                    // A single entry gets a phrase and 2 to 6 entries get the colour view. More
                    // than 6 get the generic text, since the view has no room for them.
                    if (total == 1) {//Importa 1, 2-6 o + de 6
                        notifi=buildMessage(res, estilo);
                    } else if(total>1 && total<=6){
                        vistilla=buildRemoteViews(true);
                    } else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                }else{
                    notifi= res.getString(R.string.MCnotif);
                }

            } else if(matepre.equals("Importantes")){
                if (hayEspeciales()) {//Importa 1, 2-6 o + de 6
                    if(password.equals("")) {
                        // hayEspeciales guarantees cuenta5 ≥ 1 here, so the next branch covers
                        // 2..6.
                        if (cuenta5 == 1) {
                            notifi=buildMessage(res, estilo);
                        } else if (cuenta5 <= 6) {
                            vistilla=buildRemoteViews(false);
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }
                    }else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                }else{
                    señal=false;
                }
            }else if(matepre.equals("Normal")){
                if (hayEspeciales()) {//Importa 1, 2-6 o + de 6
                    if(password.equals("")) {
                        if (cuenta5 == 1) {
                            notifi=buildMessage(res, estilo);
                        } else if (cuenta5 <= 6) {
                            vistilla=buildRemoteViews(false);
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }
                    }else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                    editor.putInt("cuentadias", 1);
                    editor.commit();
                }else{
                    cuentadias=pref.getInt("cuentadias",0);

                    // cuentadias starts at 0 when never stored. The sequence 0→1→2→3 then notifies
                    // and resets to 1, so the first plain notice comes on the fourth alarm and
                    // then every third. Any day with a special entry also resets it to 1.
                    if (cuentadias == 3) {
                        if(password.equals("")) {
                            if (total == 1) {//Importa 1, 2-6 o + de 6
                                notifi=buildMessage(res, estilo);
                            } else if(total>1 && total<=6){
                                vistilla=buildRemoteViews(true);
                            } else{
                                notifi= res.getString(R.string.MCnotif);
                            }
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }

                        editor.putInt("cuentadias", 1);
                        editor.commit();
                    }else{
                        señal=false;
                        cuentadias++;
                        editor.putInt("cuentadias", cuentadias);
                        editor.commit();
                    }
                }
            }


            if (señal) {

                AlarmManager alarma= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // An unset alarm_time reads as 0, which gives the hour of the epoch in the device
                // time zone.
                Long time = pref.getLong("alarm_time", 0);
                Calendar horaactual = new GregorianCalendar();
                int horaactualnum = horaactual.get(Calendar.HOUR_OF_DAY);
                horaactual.setTimeInMillis(time);
                int horareceiva = horaactual.get(Calendar.HOUR_OF_DAY);

                // Only hours are compared and minutes are ignored. When the alarm fires within the
                // set hour it notifies and keeps the existing repeating alarm.
                if (horaactualnum == horareceiva || horaactualnum > horareceiva) {

                    //Construir notificación
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mc);

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                    String channelESPname = context.getString(R.string.notif_channel_esp_title);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Once a channel exists, its vibration and light settings are kept by the
                        // system. So these values only take effect when the channel is first
                        // created.
                        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.proyecto.malecalendar.general");
                        NotificationChannel mChannelESP = notificationManager.getNotificationChannel("com.proyecto.malecalendar.especial");
                        if (mChannel == null) {
                            mChannel = new NotificationChannel("com.proyecto.malecalendar.general", "General", NotificationManager.IMPORTANCE_DEFAULT);
                            mChannel.setDescription(context.getString(R.string.notif_channel));
                            mChannel.enableVibration(true);
                            // The pattern alternates wait and vibrate in ms: start at once,
                            // vibrate 200, pause 400, vibrate 600.
                            mChannel.setVibrationPattern(new long[]{
                                    0,
                                    200,
                                    400,
                                    600});
                            mChannel.enableLights(true);
                            notificationManager.createNotificationChannel(mChannel);

                        }
                        if (mChannelESP == null) {
                            mChannelESP = new NotificationChannel("com.proyecto.malecalendar.especial", channelESPname, NotificationManager.IMPORTANCE_DEFAULT);
                            mChannelESP.setDescription(context.getString(R.string.notif_channel_esp));
                            mChannelESP.enableVibration(true);
                            mChannelESP.setVibrationPattern(new long[]{
                                    0,
                                    200,
                                    400,
                                    600});
                            mChannelESP.enableLights(true);
                            notificationManager.createNotificationChannel(mChannelESP);
                        }
                    }

                    NotificationCompat.Builder notificacion;
                    notificacion = new NotificationCompat.Builder(context, "com.proyecto.malecalendar.general")
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(largeIcon)
                            .setContentTitle("MaleCalendar")
                            .setContentText((CharSequence) notifi)
                            .setAutoCancel(true)
                            .setLights(4, 400, 800)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if (vibrarchacho.equals("true")) {
                        notificacion.setVibrate(new long[]{
                                0,
                                200,
                                400,
                                600});
                    }

                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("notificacion", "SI");
                    // Both notices use request code 0 with FLAG_UPDATE_CURRENT, so they share one
                    // PendingIntent with the latest extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificacion.setContentIntent(pendingIntent);
                    Notification notification = notificacion.build();

                    // Importantes and Normal build vistilla for 2 to 6 special entries whatever
                    // the total, the other cases for a total of 2 to 6.
                    if (total > 1 && total <= 6 || cuenta5 > 1 && cuenta5 <= 6 && !matepre.equals("Cansino")) {
                        // && binds tighter than ||, so this reads: (Importantes or Normal with
                        // cuenta5 > 1) or Cansino or (Normal with cuenta5 < 1). These are the
                        // cases where vistilla was built above instead of a text.
                        if ((matepre.equals("Importantes") || matepre.equals("Normal")) && cuenta5 > 1 || matepre.equals("Cansino") || (matepre.equals("Normal") && cuenta5 < 1)) {
                            if (password.equals("")) {
                                notification.contentView = vistilla;
                            }
                        }
                    }

                    //Enviar notificación
                    notificationManager.notify(1, notification);

                    //Reprograma la alarma diaria para que salte a la hora configurada
                    if (horaactualnum > horareceiva) {
                        Intent i2 = new Intent(context, OnAlarmReceiver.class);
                        // Request code 1 with this receiver intent names the daily alarm.
                        // FLAG_CANCEL_CURRENT drops the previous PendingIntent, so only the new
                        // schedule fires.
                        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 1, i2, PendingIntent.FLAG_CANCEL_CURRENT);
                        int horasmenos = horaactualnum - horareceiva;
                        // 24 hours is 86,400,000 ms, which still fits in an int. With the alarm
                        // set at 9 and firing at 11, it fires again 22 hours later, at the current
                        // minute.
                        int minutos = (24 - horasmenos) * 60 * 60 * 1000;
                        long tiempo = System.currentTimeMillis() + minutos;

                        alarma.setRepeating(AlarmManager.RTC_WAKEUP, tiempo, AlarmManager.INTERVAL_DAY, pendingIntent2);
                    }
                } else if (horaactualnum < horareceiva) {
                    // An alarm that fires before the set hour sends nothing and is moved forward.
                    // Firing at 7 with the alarm set at 9 gives a new start 2 hours later.
                    Intent i2 = new Intent(context, OnAlarmReceiver.class);
                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 1, i2, PendingIntent.FLAG_CANCEL_CURRENT);
                    int minutos = (horareceiva - horaactualnum) * 60 * 60 * 1000;
                    long tiempo = System.currentTimeMillis() + minutos;

                    alarma.setRepeating(AlarmManager.RTC_WAKEUP, tiempo, AlarmManager.INTERVAL_DAY, pendingIntent2);
                }
            }

            // The special-day notice depends only on def, not on señal. It still needs the alarm
            // checkbox on. Its rescheduling uses the same request code, so it replaces any alarm
            // set just above.
            if(def==1){
                AlarmManager alarma= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                Long time = pref.getLong("alarm_time", 0);
                Calendar horaactual = new GregorianCalendar();
                int horaactualnum = horaactual.get(Calendar.HOUR_OF_DAY);
                horaactual.setTimeInMillis(time);
                int horareceiva= horaactual.get(Calendar.HOUR_OF_DAY);

                if (horaactualnum == horareceiva || horaactualnum > horareceiva) {
                    //Construir notificación
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mc);

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                    String channelESPname= context.getString(R.string.notif_channel_esp_title);
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        NotificationChannel mChannelESP = notificationManager.getNotificationChannel("com.proyecto.malecalendar.especial");
                        if (mChannelESP == null) {
                            mChannelESP = new NotificationChannel("com.proyecto.malecalendar.especial", channelESPname, NotificationManager.IMPORTANCE_DEFAULT);
                            mChannelESP.setDescription(context.getString(R.string.notif_channel_esp));
                            mChannelESP.enableVibration(true);
                            mChannelESP.setVibrationPattern(new long[]{0, 200, 400, 600});
                            mChannelESP.enableLights(true);
                            notificationManager.createNotificationChannel(mChannelESP);
                        }
                    }

                    NotificationCompat.Builder notificacion;
                    notificacion= new NotificationCompat.Builder(context, "com.proyecto.malecalendar.especial")
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(largeIcon)
                            .setContentTitle("MaleCalendar")
                            .setContentText((CharSequence) mensajehoydiaespecial)
                            .setAutoCancel(true)
                            .setLights(4, 400, 800)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if(vibrarchacho.equals("true")){
                        notificacion.setVibrate(new long[]{0,100,200,400});
                    }

                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("notificacion","SI");
                    PendingIntent pendingIntent= PendingIntent.getActivity(context,0,i, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificacion.setContentIntent(pendingIntent);
                    // Id 2 keeps the special-day notice apart from the cycle notice sent with id
                    // 1, so neither replaces the other.
                    Notification notification= notificacion.build();

                    //Enviar notificación
                    notificationManager.notify(2,notification);

                    if (horaactualnum > horareceiva) {
                        Intent i2 = new Intent(context, OnAlarmReceiver.class);
                        PendingIntent pendingIntent2= PendingIntent.getBroadcast(context,1,i2, PendingIntent.FLAG_CANCEL_CURRENT);
                        int horasmenos=horaactualnum-horareceiva;
                        int minutos=(24-horasmenos)*60*60*1000;
                        long tiempo= System.currentTimeMillis()+minutos;

                        alarma.setRepeating(AlarmManager.RTC_WAKEUP,tiempo,AlarmManager.INTERVAL_DAY,pendingIntent2);

                    }
                }
                else if (horaactualnum < horareceiva) {
                    Intent i2 = new Intent(context, OnAlarmReceiver.class);
                    PendingIntent pendingIntent2= PendingIntent.getBroadcast(context,1,i2, PendingIntent.FLAG_CANCEL_CURRENT);
                    int minutos=(horareceiva-horaactualnum)*60*60*1000;
                    long tiempo= System.currentTimeMillis()+minutos;

                    alarma.setRepeating(AlarmManager.RTC_WAKEUP,tiempo,AlarmManager.INTERVAL_DAY,pendingIntent2);
                }
            }

        }
    }

    private RemoteViews buildRemoteViews(boolean todo) {
        RemoteViews vistilla = new RemoteViews(packageName, R.layout.notificacion);
        String nebulosa = "";
        if (listaNombresVerdes.size() > 0 && todo) {
            vistilla.setImageViewResource(R.id.imagenverden, R.drawable.fondo_verde);
            nebulosa = "";
            for (int i = 0; i < listaNombresVerdes.size(); i++) {
                if (i == 0) {
                    // Names are cut to 10 characters when total is below 4, and to 4 characters
                    // otherwise. A 12-character name shows 10 characters with 3 entries and 4
                    // characters with 5 entries.
                    nebulosa = (total<4 && listaNombresVerdes.get(i).length() > 10) ? listaNombresVerdes.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdes.get(i).length() > 4) ?
                                    listaNombresVerdes.get(i).substring(0, 4) : listaNombresVerdes.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresVerdes.get(i).length() > 10) ? nebulosa + ", " + listaNombresVerdes.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdes.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresVerdes.get(i).substring(0, 4) : nebulosa + ", " + listaNombresVerdes.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblVerden, nebulosa);
        } else {
            // Emptying the container drops this section's icon and label from the view.
            vistilla.removeAllViews(R.id.cuadroverde);
        }

        if (listaNombresRojosEspeciales.size() > 0) {
            vistilla.setImageViewResource(R.id.imagenrojanespecial, R.drawable.alerta_especial_roja);
            nebulosa = "";
            for (int i = 0; i < listaNombresRojosEspeciales.size(); i++) {

                if (!nebulosa.equals("")) {
                    nebulosa = (total<4 && listaNombresRojosEspeciales.get(i).length() > 10) ? nebulosa +
                            ", " + listaNombresRojosEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojosEspeciales.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresRojosEspeciales.get(i).substring(0, 4) : nebulosa + ", " + listaNombresRojosEspeciales.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresRojosEspeciales.get(i).length() > 10) ?
                            listaNombresRojosEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojosEspeciales.get(i).length() > 4) ?
                                    listaNombresRojosEspeciales.get(i).substring(0, 4) : listaNombresRojosEspeciales.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblRojonespecial, nebulosa);
        } else {
            vistilla.removeAllViews(R.id.cuadrorojoespecial);
        }

        if (listaNombresNaranjasEspeciales.size() > 0) {
            vistilla.setImageViewResource(R.id.imagennaranjanespecial, R.drawable.alerta_especial_naranja);
            nebulosa = "";
            for (int i = 0; i < listaNombresNaranjasEspeciales.size(); i++) {

                if (!nebulosa.equals("")) {
                    nebulosa = (total<4 && listaNombresNaranjasEspeciales.get(i).length() > 10) ? nebulosa + ", " +
                            listaNombresNaranjasEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjasEspeciales.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresNaranjasEspeciales.get(i).substring(0, 4) : nebulosa + ", " + listaNombresNaranjasEspeciales.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresNaranjasEspeciales.get(i).length() > 10) ? listaNombresNaranjasEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjasEspeciales.get(i).length() > 4) ?
                                    listaNombresNaranjasEspeciales.get(i).substring(0, 4) : listaNombresNaranjasEspeciales.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblNaranjanespecial, nebulosa);
        } else {
            vistilla.removeAllViews(R.id.cuadronaranjaespecial);
        }


        if (listaNombresVerdesEspeciales.size() > 0) {
            vistilla.setImageViewResource(R.id.imagenverdenespecial, R.drawable.alerta_especial_verde);
            nebulosa = "";
            for (int i = 0; i < listaNombresVerdesEspeciales.size(); i++) {

                if (!nebulosa.equals("")) {
                    nebulosa = (total<4 && listaNombresVerdesEspeciales.get(i).length() > 10) ? nebulosa + ", " +
                            listaNombresVerdesEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdesEspeciales.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresVerdesEspeciales.get(i).substring(0, 4) : nebulosa + ", " + listaNombresVerdesEspeciales.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresVerdesEspeciales.get(i).length() > 10) ? listaNombresVerdesEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdesEspeciales.get(i).length() > 4) ?
                                    listaNombresVerdesEspeciales.get(i).substring(0, 4) : listaNombresVerdesEspeciales.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblVerdenespecial, nebulosa);
        } else {
            vistilla.removeAllViews(R.id.cuadroverdeespecial);
        }

        if (listaNombresNaranjas.size() > 0 && todo) {
            vistilla.setImageViewResource(R.id.imagennaranjan, R.drawable.fondo_naranja);
            nebulosa = "";
            for (int i = 0; i < listaNombresNaranjas.size(); i++) {
                if (i == 0) {
                    nebulosa = (total<4 && listaNombresNaranjas.get(i).length() > 10) ? listaNombresNaranjas.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjas.get(i).length() > 4) ?
                                    listaNombresNaranjas.get(i).substring(0, 4) : listaNombresNaranjas.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresNaranjas.get(i).length() > 10) ? nebulosa + ", " + listaNombresNaranjas.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjas.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresNaranjas.get(i).substring(0, 4) : nebulosa + ", " + listaNombresNaranjas.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblNaranjan, nebulosa);
        } else {
            vistilla.removeAllViews(R.id.cuadronaranja);
        }

        if (listaNombresRojos.size() > 0 && todo) {
            vistilla.setImageViewResource(R.id.imagenrojan, R.drawable.fondo_rojo);
            nebulosa = "";
            for (int i = 0; i < listaNombresRojos.size(); i++) {
                if (i == 0) {
                    nebulosa = (total<4 && listaNombresRojos.get(i).length() > 10) ? listaNombresRojos.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojos.get(i).length() > 4) ?
                                    listaNombresRojos.get(i).substring(0, 4) : listaNombresRojos.get(i);
                } else {
                    nebulosa = (total<4 && listaNombresRojos.get(i).length() > 10) ? nebulosa + ", " + listaNombresRojos.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojos.get(i).length() > 4) ?
                                    nebulosa + ", " + listaNombresRojos.get(i).substring(0, 4)
                                    : nebulosa + ", " + listaNombresRojos.get(i);
                }
            }
            vistilla.setTextViewText(R.id.LblRojon, nebulosa);
        } else {
            vistilla.removeAllViews(R.id.cuadrorojo);
        }

        return vistilla;
    }

    /**
     * True when at least one entry falls on a special day of any colour.
     */
    private boolean hayEspeciales(){
        int especiales = listaNombresRojosEspeciales.size()+ listaNombresNaranjasEspeciales.size()+
                listaNombresVerdesEspeciales.size();

        return especiales>0;
    }

    /**
     * Picks one of 13 random phrases for the single entry that applies. Plain colours are checked
     * only when total is 1. Special colours are checked in the order green, orange, red. It
     * returns "" when no list matches.
     */
    private String buildMessage(Resources res, String estilo) {
        String notifi = "";
        // Math.random() is in [0, 1), so this yields 1..13 and every phrase set needs all 13
        // entries.
        int ramdon = (int) ((Math.random() * 13) + 1);

        String comodin = "";
        String conNombre = "";
        int resId;
        if (listaNombresVerdes.size() > 0 && total == 1) {
            // For example "Cortaverde" + "normal" + 7 names the resource Cortaverdenormal7. A
            // missing name gives id 0, and getString then throws.
            resId = res.getIdentifier("Cortaverde" + estilo.toLowerCase()+ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        }else if (listaNombresVerdesEspeciales.size() > 0) {
            comodin="";
            // Special phrases are looked up only for "descarado" and "normal", so every other
            // style falls back to normal.
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            // The name is prefixed, and the "nombre" phrase set used, only when one special entry
            // stands among several entries.
            if (total > 1 && cuenta5 == 1) {
                comodin = listaNombresVerdesEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            resId = res.getIdentifier("Cortaverdeespecial" + conNombre + estilo.toLowerCase() + ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresNaranjas.size() > 0 && total == 1) {
            comodin="";
            if (total > 1 && cuenta5 == 1) {
                comodin = listaNombresNaranjas.get(0) + " ";
            }
            resId = res.getIdentifier("Cortanaranja" + estilo.toLowerCase() + ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresRojos.size() > 0 && total == 1) {
            comodin="";
            if (total > 1 && cuenta5 == 1) {
                comodin = listaNombresRojos.get(0) + " ";
            }
            resId = res.getIdentifier("Cortarojo" + estilo.toLowerCase() + ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresNaranjasEspeciales.size() > 0){
            comodin="";
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            if (total > 1 && cuenta5 == 1) {
                comodin = listaNombresNaranjasEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            resId = res.getIdentifier("Cortanaranjaespecial" + conNombre + estilo.toLowerCase() + ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresRojosEspeciales.size() > 0) {
            comodin="";
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            if (total > 1 && cuenta5 == 1) {
                comodin = listaNombresRojosEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            resId = res.getIdentifier("Cortarojoespecial" + conNombre + estilo.toLowerCase() + ramdon, "string", packageName);
            notifi = comodin + res.getString(resId);
        }

        return notifi;
    }

    public static int getCycleDay(Date current_date, Date start_date) {
        // a day has 86400000 miliseconds
        // the number of days is taken modulo the 28-day cycle
        final float diff_miliseconds = current_date.getTime() - start_date.getTime();
        // Java's % on floats keeps the sign of the dividend, so the floored result lies in
        // -28..27. A start 30 days and 9 hours back gives 30.375 % 28 = 2.375, which floors to 2.
        // A start 1.5 days ahead gives -1.5, which floors to -2.
        return (int) Math.floor((diff_miliseconds / 86400000f) % 28);
    }

}
