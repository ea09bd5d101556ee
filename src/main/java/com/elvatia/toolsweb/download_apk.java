/*
 * Downloads the update APK with HttpURLConnection into the public Downloads directory and records
 * its path in Actualizacion.crutaapkdownload. It blocks while reading the stream, so it has to run
 * off the main thread.
 */
package com.elvatia.toolsweb;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//========================================================================================================
//====================================DESCARGA DE LA NUEVA APK============================================
//========================================================================================================
public class download_apk {

    // Devuelve la ruta del fichero guardado o un texto que empieza por "Error"
    public static String getapkfromurl() {
        // With cdescargabeta empty this is cHttpDescarga + "/" + cnombreapk.
        String curl = Actualizacion.cHttpDescarga + LoginActivity.cdescargabeta + "/" + Actualizacion.cnombreapk;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(curl).openConnection();
            // Any status other than 200 returns an error text without writing a file, e.g. a 404
            // gives "Error al descargar <url>: 404".
            if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "Error al descargar " + curl + ": " + urlConnection.getResponseCode();

            File dirDescargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dirDescargas.mkdirs();
            File fichero = new File(dirDescargas, Actualizacion.cnombreapk);

            InputStream in = urlConnection.getInputStream();
            OutputStream out = new FileOutputStream(fichero);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) out.write(buffer, 0, len);
            out.close();
            in.close();
            urlConnection.disconnect();

            // Only a finished copy updates the shared path; a failure leaves the previous value.
            Actualizacion.crutaapkdownload = fichero.getAbsolutePath();
            return Actualizacion.crutaapkdownload;
        } catch (Exception e) {
            // Every exception becomes text starting with "Error", so callers test that prefix
            // instead of catching.
            return "Error al descargar " + curl + ": " + e.getMessage();
        }
    }
}
