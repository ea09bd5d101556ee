package com.elvatia.toolsweb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import stubs.ServidorEmpresa;

/** Shared steps: the stub server and the app's start up to the main screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Prueba {

    protected ServidorEmpresa servidor;

    @Before
    public void arrancarServidor() throws IOException {
        servidor = new ServidorEmpresa(Paths.get("stubs"));
        LoginActivity.cServer = servidor.url();
        Actualizacion.cHttpDescarga = servidor.url();
        // a device has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
    }

    @After
    public void pararServidor() {
        servidor.parar();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    protected static void esperar(BooleanSupplier condicion) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The launcher screen, with user and password typed and Entrar pressed. */
    protected static LoginActivity entrar(String usuario, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.login_et_usuario.setText(usuario);
        login.login_et_password.setText(password);
        login.btn_entrar.performClick();
        return login;
    }

    /** Logs the demo user in and opens the main screen that the login starts. */
    protected static MainActivity entrarMain() throws InterruptedException {
        LoginActivity login = entrar("demo", "demo1234");
        Intent[] main = new Intent[1];
        esperar(() -> (main[0] = shadowOf(login).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(MainActivity.class, main[0]).setup().get();
    }
}
