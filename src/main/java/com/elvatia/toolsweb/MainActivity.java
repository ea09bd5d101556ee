/*
 * Main screen shown after login: it puts the logged-in user's name on screen, starts the
 * background GPS service when the login data allows it, and otherwise shows the licence status in
 * red and opens the web tools screen at once. Settings copied into static fields of LoginActivity
 * drive every decision here, from whether GPS runs to the server address and connection data sent
 * at logout. Leaving the screen by back or by the toolbar arrow always goes through a confirmation
 * dialog. Confirming posts a logout request with Volley, and only a server reply stops the GPS
 * service and finishes the activity.
 */
package com.elvatia.toolsweb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

//========================================================================================================
//==================================================M_Main================================================
//========================================================================================================
public class MainActivity extends AppCompatActivity {

    /**
     * Static and set only when GPS tracking is turned on in STARTTIMER_GPS; it stays null while
     * tracking is off.
     */
    public static LocationManager	locationManager;

    /**
     * Status line for GPS; when tracking is off it holds the licence message or the fallback text,
     * in red.
     */
    public TextView main_tv_info;
    public TextView main_tv_usuario;
    public TextView main_tv_direccion;
    public TextView main_tv_ultimaact;

    public Button btn_webtools;
    public Button btn_acerca;

    public ImageView img_log;
    
    private Context	context;

    public static Activity activity;

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on nAct_localizacion,
     * so the results of the other two screens are ignored.
     */
    public static final int nFichaWebTools =	102;
    private static final int nAct_localizacion =101;
    private static final int nActAcerca = 103;

    public static boolean lLogaut=false;

    //------------------------------------------------------------------------------------------------------------------------
    //--------------------------------------------------CONFIGURAR APP----------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);

        overridePendingTransition(0,0);// sin animacion de transicion
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's up arrow leads to onSupportNavigateUp, which opens the close dialog
        // instead of navigating.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The application context outlives this activity; it is used to start the service and
        // inside the Volley callbacks of the logout request.
        context = this.getApplicationContext();
        activity = this;

        // Views must be bound first, because STARTTIMER_GPS writes to main_tv_info and the next
        // line clicks btn_webtools.
        ASIGNAR_OBJETOS();
        STARTTIMER_GPS();

        // With no GPS licences or GPS turned off, the web tools screen opens right away through
        // the normal button listener. For example, nLicenciasGPS of 0 opens it even when
        // lActivarGPS is true.
        if (LoginActivity.nLicenciasGPS==0 || LoginActivity.lActivarGPS==false)btn_webtools.callOnClick();
    }
//**********************************************************************************************************************
//**********************************************************************************************************************
//**********************************************ASIGNAR OBJETOS*********************************************************
//**********************************************************************************************************************
//**********************************************************************************************************************
    private void ASIGNAR_OBJETOS() {
        main_tv_usuario = (TextView) findViewById(R.id.main_tv_usuario);
        main_tv_info = (TextView) findViewById(R.id.main_tv_infoestadogps);

        img_log = (ImageView) findViewById(R.id.img_main);

        btn_webtools = (Button) findViewById(R.id.main_btn_webtools);
        btn_acerca = (Button) findViewById(R.id.main_btn_acerca);

        img_log.setImageResource(R.drawable.logopequenio);

        // Shows the user name kept by LoginActivity from the login step.
        main_tv_usuario.setText(LoginActivity.cUsuario);

        btn_webtools.setOnClickListener(new Button_webtools_onClick());
        btn_acerca.setOnClickListener(new Button_acerca_onClick());

    }
    // ====================================================================================================================
    // ===================================================STARTTIMER_GPS=====================================================
    // ====================================================================================================================
    // ====================================================================================================================
    private void STARTTIMER_GPS()
    {
        // Both a positive interval and the activation flag are needed; an interval of 0 with the
        // flag on still takes the else branch.
        if (LoginActivity.nmilisegundos_gps > 0 && LoginActivity.lActivarGPS == true)
        {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // If the GPS provider is off, the location settings screen opens and the service is
            // not started. The check runs again from onActivityResult when that screen returns.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), nAct_localizacion);
                return;
            }

            Intent intent = new Intent(context, Updategpsbackground.class);
            try {
                //------------------------------------------------------------------------------
                //-----------------------------SERVICIOS-----------------------------------
                //------------------------------------------------------------------------------

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8.0 (API 26) on, a service started from here must be started as
                    // a foreground service; older versions use WakefulBroadcastReceiver, which
                    // holds a wake lock while the service starts.
                    ContextCompat.startForegroundService(context, intent);
                } else {
                    WakefulBroadcastReceiver.startWakefulService(context, intent);
                }

            } catch (Exception e) {
                // A failure to start is only logged, so the screen stays usable without tracking.
                Log.e("logtrey", "Error comprobando alarmas.\nError: " + e + "\nMensaje:" + e.getMessage());
            }

        }else {

            // A non-empty licence message from login takes priority over the generic not-active
            // text.
            if (LoginActivity.cMensajeLicencias.compareTo("")!=0)
            {
                main_tv_info.setText(LoginActivity.cMensajeLicencias);
            }else
                main_tv_info.setText(R.string.noactivo);

            main_tv_info.setTextColor(Color.RED);
        }
    }


    //------PILLAR EL RESULTADO DE LAS ACTIVIDADES---------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from the location settings screen with RESULT_CANCELED re-runs the GPS check.
        // If GPS is still off, the settings screen opens again.
        if(resultCode == RESULT_CANCELED)
        {
            if (requestCode == nAct_localizacion)
            {
                STARTTIMER_GPS();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //**************************************************************CERRAR ACTIVIDAD*****************************************
    //------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed ()
    {
        // Back is routed through the same confirmation as the toolbar arrow, so the activity is
        // never closed without the dialog.
        onSupportNavigateUp();
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        CERRAR_ACTIVIDAD();
        // The activity is not closed here; closing waits for the dialog choice and for the
        // server's reply.
        return false;
    }
    //-----------------ON-CLCIK------------------------

    private void CERRAR_ACTIVIDAD()
    {
        // The result is set before the dialog, so when finish runs later the caller receives
        // RESULT_OK with the original intent.
        setResult(RESULT_OK, this.getIntent());

        //crear msn confirmacion
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirmación");
        builder.setMessage("¿Está seguro de cerrar el registro de GPS?");
        // The dialog cannot be dismissed by back or by an outside touch; one of its two buttons
        // must be pressed.
        builder.setCancelable(false);
        // evento para boton OK
        builder.setPositiveButton("Cerrar", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // The URL is plain concatenation with no separator added, so cServer and cRutaPhp
                // must already carry their own slashes.
                String	cruta_totalCompleto=(LoginActivity.cServer+LoginActivity.cRutaPhp+ "GestUsuariosCom_C.php");

                StringRequest stringRequest = new StringRequest(Request.Method.POST, cruta_totalCompleto,
                        new Response.Listener<String>()
                        {
                            @Override
                            public void onResponse(String response)
                            {
                                //al salir paramos servicios
                                stopService(new Intent(MainActivity.this, Updategpsbackground.class));
                                finish();
                            }
                        },
                        new Response.ErrorListener()
                        {
                            @Override
                            public void onErrorResponse(VolleyError error)
                            {
                                // On a network or server error the activity stays open and the
                                // service keeps running, so the user can press back to try again.
                                Log.e("logtrey","error  : "+error.getMessage());
                                funciones.mensaje_flotante(context,"Error desconectando acceso:"+error.getMessage(), 2);
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        // Volley calls this while building the POST body and form-encodes the
                        // returned map into it.
                        Map<String, String> parametros = new HashMap<String, String>();

                        // The device identifier is looked up when the request is sent, not when
                        // the dialog is built.
                        String	cImei=	funciones.busca_imei_dispositivo(context,MainActivity.this);

                        // The action and origin tell the server script to log out this device's
                        // mobile session for the user's database id.
                        parametros.put("accion","logout");
                        parametros.put("ORIGEN","MOVIL");
                        parametros.put("IMEI",cImei);
                        parametros.put("ID_USUARIO_BD",LoginActivity.cnidUsuario_BD);

                        //variables necesarias para la conexion con la BD del servidor
                        parametros.put("DOCUMENT_ROOT",LoginActivity.cDOCUMENT_ROOT);
                        parametros.put("VERSION",LoginActivity.cVERSION_WEB);
                        parametros.put("CODIGOCLI",LoginActivity.cCODCLIENTE);
                        parametros.put("PASCON",LoginActivity.cPASCONEX);
                        parametros.put("IP",LoginActivity.cIP);
                        parametros.put("PORT",LoginActivity.cPUERTO);
                        return parametros;
                    }
                };

                // The request is handed to the project's shared queue helper; nothing happens
                // until the reply arrives in one of the two listeners above.
                funciones.volley_addToQueue(MainActivity.this,stringRequest,false);

            }
        });
        // evento para botón Cancel
        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
            // Cancel only closes the dialog; the activity and the GPS service keep running.
            public void onClick(DialogInterface dialog, int id){
            }
        });
        // mostramos mensaje.
        builder.show();
    }
    //----------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------
    //**************************************************************BUTTON WEB TOOLS*****************************************
    //------------------------------------------------------------------------------------------------------------------------
    class Button_webtools_onClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Opened either from the button or automatically from onCreate when GPS is not
            // licensed or not active.
            Intent intent = new Intent(MainActivity.this,Web_tools.class);
            startActivityForResult(intent, nFichaWebTools);

        }//onclick

    }//onclick_generico

    //------------------------------------------------------------------------------------------------------------------------
    //**************************************************************BUTTON ACERCA*****************************************
    //------------------------------------------------------------------------------------------------------------------------
    class Button_acerca_onClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Opens the about screen; its result is ignored, like that of the web tools screen.
            Intent intent = new Intent(MainActivity.this,Acercade.class);
            startActivityForResult(intent, nActAcerca);

        }//onclick

    }//onclick_generico



    //----------------------------------------------------------------------------------------------------------------------------------------
}
//########################################################################################################
//##################################################FIN Main###############################################
//########################################################################################################
