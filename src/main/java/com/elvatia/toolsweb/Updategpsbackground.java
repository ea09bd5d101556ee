/*
 * Foreground service that asks for GPS updates through MainActivity's static locationManager and
 * posts each fix to the same PHP endpoint as the login, with accion "posicion". It depends on
 * LoginActivity's static fields being filled by a login, and on MainActivity.locationManager and
 * MainActivity.activity being set before it starts. onStartCommand registers the listener,
 * onLocationChanged sends each position, and onDestroy unregisters it.
 */
package com.elvatia.toolsweb;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

//========================================================================================================
//==========================================REGISTRO GPS EN SEGUNDO PLANO=================================
//========================================================================================================
public class Updategpsbackground extends Service implements LocationListener {

    private static final String cCanal = "registro_gps";
    /**
     * Id of the ongoing notification; startForeground does not accept 0.
     */
    private static final int nNotificacion = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Notification channels only exist from API 26; creating the same channel id again on a
        // later start doesn't add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel canal = new NotificationChannel(cCanal, "Registro GPS", NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(canal);
        }
        // Runs on every start command, so the service is always in the foreground with a
        // low-importance notification while it is registered for fixes.
        startForeground(nNotificacion, new NotificationCompat.Builder(this, cCanal)
                .setSmallIcon(R.drawable.logopequenio)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Registro de GPS activo")
                .build());

        try {
            // Distance 0 leaves the time interval as the only throttle. Without location
            // permission, the SecurityException is only logged: the service keeps running and
            // receives no fixes.
            MainActivity.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LoginActivity.nmilisegundos_gps, 0, this);
        } catch (SecurityException e) {
            Log.e("logtrey", "Sin permiso de localización: " + e.getMessage());
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read, so a null one on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(final Location location) {

        String cruta_totalCompleto = (LoginActivity.cServer + LoginActivity.cRutaPhp + "GestUsuariosCom_C.php");
        // Only used for the on-screen text, e.g. 40.4168 and -3.7038 give "40.4168, -3.7038"; the
        // server gets LATITUD and LONGITUD as separate values.
        final String cposicion = location.getLatitude() + ", " + location.getLongitude();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, cruta_totalCompleto,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        MainActivity main = (MainActivity) MainActivity.activity;
                        // The label is updated only after the server accepted the post, and only
                        // while MainActivity.activity is set.
                        if (main != null) main.main_tv_info.setText("Última posición enviada: " + cposicion);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("logtrey", "error enviando posición: " + error.getMessage());
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("accion", "posicion");
                parametros.put("ORIGEN", "MOVIL");
                // The permission check inside busca_imei_dispositivo runs against
                // MainActivity.activity.
                parametros.put("IMEI", funciones.busca_imei_dispositivo(getApplicationContext(), MainActivity.activity));
                parametros.put("ID_USUARIO_BD", LoginActivity.cnidUsuario_BD);
                parametros.put("LATITUD", String.valueOf(location.getLatitude()));
                parametros.put("LONGITUD", String.valueOf(location.getLongitude()));

                //variables necesarias para la conexion con la BD del servidor
                parametros.put("DOCUMENT_ROOT", LoginActivity.cDOCUMENT_ROOT);
                parametros.put("VERSION", LoginActivity.cVERSION_WEB);
                parametros.put("CODIGOCLI", LoginActivity.cCODCLIENTE);
                parametros.put("PASCON", LoginActivity.cPASCONEX);
                parametros.put("IP", LoginActivity.cIP);
                parametros.put("PORT", LoginActivity.cPUERTO);
                return parametros;
            }
        };

        // The activity is only used to create the queue when none exists yet; after a login,
        // LoginActivity has already created it.
        funciones.volley_addToQueue(MainActivity.activity, stringRequest, false);
    }

    /**
     * Required by LocationListener. Status and provider changes are ignored, so turning GPS off
     * stops fixes from arriving without stopping the service.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // Unregisters before the service goes away, so no fix is posted after it has stopped.
        MainActivity.locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null refuses binding; the service is only used as a started service.
        return null;
    }
}
