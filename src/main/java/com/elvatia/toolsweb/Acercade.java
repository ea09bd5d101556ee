/*
 * Shows an about screen with the app and web version strings held in LoginActivity, a logo and a
 * fixed contact block, and offers an update button. A click checks the external-storage write
 * permission. When it is granted, the click starts Actualizacion for a result; otherwise it asks
 * for the permission, and the grant callback repeats the same check. When Actualizacion finishes,
 * the "mensaje" extra it returns is shown in a dialog through funciones.mensaje_aceptar.
 */
package com.elvatia.toolsweb;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class Acercade extends AppCompatActivity {

    /**
     * Request code for the Actualizacion launch; onActivityResult matches on it to know the
     * returned intent carries a "mensaje" extra.
     */
    private static final int nfichaactualiza = 100;
    /**
     * Request code passed to requestPermissions; the user's answer arrives in
     * onRequestPermissionsResult with this same code.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE=2;

    public Context context;
    public Activity activity;
    public Button btn_actualizar;
    public TextView tv_version_apk;
    public TextView tv_version_web;
    public ImageView img_log;
    public TextView tv_infotreyder;

    class Button_actualizar_onClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            DESCARGAR_APK();
        }
    }
    /**
     * Looks up the screen's widgets and hooks the update button; it must run after setContentView,
     * since before that findViewById finds no views and returns null.
     */
    private void ASIGNA_OBJETOS(){

        btn_actualizar=(Button)this.findViewById(R.id.acerca_btn_actualizar);
        img_log=(ImageView)findViewById(R.id.img_login);
        tv_version_apk=(TextView)findViewById(R.id.acerca_tv_version_apk);
        tv_version_web=(TextView)findViewById(R.id.acerca_tv_version_web);
        tv_infotreyder=(TextView)findViewById(R.id.acerca_tv_infotreyder);

        btn_actualizar.setOnClickListener(new Button_actualizar_onClick());

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.acercade);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context=getApplicationContext();
        this.activity=this;

        // The fields are filled here first, so the setImageResource and setText calls below depend
        // on this order.
        this.ASIGNA_OBJETOS();
        img_log.setImageResource(R.drawable.logopequenio);
        tv_version_apk.setText("Versión APP: " + LoginActivity.cVersionActual);
        tv_version_web.setText("Versión WEB: " + LoginActivity.cVERSION_WEB);
        tv_infotreyder.setText("Empresa Demo, S.L.\nCalle Ejemplo, 1 - 1º A\n00000 Ciudad Ejemplo\nProvincia Ejemplo\nPaís Ejemplo\n+034 000 000 000\ninfo@empresademo.example\nHorario (península): 10:00 a 18:00 (excepto viernes de 10:00 a 16:00)");
    }
    private void DESCARGAR_APK(){

        // Permission is checked on every click, so a grant made while the screen is open is picked
        // up on the next press.
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // The request is sent only when the system reports that no rationale needs to be
            // shown; the result comes back to onRequestPermissionsResult, which calls this method
            // again.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {

                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        }
        else{
            Intent intact = new Intent(this, Actualizacion.class);
            startActivityForResult(intact, nfichaactualiza);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled result can still carry a "mensaje" text when Actualizacion closes through
        // CERRAR_ACTIVIDAD, so it is shown here when present.
        if (resultCode == RESULT_CANCELED ){


            switch(requestCode) {
                case nfichaactualiza:
                    // Sin datos si el usuario vuelve atrás antes de terminar la búsqueda
                    if (data != null && data.getExtras() != null) {
                        funciones.mensaje_aceptar(data.getExtras().getString("mensaje"), "Aviso", this);
                    }
                    break;
                default:
                   break;
            }

            return;
        }

        switch(requestCode) {
            case nfichaactualiza:
                funciones.mensaje_aceptar(data.getExtras().getString("mensaje"), "Aviso", this);

                break;
            // A non-cancelled result with the permission request code runs the check again and, if
            // the permission is now granted, launches the update screen.
            case  MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:

                this.DESCARGAR_APK();

                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first entry is checked because a single permission is requested; an empty
        // array, as for an interrupted request, leaves the screen unchanged.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            this.DESCARGAR_APK();
    }

}
