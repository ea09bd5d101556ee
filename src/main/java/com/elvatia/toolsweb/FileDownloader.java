/*
 * Downloads a URL with a GET request into a given file, then asks funciones.FICHERO_ABRIR to open
 * it with the MIME type held in Web_tools.cMimetypeDownload. Errors from the URL, the connection
 * or the file are logged, and the method returns normally.
 */
package com.elvatia.toolsweb;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloader {
    private static final String TAG ="logtrey";

    /**
     * Does network I/O, so it must be called off the main thread; directory is used as the
     * destination file itself and is overwritten.
     */
    public static void downloadFile(String fileURL, File directory, Activity ac){
        try {
            URL u = new URL(fileURL);
            HttpURLConnection c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setUseCaches(false);
            c.setDoInput(true);
            c.connect();

            if (c != null) {

                FileOutputStream f = new FileOutputStream(directory);

                InputStream in = c.getInputStream();

                // Sin longitud conocida se usa un búfer fijo
                int contentLength = c.getContentLength();
                // The buffer matches the reported body size when it is known, e.g. 500000 bytes
                // for a 500000-byte response; an unknown length (-1) gives 8192.
                byte[] buffer = new byte[contentLength > 0 ? contentLength : 8192];
                int len1 = 0;
                int TotalBytesRead  = 0;
                // Each read returns how many bytes it actually got, up to the buffer size, and
                // exactly that many are written; -1 marks the end of the body.
                while ((len1 = in.read(buffer)) != -1) {
                    f.write(buffer, 0, len1);
                    TotalBytesRead+=len1;
                }

                // Cierra el archivo de salida
                f.close();
                // The file is opened only after the stream is closed, so the viewer gets the
                // complete file.
                funciones.FICHERO_ABRIR(directory.getAbsolutePath(),ac,"", Web_tools.cMimetypeDownload);
                Log.i(TAG, "downloadFile() completed "+TotalBytesRead);

            }else{
                Log.e(TAG, "Error de conexión url "+fileURL);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.e(TAG, "downloadFile() error: "+ e.getMessage());
            Log.e(TAG, "downloadFile() error: "+ e.getStackTrace());
        }catch (MalformedURLException e){
            e.printStackTrace();
            Log.e(TAG, "downloadFile() error: "+ e.getMessage());
            Log.e(TAG, "downloadFile() error: "+ e.getStackTrace());
        }catch (IOException e){
            e.printStackTrace();
            Log.e(TAG, "downloadFile() error: "+ e.getMessage());
            Log.e(TAG, "downloadFile() error: "+ e.getStackTrace());
        }
    }



}
