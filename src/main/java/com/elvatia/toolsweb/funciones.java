/*
 * Static helpers shared by the activities and the service: toasts and confirmation dialogs, a
 * device identifier, one Volley queue for the whole process, and opening a downloaded file with
 * another app. The only state is the request queue. It is created on first use and then reused by
 * every later request.
 */
package com.elvatia.toolsweb;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

//========================================================================================================
//================================================FUNCIONES===============================================
//========================================================================================================
public class funciones {

    /**
     * Created on the first volley_addToQueue from the application context, so it outlives the
     * activity that triggered it.
     */
    private static RequestQueue requestQueue;

    //-------------------------------------------------------------------------------------------
    //--------------------------------MENSAJES---------------------------------------------------
    //-------------------------------------------------------------------------------------------
    public static void mensaje_flotante(Context context, String mensaje, int nsegundos) {
        // Only two lengths exist: 2 or less gives LENGTH_SHORT, 3 or more gives LENGTH_LONG.
        Toast.makeText(context, mensaje, nsegundos > 2 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    public static void mensaje_aceptar(String mensaje, String titulo, Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titulo);
        builder.setMessage(mensaje);
        // With a null listener, the button just closes the dialog.
        builder.setPositiveButton("Aceptar", null);
        builder.show();
    }

    //-------------------------------------------------------------------------------------------
    //--------------------------------IMEI (o ANDROID_ID sin permiso)----------------------------
    //-------------------------------------------------------------------------------------------
    public static String busca_imei_dispositivo(Context context, Activity activity) {
        // getDeviceId needs READ_PHONE_STATE. A SecurityException is logged and falls through to
        // ANDROID_ID, but a null from getDeviceId is returned as is.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            } catch (SecurityException e) {
                Log.e("logtrey", "IMEI no accesible: " + e.getMessage());
            }
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    //-------------------------------------------------------------------------------------------
    //--------------------------------VOLLEY: una cola para la app-------------------------------
    //-------------------------------------------------------------------------------------------
    public static void volley_addToQueue(Activity activity, StringRequest stringRequest, boolean lcache) {
        // Created lazily; the activity is only used to reach the application context.
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        // Both shown callers pass false, so no response is cached.
        stringRequest.setShouldCache(lcache);
        requestQueue.add(stringRequest);
    }

    //-------------------------------------------------------------------------------------------
    //--------------------------------ABRIR FICHERO DESCARGADO-----------------------------------
    //-------------------------------------------------------------------------------------------
    public static void FICHERO_ABRIR(String ruta, Activity activity, String extension, String mimetype) {
        // An empty type is looked up from the extension, lowercased first, e.g. "PDF" gives
        // "application/pdf".
        if (mimetype.isEmpty())
            mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(ruta)), mimetype);
        // Lets the call work from contexts that are not an activity task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Any failure, such as no app for the type, is only logged and the caller gets no
            // signal.
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e("logtrey", "Error: Abrir fichero " + ruta + " " + e.getMessage());
        }
    }
}
