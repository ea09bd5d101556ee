/*
 * Shows a login form and posts the user, password and a device identifier to the server's PHP
 * endpoint through the shared Volley queue. On a JSON reply it copies session, database-connection
 * and GPS values into public static fields, then starts MainActivity. Those static fields are the
 * state other classes read: Updategpsbackground takes the server URL, user id, connection values
 * and GPS interval from them. onCreate must run first so the views exist; ENTRAR sends the
 * request, and ABRIR_MAIN handles the reply on the main thread, where Volley delivers it.
 */
package com.elvatia.toolsweb;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

//========================================================================================================
//==================================================LOGIN=================================================
//========================================================================================================
public class LoginActivity extends AppCompatActivity {

    //servidor de la empresa
    public static String cServer = "https://www.empresademo.example";
    /**
     * Appended to cServer to build endpoint URLs, e.g. cServer + "/toolsweb/php/" +
     * "GestUsuariosCom_C.php"; tests replace cServer with the stub server's URL before logging in.
     */
    public static String cRutaPhp = "/toolsweb/php/";

    //versión de la app (versionName) y canal de descarga
    public static String cVersionActual = "";
    /**
     * Path segment that download_apk puts between Actualizacion.cHttpDescarga and the APK name;
     * while empty, the URL is cHttpDescarga + "/" + name.
     */
    public static String cdescargabeta = "";
    public static boolean lbeta = false;
    public static boolean ldesarrollo = false;

    //usuario y sesión
    public static String cUsuario = "";
    /**
     * Filled from ID_USUARIO_BD in the reply and sent back under the same key with every position
     * post.
     */
    public static String cnidUsuario_BD = "";

    //conexión con la BD del servidor
    public static String cDOCUMENT_ROOT = "";
    /**
     * Each of these is echoed unchanged in every position post, under the reply's key rather than
     * the field name: cVERSION_WEB as VERSION, cCODCLIENTE as CODIGOCLI, cPASCONEX as PASCON,
     * cPUERTO as PORT.
     */
    public static String cVERSION_WEB = "";
    public static String cCODCLIENTE = "";
    public static String cPASCONEX = "";
    public static String cIP = "";
    public static String cPUERTO = "";

    //licencias GPS
    public static int nLicenciasGPS = 0;
    public static boolean lActivarGPS = false;
    /**
     * Minimum time in milliseconds between GPS updates that Updategpsbackground requests; it stays
     * 0 until a login reply sets it.
     */
    public static int nmilisegundos_gps = 0;
    public static String cMensajeLicencias = "";

    public EditText login_et_usuario;
    public EditText login_et_password;
    public Button btn_entrar;
    public ImageView img_log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // These lookups must come after setContentView, or findViewById finds nothing.
        login_et_usuario = (EditText) findViewById(R.id.login_et_usuario);
        login_et_password = (EditText) findViewById(R.id.login_et_password);
        btn_entrar = (Button) findViewById(R.id.login_btn_entrar);
        img_log = (ImageView) findViewById(R.id.img_login);

        img_log.setImageResource(R.drawable.logopequenio);
        btn_entrar.setOnClickListener(new Button_entrar_onClick());

        // If the package lookup fails, the error is only logged and cVersionActual keeps its
        // previous value, empty at first.
        try {
            cVersionActual = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("logtrey", "Error leyendo la versión: " + e.getMessage());
        }
    }

    //------------------------------------------------------------------------------------------------------------------------
    //**************************************************************BUTTON ENTRAR*****************************************
    //------------------------------------------------------------------------------------------------------------------------
    class Button_entrar_onClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ENTRAR();
        }
    }

    private void ENTRAR() {
        final String cusuario = login_et_usuario.getText().toString().trim();
        final String cpassword = login_et_password.getText().toString();

        // The user name is trimmed but the password is not, so "   " as user counts as empty. The
        // 2 gives a short toast, because mensaje_flotante only goes long above 2.
        if (cusuario.isEmpty() || cpassword.isEmpty()) {
            funciones.mensaje_flotante(this, "Introduzca usuario y contraseña", 2);
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, cServer + cRutaPhp + "GestUsuariosCom_C.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ABRIR_MAIN(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A non-null networkResponse means the server answered with an error
                        // status; its body, read as UTF-8, becomes the dialog text. Null means no
                        // answer arrived at all, such as no connection or a timeout.
                        if (error.networkResponse != null) {
                            //el servidor rechaza el acceso
                            funciones.mensaje_aceptar(new String(error.networkResponse.data, StandardCharsets.UTF_8), "Aviso", LoginActivity.this);
                        } else {
                            Log.e("logtrey", "error  : " + error.getMessage());
                            funciones.mensaje_flotante(LoginActivity.this, "Error conectando con el servidor:" + error.getMessage(), 2);
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parametros = new HashMap<String, String>();
                parametros.put("accion", "login");
                parametros.put("ORIGEN", "MOVIL");
                parametros.put("IMEI", funciones.busca_imei_dispositivo(getApplicationContext(), LoginActivity.this));
                parametros.put("USUARIO", cusuario);
                parametros.put("PASSWORD", cpassword);
                return parametros;
            }
        };

        // false: the login reply is never cached.
        funciones.volley_addToQueue(this, stringRequest, false);
    }

    /**
     * Any missing key or wrong type throws JSONException, which shows a toast and leaves
     * MainActivity unstarted. Fields assigned before the failing key keep their new values; for
     * example, a reply without PORT has already replaced cUsuario through cIP.
     */
    private void ABRIR_MAIN(String response) {
        try {
            JSONObject json = new JSONObject(response);

            cUsuario = json.getString("NOMBRE");
            cnidUsuario_BD = json.getString("ID_USUARIO_BD");

            cDOCUMENT_ROOT = json.getString("DOCUMENT_ROOT");
            cVERSION_WEB = json.getString("VERSION");
            cCODCLIENTE = json.getString("CODIGOCLI");
            cPASCONEX = json.getString("PASCON");
            cIP = json.getString("IP");
            cPUERTO = json.getString("PORT");

            nLicenciasGPS = json.getInt("LICENCIAS_GPS");
            lActivarGPS = json.getBoolean("ACTIVAR_GPS");
            nmilisegundos_gps = json.getInt("MILISEGUNDOS_GPS");
            cMensajeLicencias = json.getString("MENSAJE_LICENCIAS");
        } catch (JSONException e) {
            funciones.mensaje_flotante(this, "Respuesta no válida del servidor:" + e.getMessage(), 2);
            return;
        }
        // LoginActivity is not finished, so it stays below MainActivity on the back stack.
        startActivity(new Intent(this, MainActivity.class));
    }
}
//########################################################################################################
//##################################################FIN LOGIN##############################################
//########################################################################################################
