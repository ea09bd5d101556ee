/*
 * Starts whichever activity the manifest names as launcher against a stub server rooted at
 * "stubs", then prints the text of every TextView on that screen. It does not extend Prueba, so it
 * creates and stops the server itself and sets no ANDROID_ID.
 */
package com.elvatia.toolsweb;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;

import stubs.ServidorEmpresa;

/** The start (README): Robolectric hosts the app; the stub server stands for the company's. Left out of the plain test run. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        ServidorEmpresa servidor = new ServidorEmpresa(Paths.get("stubs"));
        LoginActivity.cServer = servidor.url();
        Actualizacion.cHttpDescarga = servidor.url();

        Context context = RuntimeEnvironment.getApplication();
        // The class is resolved from the launcher intent, so the test follows the manifest rather
        // than naming LoginActivity.
        Intent lanzador = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> clase = Class.forName(lanzador.getComponent().getClassName());
        View pantalla = Robolectric.buildActivity(clase.asSubclass(android.app.Activity.class), lanzador)
                .setup().get().getWindow().getDecorView();

        System.out.println("== " + clase.getSimpleName() + " (servidor: " + servidor.url() + ")");
        imprimir(pantalla);
        servidor.parar();
    }

    /**
     * Depth-first walk. EditText and Button are TextViews too, and an empty one prints its hint in
     * brackets, e.g. "AppCompatEditText: [hint]". Views that are neither kind, such as ImageView,
     * print nothing.
     */
    private static void imprimir(View vista) {
        if (vista instanceof TextView) {
            TextView tv = (TextView) vista;
            System.out.println(tv.getClass().getSimpleName() + ": " + (tv.getText().length() > 0 ? tv.getText() : "[" + tv.getHint() + "]"));
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}
