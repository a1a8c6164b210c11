/*
 * Handles each alarm broadcast. For every person in the Chicas table it works out where they stand
 * in a 28-day cycle and files their name into one of six colour lists. Then, depending on the
 * alarm settings, it posts a notification showing one random phrase, a custom RemoteViews layout
 * listing names, or a generic text. A person's cycle start is the newest suitable Reglas date near
 * the current month, or the base date in Chicas when there is none. The list and counter fields
 * are filled by the database loop in onReceive and then read by hayEspeciales, buildMessage and
 * buildRemoteViews, so those helpers only make sense after that loop. A separate notice is posted
 * on dates listed as special in string resources. When the current hour differs from the saved
 * one, either path re-arms the daily alarm near the saved hour.
 */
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

    /**
     * numVerdes, numNaranjas and numRojos are bumped once per green, orange and red row;
     * numEspeciales and total are computed after the loop. Nothing here clears the lists or these
     * counters, so they start empty only on a fresh instance.
     */
    int numNaranjas = 0;
    int numVerdes = 0;
    int numRojos=0;
    int numEspeciales=0;
    int total=0;

    /**
     * Used as the package for every getIdentifier lookup and for the RemoteViews layouts, so it
     * must be the package that holds these resources.
     */
    String packageName= "com.proyecto.malecalendar";
    /**
     * Each list collects trimmed names for one colour class; every Chicas row adds its name to
     * exactly one of the six lists.
     */
    ArrayList<String> listaNombresVerdes = new ArrayList<String>();
    ArrayList<String> listaNombresNaranjas = new ArrayList<String>();
    ArrayList<String> listaNombresRojos = new ArrayList<String>();
    /**
     * The three special lists hold people on a single boundary day just before or after a coloured
     * stretch. hayEspeciales, numEspeciales and the Importantes and Normal modes all key on them.
     */
    ArrayList<String> listaNombresNaranjasEspeciales = new ArrayList<String>();
    ArrayList<String> listaNombresRojosEspeciales = new ArrayList<String>();
    ArrayList<String> listaNombresVerdesEspeciales = new ArrayList<String>();
    SharedPreferences pref;
    NotificationManager notificationManager;
    /**
     * Copy of the cuentadias preference, read only on the Normal path when there are no special
     * entries.
     */
    int cuentadias;

    /**
     * Picks the status-bar icon by API level: mc_notif from Lollipop (API 21) on, mc_notif_old
     * below it.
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
        // Dates are compared as dd-MM-yyyy text and parsed back to midnight in the default time
        // zone, so every stored date string read below must use this same form.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        // fechahoy keeps the time of day. getCycleDay and the checks for dates still ahead rely on
        // that.
        Date fechahoy= new Date();


        pref = PreferenceManager.getDefaultSharedPreferences(context);

        String hoyTexto= sdf.format(fechahoy);
        int year= Calendar.getInstance().get(Calendar.YEAR);
        // DiaClavetam gives how many DiaClaveN / DiaClaveNfraseNoti resource pairs exist, numbered
        // from 0. A missing pair makes getIdentifier return 0, and getString then throws
        // Resources.NotFoundException.
        int numDiasClave= Integer.parseInt(res.getString(R.string.DiaClavetam));
        String mensajehoydiaespecial="";
        int diaEspecial=0;
        for(int j=0;j<numDiasClave;j++) {
            int id = res.getIdentifier("DiaClave" + j, "string", packageName);
            // Each DiaClaveN value must be in dd-MM form, so that appending the current year
            // yields text comparable to hoyTexto. If several entries match today, the phrase of
            // the last one wins.
            String diaClave = res.getString(id) + "-" + year;
            if (diaClave.equals(hoyTexto)) {
                id = res.getIdentifier("DiaClave" + j+"fraseNoti", "string", packageName);
                mensajehoydiaespecial= res.getString(id);
                diaEspecial=1;
            }
        }

        //Recoge la fecha de hoy, la convierte a la fecha para analizar y trata en qué cicloestá calculando la diferencia de días
        DatabaseHelper admin = new DatabaseHelper(context, "DBChicas", null, 2);
        // The database stays open through both queries and is closed after the loop; each
        // per-person Reglas cursor is closed inside the loop.
        SQLiteDatabase db = admin.getWritableDatabase();

        // Columns are read by position: 0 is the base date, 1 the duration text, 2 the regularity
        // label and 3 the name.
        Cursor fila = db.rawQuery(" SELECT dia,duracion,regularidad,nombre FROM Chicas", null);

        // An empty Chicas table skips the loop, which leaves total at 0, so no regular notice is
        // posted.
        if (fila.moveToFirst()) {

            do {
                // fechaBase is the fallback cycle start, used whenever no usable Reglas date is
                // chosen.
                String fechaBase =fila.getString(0);
                final String duracion = fila.getString(1);
                final String regu= fila.getString(2);
                final String nombreGuardado= fila.getString(3);

                //Fecha de hoy en un objeto java de tipo calendario
                Calendar c = Calendar.getInstance();

                // Holds this person's Reglas dates that fall inside the month window tested below,
                // kept as text and parsed again later.
                ArrayList<String> fechasReglas=new ArrayList<String>();
                // The name is bound as a query argument, so Reglas rows are matched by exact name.
                Cursor reglas= db.rawQuery("SELECT diaD FROM Reglas WHERE nombre=?", new String[]{nombreGuardado});
                if(reglas.moveToFirst()){
                    Calendar calRegla = Calendar.getInstance();
                    Date fechaRegla= new Date();
                    do {
                        String diaRegla= reglas.getString(0);

                        try {
                            // On ParseException fechaRegla keeps the previous row's date, or the
                            // current time on the first row.
                            fechaRegla = sdf.parse(diaRegla);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        calRegla.setTime(fechaRegla);
                        // Calendar.MONTH counts from 0. If the current month is index 2, every
                        // date of this year passes (month ≥ -7), plus last year's dates from index
                        // 5 on. From index 9 on, last year's limit is 12 or more, so only this
                        // year's dates from month current-9 pass.
                        int anyoRegla= calRegla.get(Calendar.YEAR);

                        //Te coge las fechas de los últimos meses (de este año y del anterior) solamente del tio que estemos
                        if((anyoRegla==c.get(Calendar.YEAR) && calRegla.get(Calendar.MONTH)>=(c.get(Calendar.MONTH)-9))
                                || ((anyoRegla+1)==c.get(Calendar.YEAR) && (calRegla.get(Calendar.MONTH)>=(c.get(Calendar.MONTH)-9)+12))){

                            fechasReglas.add(diaRegla);
                        }
                    }while(reglas.moveToNext());
                }
                reglas.close();
                Date fechaInicio= null;

                // An empty window means the base date from Chicas becomes the start.
                if(!fechasReglas.isEmpty()){
                    String textoFecha="";
                    Date fecha= new Date();
                    Calendar calFecha = Calendar.getInstance();
                    ArrayList<Date> fechasEsteMes= new ArrayList<Date>();
                    ArrayList<Date> fechasAnteriores= new ArrayList<Date>();

                    for(int i=0; i<fechasReglas.size(); i++){
                        textoFecha= fechasReglas.get(i);
                        try {
                            fecha= sdf.parse(textoFecha);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        calFecha.setTime(fecha);
                        int anyoFecha= calFecha.get(Calendar.YEAR);
                        // fechasEsteMes holds dates in this month of this year, including days
                        // still ahead. fechasAnteriores holds dates in earlier months. Dates in later
                        // months of this year go to neither list.
                        if(anyoFecha==c.get(Calendar.YEAR) && calFecha.get(Calendar.MONTH)==c.get(Calendar.MONTH)){
                            fechasEsteMes.add(fecha);
                        }else if((anyoFecha==c.get(Calendar.YEAR))? calFecha.get(Calendar.MONTH)<c.get(Calendar.MONTH):anyoFecha<c.get(Calendar.YEAR)){
                            fechasAnteriores.add(fecha);
                        }
                    }

                    // If nothing falls in this month or earlier, every window date lies in a later
                    // month of this year, and the base date is used.
                    if(fechasEsteMes.isEmpty()&&fechasAnteriores.isEmpty()){
                        try {
                            fecha= sdf.parse(fechaBase);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        fechaInicio= fecha;
                    } else if (fechasEsteMes.isEmpty()&&!fechasAnteriores.isEmpty()) {
                        if(fechasAnteriores.size()>1){
                            // Sorting ascending and then reversing puts the most recent
                            // earlier-month date first, and that date becomes the start.
                            Collections.sort(fechasAnteriores);
                            Collections.reverse(fechasAnteriores);
                        }
                        fechaInicio= fechasAnteriores.get(0);
                    }else{
                        if(fechasEsteMes.size()>1){
                            // Newest first, so the loop below walks back from the latest date of
                            // this month.
                            Collections.sort(fechasEsteMes);
                            Collections.reverse(fechasEsteMes);
                        }
                        // Dates of this month still ahead are skipped while an earlier one remains.
                        while (fechasEsteMes.size() > 1 && fechasEsteMes.get(0).getTime() > fechahoy.getTime()) {
                            fechasEsteMes.remove(0);
                        }
                        fechaInicio= fechasEsteMes.get(0);
                        // Rule dates parse to midnight and fechahoy carries the time of day, so a
                        // rule dated today is not after now. If every date of this month is still
                        // ahead, the newest earlier-month date is used, or the base date when
                        // there is none.
                        if(fechaInicio.getTime()>fechahoy.getTime()){
                            if(fechasAnteriores.isEmpty()){
                                try {
                                    fecha= sdf.parse(fechaBase);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                fechaInicio= fecha;
                            }else{
                                if(fechasAnteriores.size()>1){
                                    Collections.sort(fechasAnteriores);
                                    Collections.reverse(fechasAnteriores);
                                }
                                fechaInicio= fechasAnteriores.get(0);
                            }

                        }
                    }
                }else{
                    try {
                        fechaInicio= sdf.parse(fechaBase);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // getCycleDay returns whole days since the start modulo 28, in the range -28 to
                // 27. A negative value means the chosen start lies after now.
                int diaCiclo= getCycleDay(fechahoy,fechaInicio);
                //Calcula el día en el ciclo de este tío. Si es negativo lo convierto en número positivo para poder trabajar con el
                if(diaCiclo<0){
                    // Adding 27 and then 1 shifts a negative day into 0..27. A start half a day
                    // ahead gives -0.5, floored to -1, which becomes 27. A start three and a half
                    // days ahead gives -4, which becomes 24.
                    diaCiclo=diaCiclo+27;
                    diaCiclo++;
                }

                // Only the first character is read, so duracion must start with a digit, giving
                // 0..9; anything else makes parseInt throw NumberFormatException.
                int dur=Integer.parseInt(duracion.substring(0,1)); //Cotejo el día en el que estoy con el tipo de duración que tiene y se tratará
                //de un color o otro. Si ha sido definida la duración por patrón se hace así

                String regul1= context.getResources().getString(R.string.Regul1);
                String regul2= context.getResources().getString(R.string.Regul2);
                String regul3= context.getResources().getString(R.string.Regul3);
                // The stored label is compared with the current Regul1..3 resource texts and
                // mapped to 2, 3 or 4. The text must match exactly; any other label leaves 0,
                // which shifts every threshold below by -2.
                int regularidad=0;
                if(regu.equals(regul1)){
                    regularidad=2;
                } else if (regu.equals(regul2)){
                    regularidad=3;
                }else if (regu.equals(regul3)){
                    regularidad=4;
                }

                ArrayList<String> lista;
                // Branches are tested in order and the first match wins. With regularidad 2 and
                // dur 5 the days are red 0–4, red special 26, orange 11–16, orange special 10,
                // green special 5 and 17, and green otherwise. Days only reach 27, so the late red
                // days 28-(r-2) and 29-(r-2) can match only with regularidad 3 (day 27) or 4 (days
                // 26 and 27).
                if(diaCiclo < dur + (regularidad-2) || diaCiclo==28-(regularidad-2) || diaCiclo==29-(regularidad-2)){ //Si el número del día está en el área de rojo entonces cuento y lo añado a roja, si no sigo
                    lista=listaNombresRojos;
                    numRojos++;
                }else if(diaCiclo==26-(regularidad-2)){
                    lista=listaNombresRojosEspeciales;
                }else if(diaCiclo>=((14-(regularidad))-1)&& diaCiclo<=(14+(regularidad))){
                    lista=listaNombresNaranjas;
                    numNaranjas++;
                }else if(diaCiclo==(14-(regularidad))-2){
                    lista=listaNombresNaranjasEspeciales;
                }else if(diaCiclo==dur + (regularidad-2)||diaCiclo==(14+regularidad)+1){
                    lista=listaNombresVerdesEspeciales;
                }else{
                    lista=listaNombresVerdes;
                    numVerdes++;
                }

                String nombre= nombreGuardado.trim(); //Recojo su nombre
                lista.add(nombre); //Nombres definitivos recogidos por colores
            } while(fila.moveToNext()); //Hago esto una vez para cada fila de la tabla

        }

        fila.close();//Cierro la consulta y la base de datos
        db.close();
        String notifi="";
        // The two flags are turned into "true"/"false" strings and compared as text below. The
        // alarm checkbox defaults to off and vibration defaults to on.
        String alarmaActivada = String.valueOf(pref.getBoolean("parent_checkbox_alarma",false));

        String tipoAlarma= pref.getString("list_alarma", "Normal");  //Importantes-Normal-Cansino
        String estilo= pref.getString("list_consejo", "Normal");
        // A non-empty pass makes every branch of the regular notice use the generic MCnotif text
        // and keeps the custom view off, so no names appear there.
        String password=pref.getString("pass", "");
        String vibrar= String.valueOf(pref.getBoolean("checkbox_vibrar",true));

        // Each Chicas row lands in exactly one list, so total is the row count and numEspeciales the
        // number of special entries.
        total=listaNombresVerdes.size()+listaNombresNaranjasEspeciales.size()+listaNombresNaranjas.size()+
                listaNombresRojosEspeciales.size()+listaNombresRojos.size()+listaNombresVerdesEspeciales.size();

        numEspeciales=listaNombresRojosEspeciales.size()+listaNombresNaranjasEspeciales.size()+listaNombresVerdesEspeciales.size();
        boolean avisar=true;  //Para comprobar si es verdadero o falso el hecho de avisar hoy por x motivo

        if(total==0){
            avisar=false;
        }

        // Starts as the bare layout. It is attached to the notification only when a branch below
        // has replaced it through buildRemoteViews.
        RemoteViews vista = new RemoteViews(packageName, R.layout.notificacion);

        SharedPreferences.Editor editor=pref.edit();

        // With the alarm checkbox off, nothing is posted and no alarm is re-armed, even though the
        // database has already been read.
        if(alarmaActivada.equals("true")) {
            // Cansino speaks on every run in which anyone is tracked: one entry gets a random
            // phrase, two to six get the full coloured view, and more than six get the generic
            // text.
            if(tipoAlarma.equals("Cansino")){
                if(password.equals("")) {
                    if (total == 1) {//Importa 1, 2-6 o + de 6
                        notifi=buildMessage(res, estilo);
                    } else if(total>1 && total<=6){
                        vista=buildRemoteViews(true);
                    } else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                }else{
                    notifi= res.getString(R.string.MCnotif);
                }

            } else if(tipoAlarma.equals("Importantes")){
                if (hayEspeciales()) {//Importa 1, 2-6 o + de 6
                    if(password.equals("")) {
                        // hayEspeciales guarantees numEspeciales ≥ 1 here, so the next branch covers
                        // 2..6.
                        if (numEspeciales == 1) {
                            notifi=buildMessage(res, estilo);
                        } else if (numEspeciales <= 6) {
                            vista=buildRemoteViews(false);
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }
                    }else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                }else{
                    avisar=false;
                }
            }else if(tipoAlarma.equals("Normal")){
                // With special entries, Normal behaves like Importantes and resets the day counter
                // to 1.
                if (hayEspeciales()) {//Importa 1, 2-6 o + de 6
                    if(password.equals("")) {
                        if (numEspeciales == 1) {
                            notifi=buildMessage(res, estilo);
                        } else if (numEspeciales <= 6) {
                            vista=buildRemoteViews(false);
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }
                    }else{
                        notifi= res.getString(R.string.MCnotif);
                    }
                    editor.putInt("cuentadias", 1);
                    // commit writes synchronously, so the counter is stored before the receiver
                    // returns.
                    editor.commit();
                }else{
                    // Without special entries, Normal speaks only when the stored counter reaches
                    // 3. From the default 0 the first three runs go 0→1, 1→2 and 2→3 silently, the
                    // fourth speaks and resets to 1, and from then on every third run speaks.
                    cuentadias=pref.getInt("cuentadias",0);

                    if (cuentadias == 3) {
                        if(password.equals("")) {
                            if (total == 1) {//Importa 1, 2-6 o + de 6
                                notifi=buildMessage(res, estilo);
                            } else if(total>1 && total<=6){
                                vista=buildRemoteViews(true);
                            } else{
                                notifi= res.getString(R.string.MCnotif);
                            }
                        }else{
                            notifi= res.getString(R.string.MCnotif);
                        }

                        editor.putInt("cuentadias", 1);
                        editor.commit();
                    }else{
                        avisar=false;
                        cuentadias++;
                        editor.putInt("cuentadias", cuentadias);
                        editor.commit();
                    }
                }
            }


            // avisar is false when nobody is tracked, when Importantes or Normal finds no special
            // entry, and on Normal's silent counting runs.
            if (avisar) {

                AlarmManager alarma= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // alarm_time holds the saved alarm as epoch milliseconds. Only its hour in the
                // device's zone is used, and when the preference is unset the hour of time 0 is
                // taken.
                long time = pref.getLong("alarm_time", 0);
                Calendar horaactual = new GregorianCalendar();
                // The current hour must be read before the same Calendar is moved to the saved
                // time.
                int horaactualnum = horaactual.get(Calendar.HOUR_OF_DAY);
                horaactual.setTimeInMillis(time);
                int horaAlarma = horaactual.get(Calendar.HOUR_OF_DAY);

                // At or after the saved hour the notice is posted. Before it, nothing is shown and
                // the alarm is only moved forward to that hour.
                if (horaactualnum == horaAlarma || horaactualnum > horaAlarma) {

                    //Construir notificación
                    Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.mc);

                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


                    String channelESPname = context.getString(R.string.notif_channel_esp_title);

                    // Channels exist only from API 26 (O). Each channel is created the first time
                    // it is missing and then reused, because getNotificationChannel returns the
                    // registered one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel mChannel = notificationManager.getNotificationChannel("com.proyecto.malecalendar.general");
                        NotificationChannel mChannelESP = notificationManager.getNotificationChannel("com.proyecto.malecalendar.especial");
                        if (mChannel == null) {
                            mChannel = new NotificationChannel("com.proyecto.malecalendar.general", "General", NotificationManager.IMPORTANCE_DEFAULT);
                            mChannel.setDescription(context.getString(R.string.notif_channel));
                            mChannel.enableVibration(true);
                            // Pattern values alternate off and on times in milliseconds: wait 0,
                            // buzz 200, pause 400, buzz 600.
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
                    // From API 26 on, the channel's own sound, lights and vibration settings
                    // apply; the builder's sound, lights and vibration only take effect on older
                    // releases.
                    notificacion = new NotificationCompat.Builder(context, "com.proyecto.malecalendar.general")
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(largeIcon)
                            .setContentTitle("MaleCalendar")
                            .setContentText(notifi)
                            .setAutoCancel(true)
                            .setLights(4, 400, 800)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    // Builder-level vibration is added only when the checkbox_vibrar preference is
                    // on.
                    if (vibrar.equals("true")) {
                        notificacion.setVibrate(new long[]{
                                0,
                                200,
                                400,
                                600});
                    }

                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("notificacion", "SI");
                    // Tapping opens MainActivity with the extra notificacion=SI.
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with
                    // request code 0.
                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificacion.setContentIntent(pendingIntent);
                    Notification notification = notificacion.build();

                    // Importantes and Normal build vista for 2 to 6 special entries whatever
                    // the total, the other cases for a total of 2 to 6.
                    if (total > 1 && total <= 6 || numEspeciales > 1 && numEspeciales <= 6 && !tipoAlarma.equals("Cansino")) {
                        // && binds tighter than ||, so this reads: (Importantes or Normal with
                        // numEspeciales > 1) or Cansino or (Normal with numEspeciales < 1). These are the
                        // cases where vista was built above instead of a text.
                        if ((tipoAlarma.equals("Importantes") || tipoAlarma.equals("Normal")) && numEspeciales > 1 || tipoAlarma.equals("Cansino") || (tipoAlarma.equals("Normal") && numEspeciales < 1)) {
                            if (password.equals("")) {
                                notification.contentView = vista;
                            }
                        }
                    }

                    //Enviar notificación
                    notificationManager.notify(1, notification);

                    //Reprograma la alarma diaria para que salte a la hora configurada
                    if (horaactualnum > horaAlarma) {
                        Intent i2 = new Intent(context, OnAlarmReceiver.class);
                        // Request code 1 with FLAG_CANCEL_CURRENT cancels any earlier matching
                        // PendingIntent for this receiver and creates a new one for the daily
                        // repeat.
                        PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 1, i2, PendingIntent.FLAG_CANCEL_CURRENT);
                        // Past the saved hour, the next run is set 24 minus the hour gap ahead.
                        // With saved hour 9 and now 11:20 the gap is 2, so the run comes 22 hours
                        // later, at 9:20 the next day; the minutes come from now, not from the
                        // saved time. At exactly the saved hour no new alarm is set.
                        int horasmenos = horaactualnum - horaAlarma;
                        int milisegundos = (24 - horasmenos) * 60 * 60 * 1000;
                        long tiempo = System.currentTimeMillis() + milisegundos;

                        // RTC_WAKEUP wakes the device at tiempo, and INTERVAL_DAY repeats every 24
                        // hours after that.
                        alarma.setRepeating(AlarmManager.RTC_WAKEUP, tiempo, AlarmManager.INTERVAL_DAY, pendingIntent2);
                    }
                } else if (horaactualnum < horaAlarma) {
                    Intent i2 = new Intent(context, OnAlarmReceiver.class);
                    PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 1, i2, PendingIntent.FLAG_CANCEL_CURRENT);
                    // Before the saved hour the alarm is pushed ahead by the hour gap: now 7:05
                    // and saved hour 9 give 2 hours, so the run comes at 9:05 the same day.
                    int milisegundos = (horaAlarma - horaactualnum) * 60 * 60 * 1000;
                    long tiempo = System.currentTimeMillis() + milisegundos;

                    alarma.setRepeating(AlarmManager.RTC_WAKEUP, tiempo, AlarmManager.INTERVAL_DAY, pendingIntent2);
                }
            }

            // The special-day notice depends only on diaEspecial, not on avisar. It still needs the alarm
            // checkbox on. Its rescheduling uses the same request code, so it replaces any alarm
            // set just above.
            if(diaEspecial==1){
                AlarmManager alarma= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                long time = pref.getLong("alarm_time", 0);
                Calendar horaactual = new GregorianCalendar();
                int horaactualnum = horaactual.get(Calendar.HOUR_OF_DAY);
                horaactual.setTimeInMillis(time);
                int horaAlarma= horaactual.get(Calendar.HOUR_OF_DAY);

                // Same hour gating as the regular notice: posted at or after the saved hour,
                // otherwise the alarm is only rescheduled.
                if (horaactualnum == horaAlarma || horaactualnum > horaAlarma) {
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
                    // Goes to the especial channel and is posted with id 2, so it sits beside the
                    // regular notice (id 1) instead of replacing it. Tapping it opens the same
                    // MainActivity target.
                    notificacion= new NotificationCompat.Builder(context, "com.proyecto.malecalendar.especial")
                            .setSmallIcon(getNotificationIcon())
                            .setLargeIcon(largeIcon)
                            .setContentTitle("MaleCalendar")
                            .setContentText(mensajehoydiaespecial)
                            .setAutoCancel(true)
                            .setLights(4, 400, 800)
                            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    if(vibrar.equals("true")){
                        // Shorter pattern than the regular notice: wait 0, buzz 100, pause 200,
                        // buzz 400.
                        notificacion.setVibrate(new long[]{0,100,200,400});
                    }

                    Intent i = new Intent(context, MainActivity.class);
                    i.putExtra("notificacion","SI");
                    PendingIntent pendingIntent= PendingIntent.getActivity(context,0,i, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificacion.setContentIntent(pendingIntent);
                    Notification notification= notificacion.build();

                    //Enviar notificación
                    notificationManager.notify(2,notification);

                    if (horaactualnum > horaAlarma) {
                        Intent i2 = new Intent(context, OnAlarmReceiver.class);
                        PendingIntent pendingIntent2= PendingIntent.getBroadcast(context,1,i2, PendingIntent.FLAG_CANCEL_CURRENT);
                        int horasmenos=horaactualnum-horaAlarma;
                        // Same arithmetic as the regular path: saved hour 9 and now 11 give a gap
                        // of 2, so the alarm is set 22 hours ahead.
                        int milisegundos=(24-horasmenos)*60*60*1000;
                        long tiempo= System.currentTimeMillis()+milisegundos;

                        alarma.setRepeating(AlarmManager.RTC_WAKEUP,tiempo,AlarmManager.INTERVAL_DAY,pendingIntent2);

                    }
                }
                else if (horaactualnum < horaAlarma) {
                    Intent i2 = new Intent(context, OnAlarmReceiver.class);
                    PendingIntent pendingIntent2= PendingIntent.getBroadcast(context,1,i2, PendingIntent.FLAG_CANCEL_CURRENT);
                    int milisegundos=(horaAlarma-horaactualnum)*60*60*1000;
                    long tiempo= System.currentTimeMillis()+milisegundos;

                    alarma.setRepeating(AlarmManager.RTC_WAKEUP,tiempo,AlarmManager.INTERVAL_DAY,pendingIntent2);
                }
            }

        }
    }

    private RemoteViews buildRemoteViews(boolean todo) {
        RemoteViews vista = new RemoteViews(packageName, R.layout.notificacion);
        String nombres = "";
        if (listaNombresVerdes.size() > 0 && todo) {
            vista.setImageViewResource(R.id.imagenverden, R.drawable.fondo_verde);
            nombres = "";
            for (int i = 0; i < listaNombresVerdes.size(); i++) {
                if (i == 0) {
                    // The first name gets no leading separator. The nested conditional picks the
                    // cap: total<4 cuts to 10 characters, total≥4 cuts to 4, and shorter names
                    // stay unchanged.
                    nombres = (total<4 && listaNombresVerdes.get(i).length() > 10) ? listaNombresVerdes.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdes.get(i).length() > 4) ?
                                    listaNombresVerdes.get(i).substring(0, 4) : listaNombresVerdes.get(i);
                } else {
                    nombres = (total<4 && listaNombresVerdes.get(i).length() > 10) ? nombres + ", " + listaNombresVerdes.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdes.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresVerdes.get(i).substring(0, 4) : nombres + ", " + listaNombresVerdes.get(i);
                }
            }
            vista.setTextViewText(R.id.LblVerden, nombres);
        } else {
            // removeAllViews clears the children of the cuadroverde container, so the row shows
            // nothing.
            vista.removeAllViews(R.id.cuadroverde);
        }

        if (listaNombresRojosEspeciales.size() > 0) {
            vista.setImageViewResource(R.id.imagenrojanespecial, R.drawable.alerta_especial_roja);
            nombres = "";
            for (int i = 0; i < listaNombresRojosEspeciales.size(); i++) {

                // This loop starts the list when nombres is still empty rather than when i is 0,
                // so an empty name at the front adds no leading separator.
                if (!nombres.equals("")) {
                    nombres = (total<4 && listaNombresRojosEspeciales.get(i).length() > 10) ? nombres +
                            ", " + listaNombresRojosEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojosEspeciales.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresRojosEspeciales.get(i).substring(0, 4) : nombres + ", " + listaNombresRojosEspeciales.get(i);
                } else {
                    nombres = (total<4 && listaNombresRojosEspeciales.get(i).length() > 10) ?
                            listaNombresRojosEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojosEspeciales.get(i).length() > 4) ?
                                    listaNombresRojosEspeciales.get(i).substring(0, 4) : listaNombresRojosEspeciales.get(i);
                }
            }
            vista.setTextViewText(R.id.LblRojonespecial, nombres);
        } else {
            vista.removeAllViews(R.id.cuadrorojoespecial);
        }

        if (listaNombresNaranjasEspeciales.size() > 0) {
            vista.setImageViewResource(R.id.imagennaranjanespecial, R.drawable.alerta_especial_naranja);
            nombres = "";
            for (int i = 0; i < listaNombresNaranjasEspeciales.size(); i++) {

                if (!nombres.equals("")) {
                    nombres = (total<4 && listaNombresNaranjasEspeciales.get(i).length() > 10) ? nombres + ", " +
                            listaNombresNaranjasEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjasEspeciales.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresNaranjasEspeciales.get(i).substring(0, 4) : nombres + ", " + listaNombresNaranjasEspeciales.get(i);
                } else {
                    nombres = (total<4 && listaNombresNaranjasEspeciales.get(i).length() > 10) ? listaNombresNaranjasEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjasEspeciales.get(i).length() > 4) ?
                                    listaNombresNaranjasEspeciales.get(i).substring(0, 4) : listaNombresNaranjasEspeciales.get(i);
                }
            }
            vista.setTextViewText(R.id.LblNaranjanespecial, nombres);
        } else {
            vista.removeAllViews(R.id.cuadronaranjaespecial);
        }


        if (listaNombresVerdesEspeciales.size() > 0) {
            vista.setImageViewResource(R.id.imagenverdenespecial, R.drawable.alerta_especial_verde);
            nombres = "";
            for (int i = 0; i < listaNombresVerdesEspeciales.size(); i++) {

                if (!nombres.equals("")) {
                    nombres = (total<4 && listaNombresVerdesEspeciales.get(i).length() > 10) ? nombres + ", " +
                            listaNombresVerdesEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdesEspeciales.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresVerdesEspeciales.get(i).substring(0, 4) : nombres + ", " + listaNombresVerdesEspeciales.get(i);
                } else {
                    nombres = (total<4 && listaNombresVerdesEspeciales.get(i).length() > 10) ? listaNombresVerdesEspeciales.get(i).substring(0, 10) :
                            (total>=4 && listaNombresVerdesEspeciales.get(i).length() > 4) ?
                                    listaNombresVerdesEspeciales.get(i).substring(0, 4) : listaNombresVerdesEspeciales.get(i);
                }
            }
            vista.setTextViewText(R.id.LblVerdenespecial, nombres);
        } else {
            vista.removeAllViews(R.id.cuadroverdeespecial);
        }

        // Rows are filled here in the order green, red special, orange special, green special,
        // orange, red. Each touches only its own view ids, and where a row appears on screen is
        // set by the layout.
        if (listaNombresNaranjas.size() > 0 && todo) {
            vista.setImageViewResource(R.id.imagennaranjan, R.drawable.fondo_naranja);
            nombres = "";
            for (int i = 0; i < listaNombresNaranjas.size(); i++) {
                if (i == 0) {
                    nombres = (total<4 && listaNombresNaranjas.get(i).length() > 10) ? listaNombresNaranjas.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjas.get(i).length() > 4) ?
                                    listaNombresNaranjas.get(i).substring(0, 4) : listaNombresNaranjas.get(i);
                } else {
                    nombres = (total<4 && listaNombresNaranjas.get(i).length() > 10) ? nombres + ", " + listaNombresNaranjas.get(i).substring(0, 10) :
                            (total>=4 && listaNombresNaranjas.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresNaranjas.get(i).substring(0, 4) : nombres + ", " + listaNombresNaranjas.get(i);
                }
            }
            vista.setTextViewText(R.id.LblNaranjan, nombres);
        } else {
            vista.removeAllViews(R.id.cuadronaranja);
        }

        if (listaNombresRojos.size() > 0 && todo) {
            vista.setImageViewResource(R.id.imagenrojan, R.drawable.fondo_rojo);
            nombres = "";
            for (int i = 0; i < listaNombresRojos.size(); i++) {
                if (i == 0) {
                    nombres = (total<4 && listaNombresRojos.get(i).length() > 10) ? listaNombresRojos.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojos.get(i).length() > 4) ?
                                    listaNombresRojos.get(i).substring(0, 4) : listaNombresRojos.get(i);
                } else {
                    nombres = (total<4 && listaNombresRojos.get(i).length() > 10) ? nombres + ", " + listaNombresRojos.get(i).substring(0, 10) :
                            (total>=4 && listaNombresRojos.get(i).length() > 4) ?
                                    nombres + ", " + listaNombresRojos.get(i).substring(0, 4)
                                    : nombres + ", " + listaNombresRojos.get(i);
                }
            }
            vista.setTextViewText(R.id.LblRojon, nombres);
        } else {
            vista.removeAllViews(R.id.cuadrorojo);
        }

        return vista;
    }

    /**
     * Recomputes from the lists the same sum that numEspeciales holds and reports whether it is
     * above zero.
     */
    private boolean hayEspeciales(){
        int especiales = listaNombresRojosEspeciales.size()+ listaNombresNaranjasEspeciales.size()+
                listaNombresVerdesEspeciales.size();

        return especiales>0;
    }

    /**
     * Picks one list and builds a string-resource name from a colour prefix, the style in lower
     * case and a random number, then returns that string. Callers reach it only when exactly one
     * entry matters: total 1 on the Cansino or counter path, or numEspeciales 1 on the special
     * path. The first branch that matches therefore lands on that entry's list.
     */
    private String buildMessage(Resources res, String estilo) {
        String notifi = "";
        // Math.random() lies in [0,1), so the product plus 1 lies in [1,14) and the cast yields 1
        // to 13. Strings numbered 1 through 13 must exist for every prefix and style that can be
        // asked for.
        int aleatorio = (int) ((Math.random() * 13) + 1);

        String comodin = "";
        String conNombre = "";
        int resId;
        // Non-special lists are taken only when total is 1. With several entries and a single
        // special one these branches are skipped, and the special list is reached.
        if (listaNombresVerdes.size() > 0 && total == 1) {
            resId = res.getIdentifier("Cortaverde" + estilo.toLowerCase()+aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        }else if (listaNombresVerdesEspeciales.size() > 0) {
            comodin="";
            // Special phrases are looked up only as normal or descarado: any style other than
            // Descarado becomes normal.
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            // When other people are also tracked, the special person's name goes in front and the
            // nombre variant is used. For example, estilo normal and aleatorio 7 give
            // Cortaverdeespecialnombrenormal7.
            if (total > 1 && numEspeciales == 1) {
                comodin = listaNombresVerdesEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            // getIdentifier returns 0 for an unknown name, and getString then throws
            // Resources.NotFoundException.
            resId = res.getIdentifier("Cortaverdeespecial" + conNombre + estilo.toLowerCase() + aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresNaranjas.size() > 0 && total == 1) {
            comodin="";
            if (total > 1 && numEspeciales == 1) {
                comodin = listaNombresNaranjas.get(0) + " ";
            }
            resId = res.getIdentifier("Cortanaranja" + estilo.toLowerCase() + aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresRojos.size() > 0 && total == 1) {
            comodin="";
            if (total > 1 && numEspeciales == 1) {
                comodin = listaNombresRojos.get(0) + " ";
            }
            resId = res.getIdentifier("Cortarojo" + estilo.toLowerCase() + aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresNaranjasEspeciales.size() > 0){
            comodin="";
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            if (total > 1 && numEspeciales == 1) {
                comodin = listaNombresNaranjasEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            resId = res.getIdentifier("Cortanaranjaespecial" + conNombre + estilo.toLowerCase() + aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        } else if (listaNombresRojosEspeciales.size() > 0) {
            comodin="";
            if (!estilo.equals("Descarado")) {
                estilo = "normal";
            }
            if (total > 1 && numEspeciales == 1) {
                comodin = listaNombresRojosEspeciales.get(0) + " ";
                conNombre = "nombre";
            }
            resId = res.getIdentifier("Cortarojoespecial" + conNombre + estilo.toLowerCase() + aleatorio, "string", packageName);
            notifi = comodin + res.getString(resId);
        }

        // Stays empty when no branch matches, for example when every list is empty.
        return notifi;
    }

    /**
     * Returns the floored day count from start_date to current_date modulo 28. A start at midnight
     * 10 days before a mid-afternoon now gives about 10.6, so 10; 30.2 days gives 2. The
     * difference is held as a float, and Java's float remainder keeps the sign of the left
     * operand, so a start later than now yields a negative value that callers must shift
     * themselves.
     */
    public static int getCycleDay(Date current_date, Date start_date) {
        // a day has 86400000 miliseconds
        // the number of days is taken modulo the 28-day cycle
        final float diff_miliseconds = current_date.getTime() - start_date.getTime();
        return (int) Math.floor((diff_miliseconds / 86400000f) % 28);
    }

}
