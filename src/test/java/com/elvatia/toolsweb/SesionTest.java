/*
 * Exercises login and logout of the app against the local server kept by the base class Prueba. A
 * good login fills the main screen and opens Web_tools, and a wrong or empty password is refused.
 * A confirmed logout closes the screen and stops the GPS background service, but when the server
 * is down it shows an error and keeps the screen open.
 */
package com.elvatia.toolsweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SesionTest extends Prueba {

    @Test
    public void entrar_muestra_usuario_y_licencias_y_abre_web_tools() throws Exception {
        MainActivity main = entrarMain();

        // The name and the licence message are values the server's login reply gives for this
        // user, and with no GPS licences the message is shown in red.
        assertEquals("Usuario Demo", main.main_tv_usuario.getText().toString());
        assertEquals("Sin licencias de GPS contratadas", main.main_tv_info.getText().toString());
        assertEquals(Color.RED, main.main_tv_info.getCurrentTextColor());
        // With no GPS licences the main screen starts Web_tools on its own, so Web_tools is the
        // next started activity.
        assertEquals(Web_tools.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7", LoginActivity.cnidUsuario_BD);
        assertEquals("1.0.0", LoginActivity.cVersionActual);
    }

    @Test
    public void entrar_rechazado_o_sin_datos() throws Exception {
        LoginActivity login = entrar("demo", "otra");
        // The stub server answers a wrong password with a 403 that carries this same text, and the
        // dialog only appears once that reply is back, hence the wait.
        esperar(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Usuario o contraseña incorrectos",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The toast is checked right after the call with no wait, so an empty password is refused
        // before any request is made.
        entrar("demo", "");
        assertEquals("Introduzca usuario y contraseña", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void salir_cierra_la_sesion_y_la_pantalla() throws Exception {
        MainActivity main = entrarMain();

        main.onBackPressed();
        AlertDialog confirmacion = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirmacion.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Logout is a server request, so the screen finishes only after the reply arrives, and the
        // GPS background service is stopped along with it.
        esperar(main::isFinishing);
        assertEquals(Updategpsbackground.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // con el servidor caído: mensaje flotante y la pantalla sigue abierta
        MainActivity otra = entrarMain();
        // Stopping the server makes the logout request fail, and the test then expects the error
        // toast and a screen that stays open.
        servidor.parar();
        otra.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error desconectando acceso"));
        assertTrue(!otra.isFinishing());
    }
}
