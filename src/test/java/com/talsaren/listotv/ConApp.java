/*
 * Abstract Robolectric base for tests that run the app through an Arranque host against the
 * Servidor stub. Before each test it starts the server and empties the reports it collected, and
 * after each it tears down any player Activity the host opened. Helpers open the player in zapping
 * mode over three fixed channels, clear once-per-process static flags, and read the session file
 * the app writes.
 */
package com.talsaren.listotv;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.Arranque;
import stubs.Servidor;

/** The app as the start runs it: ListoApp, MainActivity and its bridge, against stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class ConApp {
    static final String NOTICIAS = "https://tienda.example/stream/noticias.ts";
    static final String IDS = "[\"noticias\",\"deportes\",\"cine\"]";
    static final String NOMBRES = "[\"Noticias 24\",\"Deportes\",\"Cine Clásico\"]";
    static final String GRUPOS = "[\"Informativos\",\"Deportes\",\"Películas\"]";

    final Arranque host = new Arranque();
    Servidor servidor;

    @Before
    public void servidor() throws Exception {
        servidor = Servidor.arrancar();
        servidor.reportes.clear();
    }

    @After
    public void cerrar() {
        if (host.reproductor != null) host.reproductor.pause().stop().destroy();
    }

    /**
     * Sends NOTICIAS as the starting URL plus the three JSON arrays through the bridge's playZap2,
     * then returns the PlayerActivity the host launches from that request.
     */
    PlayerActivity zap(String token, int indice) {
        host.puente().playZap2(NOTICIAS, "Noticias 24", token, IDS, NOMBRES, GRUPOS, indice);
        return host.abrirReproductor();
    }

    /** A new process: the once-per-process flags start over. */
    static void nuevoProceso() throws Exception {
        // Both fields are private statics reached by reflection, so renaming either one fails
        // every caller at runtime with NoSuchFieldException rather than at compile time.
        for (Field f : new Field[] {SesionMortal.class.getDeclaredField("yaComprobado"),
                MainActivity.class.getDeclaredField("actualizacionOfrecida")}) {
            f.setAccessible(true);
            f.set(null, false);
        }
    }

    static String sesion() throws Exception {
        Path p = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("sesion-mortal.txt");
        // A missing file yields "", so a contains check fails cleanly instead of throwing.
        return Files.exists(p) ? Files.readString(p) : "";
    }
}
