/*
 * Robolectric tests for the Acercade screen and its update flow, run against the stub server that
 * Prueba starts before each test. Each test logs in, opens Acercade from the main screen, and
 * presses Actualizar, which starts Actualizacion. They check the version labels, the download and
 * install intent, and the dialog Acercade shows for an up-to-date version, a missing update file,
 * and a short or empty versions file.
 */
package com.elvatia.toolsweb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import stubs.ServidorEmpresa;

public class AcercadeTest extends Prueba {

    /**
     * Set by abrirAcercade, which each test must call first.
     */
    private Acercade acercade;

    /** From the main screen: Acerca de. */
    private void abrirAcercade() throws Exception {
        MainActivity main = entrarMain();
        // Clears the record so the next started activity is the one the button opens.
        shadowOf(main).clearNextStartedActivities();
        main.btn_acerca.performClick();
        // Robolectric only records started intents, so the activity is built from the captured
        // one.
        acercade = Robolectric.buildActivity(Acercade.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Actualizar, with the storage permission granted. */
    private Actualizacion actualizar() {
        // Permission is granted before the click, so every update here runs with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        acercade.btn_actualizar.performClick();
        return Robolectric.buildActivity(Actualizacion.class, shadowOf(acercade).getNextStartedActivity()).setup().get();
    }

    /** Hands Actualizacion's result back to Acercade, as the framework does, and returns the dialog's text. */
    private String mensajeDevuelto(Actualizacion actualizacion) throws Exception {
        // The result is only read once Actualizacion is finishing; the message is whatever the
        // latest AlertDialog shows.
        esperar(actualizacion::isFinishing);
        ShadowActivity sa = shadowOf(actualizacion);
        shadowOf(acercade).receiveResult(actualizacion.getIntent(), sa.getResultCode(), sa.getResultIntent());
        return shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
    }

    @Test
    public void version_nueva_se_descarga_e_instala() throws Exception {
        abrirAcercade();
        assertEquals("Versión APP: 1.0.0", acercade.tv_version_apk.getText().toString());
        assertEquals("Versión WEB: 3.1.0", acercade.tv_version_web.getText().toString());
        assertTrue(acercade.tv_infotreyder.getText().toString().startsWith("Empresa Demo, S.L."));

        Actualizacion actualizacion = actualizar();
        // Waits on the static label because the download does not finish within the click.
        esperar(() -> "Aplicación descargada.".contentEquals(Actualizacion.txt_act_texto.getText()));
        assertEquals("Descargado en\n" + Actualizacion.crutaapkdownload, Actualizacion.txt_act_buffer.getText().toString());
        // The downloaded copy must match the stub's file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/treyTOOLS.apk")), Files.readAllBytes(Paths.get(Actualizacion.crutaapkdownload)));

        // A second press of the same button launches the installer for the saved file.
        actualizacion.btn_actualizar.performClick();
        Intent instalar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, instalar.getAction());
        assertEquals("application/vnd.android.package-archive", instalar.getType());
        assertEquals(Actualizacion.crutaapkdownload, instalar.getData().getPath());
    }

    @Test
    public void misma_version_o_sin_fichero_se_avisa() throws Exception {
        abrirAcercade();
        // This static value carries over to every update that follows in the same test.
        LoginActivity.cVersionActual = "1.0.1";
        assertEquals("Actualmente tiene la última versión disponible, versión 1.0.1", mensajeDevuelto(actualizar()));

        // A path that doesn't exist on the server makes the update file unavailable.
        Actualizacion.cHttpDescarga = servidor.url() + "/no_existe";
        assertTrue(mensajeDevuelto(actualizar()).startsWith("No se encuentra el fichero de actualización"));
    }

    @Test
    public void fichero_de_versiones_corto_o_vacio_se_avisa() throws Exception {
        abrirAcercade();
        LoginActivity.cVersionActual = "1.0.1";
        // A second, private stub root: an empty usuarios.txt and a www/versionesappTools.txt that
        // the test rewrites between updates.
        Path raiz = Files.createTempDirectory("descargas");
        Files.createFile(raiz.resolve("usuarios.txt"));
        Path txt = Files.createDirectories(raiz.resolve("www")).resolve("versionesappTools.txt");
        ServidorEmpresa descargas = new ServidorEmpresa(raiz);
        Actualizacion.cHttpDescarga = descargas.url();
        try {
            Files.write(txt, "treyTOOLS_1.0.1_1.0".getBytes());
            assertEquals("Actualmente tiene la última versión disponible, versión 1.0.1", mensajeDevuelto(actualizar()));
            Files.write(txt, new byte[0]);
            // An empty versions file yields a message starting with "Error al buscar".
            assertTrue(mensajeDevuelto(actualizar()).startsWith("Error al buscar"));
        } finally {
            // Only this extra server is stopped here; Prueba stops the shared one after the test.
            descargas.parar();
        }
    }
}
