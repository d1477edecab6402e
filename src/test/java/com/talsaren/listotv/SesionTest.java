/*
 * Checks the error reports that the player posts and the session file kept by SesionMortal, which
 * a later start reads to report an unclean end. The tests read that file through sesion() as
 * key=value lines (paso, token, cid, motor, limpia) and read the posted reports from the
 * replacement server. They call nuevoProceso() where the app would start again.
 */
package com.talsaren.listotv;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SesionTest extends ConApp {

    @Test
    public void reportesDeError() throws Exception {
        host.abrirParrilla();
        host.puente().playZap2("https://tienda.example/stream/cine-caido.ts", "Cine Clásico", "demo-123",
                IDS, NOMBRES, GRUPOS, 2);
        PlayerActivity p = host.abrirReproductor();
        // 1200 ms lets libVLC fail on the broken Cine stream and post its report.
        host.bombear(1200);
        JSONObject r = servidor.reportes.get(0);
        assertEquals("demo-123", r.getString("t"));
        assertEquals("cine", r.getString("cid"));
        assertEquals("vlc", r.getString("modo"));
        assertEquals("EncounteredError", r.getString("clase"));
        assertEquals(SesionMortal.APP_VER, r.getString("app"));
        // Without a token nothing is sent.
        p.token = "";
        p.reportarErrorSimple("interno", "ErrorInterno", 1, "sin token");
        int antes = servidor.reportes.size();
        host.bombear(300);
        assertEquals(antes, servidor.reportes.size());
    }

    @Test
    public void falloContenido() throws Exception {
        host.abrirParrilla();
        PlayerActivity p = zap("demo-123", 0);
        // An uncaught exception on another thread is expected to close the player with a toast and
        // clear PlayerActivity.activa.
        Thread hilo = new Thread(() -> {
            throw new IllegalStateException("fallo en el reproductor");
        });
        hilo.start();
        hilo.join();
        host.bombear(300);
        assertTrue(p.isFinishing());
        assertFalse(PlayerActivity.activa);
        assertEquals("Ese canal cerró el reproductor, pero Listo TV sigue bien. Prueba otro canal.",
                ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Resuming the grid must not show that toast a second time.
        host.parrilla.pause().resume();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cajaNegra() throws Exception {
        nuevoProceso();
        host.abrirParrilla();
        assertTrue(sesion().contains("paso=parrilla"));
        zap("demo-123", 0);
        assertTrue(sesion().contains("token=demo-123"));
        assertTrue(sesion().contains("cid=noticias"));
        assertTrue(sesion().contains("motor=vlc"));
        host.bombear(400);
        assertTrue(sesion().contains("paso=sonando"));
        // The process dies here. The next start reports it once; the grid opened again in that
        // process does not report it again.
        nuevoProceso();
        // Two starts follow the death, yet exactly one MuerteDeSesion report is expected.
        for (int arranque = 0; arranque < 2; arranque++) {
            host.abrirParrilla();
            host.bombear(500);
        }
        int muertes = 0;
        for (JSONObject r : servidor.reportes) {
            if (r.getString("clase").equals("MuerteDeSesion")) {
                muertes++;
                assertEquals("demo-123", r.getString("t"));
            }
        }
        assertEquals(1, muertes);
    }

    @Test
    public void reglasDeLaSesion() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SesionMortal.paso(c, "cargando", "deportes", "vlc", "demo-123");
        // Empty motor and token arguments keep the earlier values, so motor=vlc and token=demo-123
        // remain.
        SesionMortal.paso(c, "cargando", "cine", "", "");
        assertTrue(sesion().contains("motor=vlc"));
        assertTrue(sesion().contains("token=demo-123"));
        // The current step is "cargando", so a list holding only "parrilla" leaves limpia=0, and
        // adding "cargando" sets it to 1.
        SesionMortal.salidaLimpiaSiEn(c, "parrilla");
        assertTrue(sesion().contains("limpia=0"));
        SesionMortal.salidaLimpiaSiEn(c, "parrilla", "cargando");
        assertTrue(sesion().contains("limpia=1"));
        // An unclean end with no token is not reported.
        SesionMortal.paso(c, "parrilla", "", "", "");
        // Removes the token line, so the unclean end that is left has no token.
        String sinToken = sesion().replaceAll("token=.*\n", "");
        java.nio.file.Files.writeString(c.getFilesDir().toPath().resolve("sesion-mortal.txt"), sinToken);
        nuevoProceso();
        SesionMortal.comprobarAlArrancar(c);
        // Gives any report time to reach the server before the list is checked.
        Thread.sleep(300);
        assertTrue(servidor.reportes.isEmpty());
        // After the check, the file is expected to be marked clean.
        assertTrue(sesion().contains("limpia=1"));
    }
}
