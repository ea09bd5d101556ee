/*
 * Robolectric tests for GPS tracking against the stub server. After a real login they set the
 * licence fields by hand and build MainActivity. The first test checks that MainActivity starts
 * Updategpsbackground, that a simulated fix reaches the server and the screen, and that leaving
 * after confirming stops the service. The second checks that with the GPS provider off,
 * MainActivity opens the location settings.
 */
package com.elvatia.toolsweb;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

public class GpsTest extends Prueba {

    private Application app;

    /**
     * Fine location is granted before each test, so requestLocationUpdates does not throw.
     */
    @Before
    public void permisos() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The stub server grants no licences: only the test's own call sets them, after a real login. */
    private MainActivity entrarConLicencia() throws Exception {
        LoginActivity login = entrar("demo", "demo1234");
        // Waiting for MainActivity's intent means ABRIR_MAIN has run; the licence fields must be
        // set after that, because it overwrites them from the reply.
        esperar(() -> shadowOf(login).peekNextStartedActivity() != null);
        LoginActivity.nLicenciasGPS = 1;
        LoginActivity.lActivarGPS = true;
        LoginActivity.nmilisegundos_gps = 1000;
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    @Test
    public void registra_posiciones_y_para_al_salir() throws Exception {
        MainActivity main = entrarConLicencia();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(Updategpsbackground.class.getName(), servicio.getComponent().getClassName());
        // Robolectric only records the service start, so the test creates and starts it by hand.
        Robolectric.buildService(Updategpsbackground.class, servicio).create().startCommand(0, 1);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4168);
        fix.setLongitude(-3.7038);
        fix.setTime(System.currentTimeMillis());
        shadowOf(MainActivity.locationManager).simulateLocation(fix);
        // The label changes only in the post's response listener, so by then the stub server has
        // the position.
        esperar(() -> main.main_tv_info.getText().toString().contains("40.4168"));
        // The stub stores positions per user id as "lat,lon", without the space used on screen.
        assertEquals(List.of("40.4168,-3.7038"), servidor.posiciones.getOrDefault("7", Collections.emptyList()));

        main.onBackPressed();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        esperar(main::isFinishing);
        assertEquals(servicio.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void sin_gps_pide_los_ajustes_de_localizacion() throws Exception {
        // The provider is disabled before the login, so MainActivity already finds GPS off when it
        // is created.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = entrarConLicencia();

        ShadowActivity.IntentForResult ajustes = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, ajustes.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, ajustes.intent.getAction());
    }
}
