/*
 * Activity that hosts a WebView on the server's /toolsweb/ page, with JavaScript on and an
 * "Android" bridge object. Downloads started by the page take one of two paths. blob: URLs are
 * sent back into the page as JavaScript built by JavaScriptInterface. Any other URL is fetched by
 * FileDownloader on a background thread into the public Downloads directory. Static fields expose
 * this instance, the application context and the last MIME type to code outside the class.
 */
package com.elvatia.toolsweb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

//========================================================================================================
//================================================WEB TOOLS===============================================
//========================================================================================================
public class Web_tools extends AppCompatActivity {

    /**
     * MIME type of the latest non-blob download; each new download overwrites it.
     */
    public static String cMimetypeDownload = "";
    /**
     * Points at the most recently created instance.
     */
    public static Activity ActivityWebFl;
    public static Context contextWebFl;

    public WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_tools);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ActivityWebFl = this;
        contextWebFl = getApplicationContext();

        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to a browser app.
        webView.setWebViewClient(new WebViewClient());
        // Page scripts reach the bridge object as window.Android.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        webView.setDownloadListener(new Descarga_listener());

        // Loads the site root from cServer; cRutaPhp is not used here.
        webView.loadUrl(LoginActivity.cServer + "/toolsweb/");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever activity started this one, not to a declared parent.
        finish();
        return true;
    }

    //------------------------------------------------------------------------------------------------------------------------
    //**************************************************************DESCARGAS*****************************************
    //------------------------------------------------------------------------------------------------------------------------
    class Descarga_listener implements DownloadListener {

        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

            // A blob URL only exists inside the page, so it cannot be fetched from here; the
            // script is run in the page instead, and nothing else happens for it.
            if (url.startsWith("blob")) {
                webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
                return;
            }

            cMimetypeDownload = mimetype;
            File dirDescargas = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            dirDescargas.mkdirs();
            // guessFileName builds the name from Content-Disposition, the URL and the MIME type,
            // e.g. a URL ending in informe.pdf gives "informe.pdf".
            final File fichero = new File(dirDescargas, URLUtil.guessFileName(url, contentDisposition, mimetype));

            // The download runs on its own thread because Android forbids network access on the
            // main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FileDownloader.downloadFile(url, fichero, Web_tools.this);
                }
            }).start();
        }
    }
}
