/*
 * Passes files that a WebView page holds as blob URLs to the device. getBase64StringFromBlobUrl
 * builds a javascript: URL that fetches the blob, reads it as a data URL and passes it to
 * getBase64FromBlobData through the object registered as Android. That method picks an extension
 * and stores the decoded bytes in the public Downloads folder. It then opens the file and shows a
 * toast through Web_tools' static activity and context.
 */
package com.elvatia.toolsweb;

import android.content.Context;
import android.os.Environment;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class JavaScriptInterface {

    private Context context;

    public JavaScriptInterface(Context context) {

        this.context = context;

    }

    /**
     * Callable from page script: a data URL containing "openxmlformats" is saved as xlsx and one
     * containing "application/pdf" as pdf; a string with both is saved twice, and one with neither
     * is ignored.
     */
    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data) throws IOException {

        String cextension="";
        if (base64Data.contains("openxmlformats")) {
            cextension = "xlsx";
            convertBase64StringToFileAndStoreIt(base64Data,cextension);
        }
        if(base64Data.contains("application/pdf")) {
            cextension="pdf";
            convertBase64StringToFileAndStoreIt(base64Data,cextension);
        }

    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        if(blobUrl.startsWith("blob")){
            // The script asks for the response as a Blob, converts it with
            // FileReader.readAsDataURL and calls back only on HTTP status 200.
            return "javascript: var xhr = new XMLHttpRequest();xhr.open('GET', '"+ blobUrl +"', true);xhr.setRequestHeader('Content-type','application/pdf');xhr.responseType = 'blob';xhr.onload = function(e) {    if (this.status == 200) {        var blobPdf = this.response;        var reader = new FileReader();        reader.readAsDataURL(blobPdf);        reader.onloadend = function() {            base64data = reader.result;            Android.getBase64FromBlobData(base64data);        }    }};xhr.send();";
        }else{
            return "javascript: console.log('It is not a Blob URL');";
        }
    }

    /**
     * The file name is "tmp_" plus the short date and time with slashes, spaces and colons
     * removed, so two saves in the same minute get the same name and the second overwrites the
     * first.
     */
    private void convertBase64StringToFileAndStoreIt(String base64Data, String cextension) throws IOException {

        String dateTime  = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date())
                .replaceAll("/", "").replaceAll(" ", "").replaceAll(":", "");

        final File dwldsPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/tmp_" + dateTime + "."+cextension);
        String cmimetypefile="";
        switch (cextension.toUpperCase()){
            case "XLS":
            case "XLSX":
                cmimetypefile="application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case "PDF":
                cmimetypefile="application/pdf";
                break;
        }



        // Removes the leading "data:<mime>;base64," header for the chosen type before decoding,
        // leaving only the Base64 payload.
        byte[] fileAsBytes = Base64.decode(base64Data.replaceFirst("^data:"+cmimetypefile+";base64,", ""), Base64.DEFAULT);

        FileOutputStream os = new FileOutputStream(dwldsPath, false);
        os.write(fileAsBytes);
        os.flush();
        os.close();

        if(dwldsPath.exists()) {
            funciones.FICHERO_ABRIR(dwldsPath.getAbsolutePath(), Web_tools.ActivityWebFl, cextension, "");
        }

                Toast.makeText(Web_tools.contextWebFl, "Fichero Descargado!", Toast.LENGTH_SHORT).show();


    }


}
