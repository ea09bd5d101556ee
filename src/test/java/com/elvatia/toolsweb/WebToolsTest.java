/*
 * Checks the two download paths of Web_tools. A plain http URL is fetched and saved to the public
 * Downloads folder. A blob: URL is handed to the page's script, which returns it as a data URL
 * through the "Android" JavaScript interface. Either way the saved bytes must equal the sample PDF
 * and be followed by an ACTION_VIEW intent for the saved file.
 */
package com.elvatia.toolsweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.util.Base64;
import android.webkit.DownloadListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public class WebToolsTest extends Prueba {

    private Web_tools web;
    private ShadowWebView sw;
    private byte[] pdf;

    /** After a login without GPS, the main screen opens Web tools by itself. */
    @Before
    public void abrirWebTools() throws Exception {
        MainActivity main = entrarMain();
        web = Robolectric.buildActivity(Web_tools.class, shadowOf(main).getNextStartedActivity()).setup().get();
        sw = shadowOf(web.webView);
        // This is the same file the stub server sends for /toolsweb/muestra.pdf, so each saved
        // download is compared with it byte for byte.
        pdf = Files.readAllBytes(Paths.get("stubs/www/toolsweb/muestra.pdf"));
        // The stub server answers a path ending in / with that folder's index.html.
        assertEquals(servidor.url() + "/toolsweb/", sw.getLastLoadedUrl());
    }

    /**
     * The next started activity is taken off the queue here, so callers wait with
     * peekNextStartedActivity, which leaves it in place for this check.
     */
    private void assertAbre(File fichero, String tipo) throws Exception {
        Intent abrir = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abrir.getAction());
        assertEquals(tipo, abrir.getType());
        assertEquals(fichero.getAbsolutePath(), abrir.getData().getPath());
        assertArrayEquals(pdf, Files.readAllBytes(fichero.toPath()));
    }

    @Test
    public void descarga_http_se_guarda_y_abre() throws Exception {
        DownloadListener descargas = sw.getDownloadListener();
        // User agent and content disposition are passed empty, and the file is expected under the
        // URL's last path segment, muestra.pdf.
        descargas.onDownloadStart(servidor.url() + "/toolsweb/muestra.pdf", "", "", "application/pdf", pdf.length);
        esperar(() -> shadowOf(web).peekNextStartedActivity() != null);
        assertAbre(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "muestra.pdf"), "application/pdf");
    }

    @Test
    public void descarga_blob_pasa_por_la_interfaz_javascript() throws Exception {
        sw.getDownloadListener().onDownloadStart("blob:" + servidor.url() + "/abc", "", "", "application/pdf", 0);
        // The listener does not fetch a blob: URL itself; it loads a javascript: URL that quotes
        // the blob address in single quotes for the page's script.
        assertTrue(sw.getLastLoadedUrl().startsWith("javascript:"));
        assertTrue(sw.getLastLoadedUrl().contains("'blob:" + servidor.url() + "/abc'"));

        // what the page's script hands back: the blob as a data URL
        JavaScriptInterface android = (JavaScriptInterface) sw.getJavascriptInterface("Android");
        // The test plays the page script's part and calls the interface directly, and the toast is
        // checked with no wait, so the file is saved within this call.
        android.getBase64FromBlobData("data:application/pdf;base64," + Base64.encodeToString(pdf, Base64.NO_WRAP));
        assertEquals("Fichero Descargado!", ShadowToast.getTextOfLatestToast());
        Intent abrir = shadowOf(web).peekNextStartedActivity();
        // The app chooses the saved file's name, so its path is read back from the intent that
        // opens it.
        assertAbre(new File(abrir.getData().getPath()), "application/pdf");
    }
}
