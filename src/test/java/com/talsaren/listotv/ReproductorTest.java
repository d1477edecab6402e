/*
 * Drives PlayerActivity through the host's grid, bridge and main looper, and checks which engine
 * ends up playing each channel: libVLC, the internal VideoView or the channel's web page. Each
 * test opens the grid first because the bridge is found on the grid's WebView, and the player is
 * built from the intent that the grid asked to start. host.bombear runs the looper in real time
 * while the host answers the VideoView streams. Session steps are read back through sesion(),
 * error reports through the replacement server's list, and toasts through ShadowToast.
 */
package com.talsaren.listotv;

import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.VideoView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.Arranque;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReproductorTest extends ConApp {

    /**
     * Reads the caption as plain text; for zapped channels the tests expect the name and the group
     * on two lines.
     */
    private static String cartel(PlayerActivity p) {
        return p.cartel.getText().toString();
    }

    /**
     * Sends only a key-down event; the zapping checks show that the player changes channel on
     * key-down alone.
     */
    private static void tecla(PlayerActivity p, int codigo) {
        p.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
    }

    @Test
    public void playSimple() throws Exception {
        host.abrirParrilla();
        host.puente().play(NOTICIAS, "Noticias 24");
        PlayerActivity p = host.abrirReproductor();
        assertEquals("Noticias 24", cartel(p));
        // 700 ms of real time is enough for the libVLC path to reach the "sonando" step and hide
        // the spinner.
        host.bombear(700);
        assertEquals(View.GONE, p.rueda.getVisibility());
        assertTrue(p.enVlc);
        assertTrue(sesion().contains("paso=sonando"));
        // Advances looper time by 5 s without waiting for real; by then the caption is expected to
        // be hidden.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, p.cartel.getVisibility());
        // The test expects the player to end by itself within two more seconds of pumping.
        host.bombear(2000);
        assertTrue(p.isFinishing());
    }

    @Test
    public void internoTrasFalloDeVlc() throws Exception {
        host.abrirParrilla();
        host.puente().play(NOTICIAS, "Noticias 24");
        PlayerActivity p = host.abrirReproductor();
        // Calling cargarInterno directly plays the part of a libVLC failure and moves playback to
        // the VideoView.
        p.cargarInterno("prueba");
        VideoView v = Arranque.buscar(p, VideoView.class);
        assertEquals(View.VISIBLE, v.getVisibility());
        assertFalse(p.enVlc);
        host.bombear(100);
        assertTrue(sesion().contains("motor=interno"));
        assertTrue(sesion().contains("paso=sonando"));

        // A stream that libVLC cannot open goes to the VideoView; its failure closes with a toast.
        host.puente().play("https://tienda.example/stream/no-existe.ts", "Roto");
        // abrirReproductor takes the grid's next started intent, so this second play builds a new
        // player.
        p = host.abrirReproductor();
        // The host cannot read this stream, so it calls the VideoView's error listener, which is
        // expected to close the player with a toast.
        host.bombear(600);
        assertEquals("https://tienda.example/stream/no-existe.ts",
                shadowOf(Arranque.buscar(p, VideoView.class)).getVideoURIString());
        assertTrue(p.isFinishing());
        assertEquals("No se pudo reproducir este canal.", ShadowToast.getTextOfLatestToast());
        // Neither failure in this test is expected to post an error report.
        assertTrue(servidor.reportes.isEmpty());
    }

    @Test
    public void zapping() throws Exception {
        host.abrirParrilla();
        PlayerActivity p = zap("demo-123", 0);
        assertEquals("Noticias 24\nInformativos", cartel(p));
        tecla(p, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("Cine Clásico\nPelículas", cartel(p));
        // An answer for the channel just left is ignored.
        p.respuestaCanal("noticias", 200, new JSONObject().put("url", NOTICIAS), false);
        assertFalse(p.enVlc);
        assertEquals("", p.urlActual);
        // Cine's stream fails in libVLC: one renewal through the API, then the channel's page.
        host.bombear(1500);
        assertTrue(p.enWeb);
        assertEquals("https://tienda.example/tv/canal/cine?t=demo-123",
                shadowOf(Arranque.buscar(p, WebView.class)).getLastLoadedUrl());
        // Two reports are expected from Cine's libVLC failures before the player falls back to the
        // web page.
        assertEquals(2, servidor.reportes.size());
        tecla(p, KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Noticias 24\nInformativos", cartel(p));
        // A token that the API refuses (403) leaves no stream URL: the web page loads.
        p.token = "caducado";
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        host.bombear(300);
        assertTrue(p.enWeb);
        assertEquals("", p.urlActual);
    }

    @Test
    public void motorWeb() throws Exception {
        host.abrirParrilla();
        PlayerActivity p = zap("demo-123", 1);
        tecla(p, KeyEvent.KEYCODE_CHANNEL_UP);
        host.bombear(1200);
        assertTrue(p.enWeb);
        ShadowWebView web = shadowOf(Arranque.buscar(p, WebView.class));
        // Each 1800 ms of looper time lets the next page poll run; the first poll's script
        // contains click().
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertTrue(web.getLastEvaluatedJavascript().contains("click()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"pulsado\"");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
        assertFalse(web.getLastEvaluatedJavascript().contains("click()"));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"abriendo\"");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"sonando\"");
        assertEquals(View.GONE, p.rueda.getVisibility());
        // Polls stop after "sonando": the count stays at 3 (polls at 1.8, 3.6 and 5.4 s) even
        // after 10 more seconds.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(3, p.intentosWeb);
        // "activar" with a stream URL goes to the internal player.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"activar\"");
        assertFalse(p.enWeb);
        assertEquals(View.VISIBLE, Arranque.buscar(p, VideoView.class).getVisibility());
    }

    @Test
    public void motorWebSinUrl() throws Exception {
        host.abrirParrilla();
        PlayerActivity p = zap("caducado", 0);
        tecla(p, KeyEvent.KEYCODE_DPAD_UP);
        host.bombear(300);
        ShadowWebView web = shadowOf(Arranque.buscar(p, WebView.class));
        // Unrecognised answers poll again, at most 33 times.
        for (int i = 0; i < 40; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1800));
            if (p.intentosWeb > i) web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"\"");
        }
        assertEquals(33, p.intentosWeb);
        // "activar" without a stream URL leaves the page to the user; "error" closes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"activar\"");
        assertTrue(p.enWeb);
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"error\"");
        assertTrue(p.isFinishing());
        assertEquals("No se pudo reproducir este canal.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anuncios() throws Exception {
        host.abrirParrilla();
        PlayerActivity p = zap("demo-123", 0);
        host.bombear(500);
        // The three ad items are expected after 500 ms of pumping.
        assertEquals(3, p.pubItems.size());
        // Each load of the channel shows the next item until it plays.
        JSONObject respuesta = new JSONObject().put("url", NOTICIAS);
        p.respuestaCanal("noticias", 200, respuesta, false);
        assertEquals(View.VISIBLE, p.pub.getVisibility());
        assertEquals("Descarga la app en tu teléfono", p.pub.getText().toString());
        // Within 400 ms the ad is expected to be hidden again.
        host.bombear(400);
        assertEquals(View.GONE, p.pub.getVisibility());
        p.respuestaCanal("noticias", 200, respuesta, false);
        assertEquals("Recomienda Listo TV a un amigo", p.pub.getText().toString());
    }
}
