/*
 * Looks for a newer build of the app and downloads it. On creation it reads a small version file
 * over HTTP on a background thread. It tries a path that includes LoginActivity.cdescargabeta
 * first, then the base path, and compares the version with LoginActivity.cVersionActual. A newer
 * version starts downloadApktask, which shows status text and the path returned by
 * download_apk.getapkfromurl; otherwise CERRAR_ACTIVIDAD returns a "mensaje" extra to the caller
 * and finishes. The install button hands the file at crutaapkdownload to the package installer.
 */
package com.elvatia.toolsweb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Pattern;

public class Actualizacion  extends AppCompatActivity {

    /**
     * Static fields, overwritten in onCreate each time the screen is created.
     */
    public static Context context;
    public static Activity activity;
    /**
     * Package file path that the install button hands to the installer.
     */
    public static  String crutaapkdownload;
    public static  String cHttpDescarga="https://descargas.empresademo.example";
    public static  String cnombreapk="treyTOOLS.apk";

    public String crutaapk;
    /**
     * First line of the version file, expected as three underscore-separated fields.
     */
    public String contenido_txt;
    public String cversionapk;
    public String cversionmin;

    /**
     * Versions as integers made by dropping the dots, so "1.2.3" becomes 123 and can be compared
     * numerically.
     */
    public Integer nversionapk_new;
    public Integer nversionmin_new;
    public Integer nversionapk_act;
    public Integer nversionbd;
    /**
     * Text returned to the caller in the "mensaje" extra, built up across the lookup steps.
     */
    public String cmensaje="";
    public Button btn_actualizar;

    public static TextView txt_act_buffer;
    public static TextView txt_act_texto;
    public static ProgressBar prgbar_act;

    View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(
                        new File(crutaapkdownload)),
                        "application/vnd.android.package-archive");

                // FLAG_ACTIVITY_NEW_TASK is needed because the installer is started from the
                // application context rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                // The screen closes once the installer has been started; on an exception it stays
                // open and the error is only logged.
                finish();
            }catch (Exception e){
                Log.e("logtrey ", "Error: Abrir fichero "+crutaapk+ " "+e+"   "+e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actualizacion);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        context=getApplicationContext();
        this.activity=this;
        // Kept in static fields so that downloadApktask.onPostExecute can update them.
        this.txt_act_texto=(TextView)findViewById(R.id.txt_act_texto);
        this.prgbar_act=(ProgressBar)findViewById(R.id.prgbar_act);
        this.txt_act_buffer=(TextView)findViewById(R.id.txt_act_buffer);
        this.btn_actualizar=(Button) findViewById(R.id.btn_actualizar);
        this.btn_actualizar.setOnClickListener(onClickListener);

        // Starts the background lookup; until it ends the screen only shows "Buscando
        // actualizaciones".
        this.LEER_FICHERO_TXT();

    }
    private void LEER_FICHERO_TXT(){

        // Beta path: base URL plus LoginActivity.cdescargabeta in front of the file name.
        String curl = cHttpDescarga + LoginActivity.cdescargabeta+"/versionesappTools.txt";

        this.txt_act_texto.setText("Buscando actualizaciones");
        // Network access runs off the main thread on the shared AsyncTask executor; the outcome is
        // passed on through CERRAR_ACTIVIDAD or downloadApktask.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {

                    HttpURLConnection urlConnection;
                    BufferedReader bufferedReader;
                    try {
                        URL urlTxt = new URL(curl);
                        urlConnection = (HttpURLConnection) urlTxt.openConnection();
                        InputStream in = urlConnection.getInputStream();
                        BufferedInputStream isw = new BufferedInputStream(in);
                        InputStreamReader isr = new InputStreamReader(isw);

                        bufferedReader = new BufferedReader(isr);
                    }catch (Exception e){

                        // This notice is set before the fallback, so it stays in cmensaje even
                        // when the base path succeeds and can lead the beta or development message
                        // built below.
                        cmensaje="No se encuentra el fichero de actualización.Intentelo más tarde o contacte con Empresa Demo S.L.";

                        // Si no se encuentra en la ruta indicada, se busca en la ruta general
                        try {
                            // Fallback without the beta sub-path; if this also fails the screen
                            // closes as cancelled, carrying the notice above.
                            String curlgeneral = cHttpDescarga+"/versionesappTools.txt";
                            URL urlTxt = new URL(curlgeneral);
                            urlConnection = (HttpURLConnection) urlTxt.openConnection();
                            InputStream in = urlConnection.getInputStream();
                            BufferedInputStream isw = new BufferedInputStream(in);
                            InputStreamReader isr = new InputStreamReader(isw);

                            bufferedReader = new BufferedReader(isr);
                        }catch (Exception ee){
                            CERRAR_ACTIVIDAD(false);
                            return;
                        }
                    }

                    // Only the first line is read; a missing line becomes "", whose split gives
                    // one part and ends in the error branch.
                    contenido_txt=bufferedReader.readLine();
                    if(contenido_txt==null) contenido_txt="";
                    urlConnection.disconnect();

                    String delimiter = "_";
                    String [] parts =contenido_txt.split(delimiter);
                    // Expects exactly three fields, e.g. "x_1.2.3_4.5.6": the second is the new
                    // app version and the third the minimum version.
                    if(parts.length==3){

                        cversionapk=parts[1];
                        cversionmin=parts[2];

                        //separa la parte beta
                        String[] cversionmin_point = cversionmin.split(Pattern.quote("."));
                        // Keeps the first one or two dot-separated pieces of the minimum version:
                        // "4.5.6" has three pieces and gives "45", while "4.5" or "4" gives "4".
                        if(cversionmin_point.length>0){

                            if(cversionmin_point.length>2) {

                                cversionmin = cversionmin_point[0] + cversionmin_point[1];
                            }else {
                                cversionmin = cversionmin_point[0];
                            }

                        }

                        nversionapk_new=Integer.valueOf(cversionapk.replace(".",""));
                        // The minimum version is cut to its first four digits once dots are
                        // removed, so "45" stays 45 and "123456" becomes 1234.
                        nversionmin_new=Integer.valueOf(cversionmin.replace(".","").substring(0,Math.min(4,cversionmin.replace(".","").length())));
                        // The installed version goes through the same dot removal, so "1.2.2"
                        // gives 122 and a file listing "1.2.3" (123) triggers the download.
                        nversionapk_act=Integer.valueOf(LoginActivity.cVersionActual.replace(".",""));

                        if(nversionapk_new>nversionapk_act){

                            new downloadApktask().execute();
                        }else{
                            // Beta and development builds append diagnostic lines (new version,
                            // raw file line, URL) with +=, keeping any earlier notice; other
                            // builds replace the whole message.
                            if(LoginActivity.lbeta || LoginActivity.ldesarrollo) {
                                cmensaje += "Actualmente tiene la última versión disponible, versión " + LoginActivity.cVersionActual;
                                cmensaje += "\n version nueva: "+cversionapk;
                                cmensaje += "\n contenido_txt: "+contenido_txt;
                                cmensaje += "\n curl: "+curl;

                            }else{
                                cmensaje = "Actualmente tiene la última versión disponible, versión " + LoginActivity.cVersionActual;
                            }
                            // Closes with RESULT_OK so the caller shows the up-to-date message.
                            CERRAR_ACTIVIDAD(true);
                        }

                    }else{
                        // A line without exactly three fields is reported together with the
                        // beta-path URL.
                        cmensaje="Error al buscar actulización. \n"+curl;
                        CERRAR_ACTIVIDAD(false);
                    }

                }catch (IOException e){

                    cmensaje="Error al buscar actulización. \n"+curl;
                    CERRAR_ACTIVIDAD(false);

                }

            }
        });
    }
    /**
     * Writes the result extras into the intent that started this screen and returns it as
     * RESULT_OK or RESULT_CANCELED before finishing; "vervion_apknew" is null when the version
     * line was not parsed.
     */
    private void CERRAR_ACTIVIDAD(Boolean OK){

        Intent intent = getIntent();

        intent.putExtra("nombreapk", "treymovil.apk");
        intent.putExtra("vervion_apknew", cversionapk);
        intent.putExtra("mensaje", cmensaje);

        if(OK)
            setResult(RESULT_OK, intent);
        else
            setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Downloads the new package off the main thread; doInBackground returns the string from
     * download_apk.getapkfromurl, and onPostExecute treats it as a file path unless it starts with
     * "Error".
     */
    private class downloadApktask extends AsyncTask<Integer, Integer, String> {



        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Integer... params) {

            // Views may only be changed on the main thread, so the status text is posted with
            // runOnUiThread while the download runs on this worker thread.
            runOnUiThread(new Runnable() {
                public void run() {

                    try{
                        TextView txt_act_texto = (TextView) findViewById(R.id.txt_act_texto);
                        TextView txt_act_buffer = (TextView) findViewById(R.id.txt_act_buffer);

                        txt_act_texto.setText("Descargando actualización");
                        txt_act_buffer.setText("Descargando......");

                    }catch (Exception e){

                        Log.e("logtrey","doInBackground: "+e.getMessage());

                    }



                }
            });


            return download_apk.getapkfromurl();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {

            // A result whose first five characters are "Error" is shown as it is; any other result
            // is taken as the saved file's path and kept in crutaapk.
            if(result.substring(0,5).compareTo("Error")!=0) {

                crutaapk=result;
                txt_act_texto.setText("Aplicación descargada.");
                txt_act_buffer.setText("Descargado en\n"+ result);

            }else{

                txt_act_buffer.setText(result);
            }

        }
    }
}
