/*
 * Drives the grid screen that host.abrirParrilla opens: the WebView loading the app URL, how links
 * and downloads leave it, fullscreen custom views, back handling and recovery after the render
 * process dies, the TV-only video preview, and the update offer. Each test acts through
 * Robolectric shadows and asserts on started intents, toasts, dialogs and the session file. State
 * from one step can carry into the next, so the order of calls inside a test matters.
 */
package com.talsaren.listotv;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Arranque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ParrillaTest extends ConApp {
    private static final String URL_APP = "https://servidor.example/listotv/";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Looked up on every call because a render crash replaces the WebView, as atrasYSalida shows.
     */
    private WebView web() {
        return Arranque.buscar(host.parrilla.get(), WebView.class);
    }

    /**
     * Each call consumes one started intent, so null means nothing was launched since the previous
     * read.
     */
    private String abierto() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getDataString();
    }

    @Test
    public void arranque() throws Exception {
        host.abrirParrilla();
        assertEquals(URL_APP, shadowOf(web()).getLastLoadedUrl());
        // Robolectric's WebView takes no focus; the D-pad setup is what can be seen.
        assertTrue(web().isFocusable() && web().isFocusableInTouchMode());
        assertTrue((host.parrilla.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(host.puente().disponible());
        assertTrue(sesion().contains("paso=parrilla"));
    }

    @Test
    public void enlaces() {
        host.abrirParrilla();
        WebViewClient c = shadowOf(web()).getWebViewClient();
        // The app's own path, a subdomain of its host and about:blank return false and stay inside
        // the WebView.
        assertFalse(c.shouldOverrideUrlLoading(web(), URL_APP + "canales"));
        assertFalse(c.shouldOverrideUrlLoading(web(), "https://cdn.servidor.example/a.js"));
        assertFalse(c.shouldOverrideUrlLoading(web(), "about:blank"));
        assertNull(abierto());
        // Other schemes, other hosts and the malformed "https:/sin-host" return true and are each
        // launched as an intent carrying the exact URL.
        for (String u : new String[] {"tel:5551234", "intent://abrir", "https://wa.me/5551234",
                "https://otro.example/", "https:/sin-host"}) {
            assertTrue(c.shouldOverrideUrlLoading(web(), u));
            assertEquals(u, abierto());
        }
        // With activity checking on, an intent that no activity can handle fails to start, which
        // drives the market: link into the toast path.
        shadowOf(app).checkActivities(true);
        assertTrue(c.shouldOverrideUrlLoading(web(), "market://details?id=x"));
        assertEquals("No hay una app para abrir este enlace", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void descargas() {
        host.abrirParrilla();
        DownloadListener d = shadowOf(web()).getDownloadListener();
        // blob: and data: downloads start nothing; only the https file below is opened outside.
        d.onDownloadStart("blob:https://servidor.example/1", "", "", "", 0);
        d.onDownloadStart("data:text/plain,hola", "", "", "", 0);
        assertNull(abierto());
        d.onDownloadStart("https://servidor.example/guia.pdf", "", "", "application/pdf", 10);
        assertEquals("https://servidor.example/guia.pdf", abierto());
    }

    @Test
    public void pantallaCompleta() {
        host.abrirParrilla();
        WebChromeClient cc = shadowOf(web()).getWebChromeClient();
        View video = new View(host.parrilla.get());
        int[] avisos = {0, 0};
        // avisos counts callbacks per view: a second custom view while one is shown must be
        // refused by calling its own callback once, while the first one's callback fires only when
        // it is hidden.
        cc.onShowCustomView(video, () -> avisos[0]++);
        assertSame(host.parrilla.get().getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, web().getVisibility());
        cc.onShowCustomView(new View(host.parrilla.get()), () -> avisos[1]++);
        assertEquals(1, avisos[1]);
        // Back is pressed while the custom view is up, then onHideCustomView detaches the view,
        // fires the first callback once and shows the WebView again.
        host.parrilla.get().onBackPressed();
        cc.onHideCustomView();
        assertEquals(1, avisos[0]);
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, web().getVisibility());
    }

    @Test
    public void atrasYSalida() throws Exception {
        host.abrirParrilla();
        WebView muerto = web();
        muerto.loadUrl(URL_APP + "#canal");
        // Returning true claims the crash; bombear(100) then runs the posted work that builds the
        // replacement grid.
        assertTrue(shadowOf(muerto).getWebViewClient().onRenderProcessGone(muerto, null));
        host.bombear(100);
        // The dead view is dropped; a new WebView in a new grid loads the app.
        assertTrue(shadowOf(muerto).wasDestroyCalled());
        WebView w = web();
        WebViewClient c = shadowOf(w).getWebViewClient();
        assertEquals(URL_APP, shadowOf(w).getLastLoadedUrl());
        shadowOf(w).setCanGoBack(true);
        host.parrilla.get().onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(host.parrilla.get().isFinishing());
        shadowOf(w).setCanGoBack(false);
        host.parrilla.get().onBackPressed();
        assertTrue(host.parrilla.get().isFinishing());
        w.loadUrl(URL_APP + "#ultimo");
        // After destroy the session file records limpia=1, and a render crash on the old view no
        // longer reloads it, so the last URL stays #ultimo.
        host.parrilla.pause().stop().destroy();
        assertTrue(sesion().contains("limpia=1"));
        c.onRenderProcessGone(w, null);
        assertEquals(URL_APP + "#ultimo", shadowOf(w).getLastLoadedUrl());
    }

    @Test
    public void previa() {
        host.abrirParrilla();
        host.puente().preview(NOTICIAS);
        FrameLayout caja = (FrameLayout) Arranque.buscar(host.parrilla.get(), VideoView.class).getParent();
        assertEquals(View.GONE, caja.getVisibility());
        // The television qualifier changes the UI mode; before it, preview left the box GONE.
        RuntimeEnvironment.setQualifiers("+television");
        host.abrirParrilla();
        VideoView video = Arranque.buscar(host.parrilla.get(), VideoView.class);
        caja = (FrameLayout) video.getParent();
        host.puente().preview(NOTICIAS);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) caja.getLayoutParams();
        assertEquals(View.VISIBLE, caja.getVisibility());
        // The box takes 28% of the screen width at 16:9 on the top right; for a 1920 px wide
        // screen that is 538 by 303.
        assertEquals(Math.round(host.parrilla.get().getResources().getDisplayMetrics().widthPixels * 0.28f), lp.width);
        assertEquals(Math.round(lp.width * 9f / 16f), lp.height);
        assertEquals(Gravity.RIGHT | Gravity.TOP, lp.gravity);
        assertEquals(NOTICIAS, shadowOf(video).getVideoURIString());
        host.puente().stopPreview();
        assertEquals(View.GONE, caja.getVisibility());
        host.puente().preview(NOTICIAS);
        // An error from the player, stopPreview and pausing the Activity each hide the box again.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.GONE, caja.getVisibility());
        host.puente().preview(NOTICIAS);
        host.parrilla.pause();
        assertEquals(View.GONE, caja.getVisibility());
    }

    /**
     * Clears the process flags so the offer can appear, waits 500 ms for the offer dialog, accepts
     * it, waits 800 ms for the download and returns whichever dialog shows next.
     */
    private AlertDialog ofrecerYActualizar() throws Exception {
        nuevoProceso();
        host.abrirParrilla();
        host.bombear(500);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Actualización disponible", shadowOf(d).getTitle());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.bombear(800);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void actualizacion() throws Exception {
        File descarga = new File(app.getCacheDir(), "listotv-actualizacion.apk");
        // Each APK variant is followed by its expected outcome: a verification failure that
        // deletes the download, a download failure once the served file is gone, a rejection, and
        // finally the permission flow.
        Arranque.hacerApk("rota");
        assertEquals("No se pudo verificar la descarga", shadowOf(ofrecerYActualizar()).getTitle());
        assertFalse(descarga.exists());
        Files.delete(Path.of("target", "descargas", "listotv-1.17.apk"));
        ofrecerYActualizar();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo descargar la actualización"));
        Arranque.hacerApk("otra");
        assertEquals("Actualización rechazada", shadowOf(ofrecerYActualizar()).getTitle());
        assertFalse(descarga.exists());
        // Signed with the installed key: the install permission first, then the installer.
        Arranque.hacerApk("oficial");
        AlertDialog permiso = ofrecerYActualizar();
        assertEquals("Permiso para actualizar", shadowOf(permiso).getTitle());
        permiso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // bombear(0) runs the posted work that starts the unknown-sources settings screen.
        host.bombear(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
        host.permitirInstalar();
        // Once installing is allowed, the installer gets the cached APK through the FileProvider
        // content URI with read permission granted.
        Intent instalador = shadowOf(app).getNextStartedActivity();
        assertEquals("content://com.talsaren.listotv.fileprovider/cache/listotv-actualizacion.apk",
                instalador.getDataString());
        assertTrue((instalador.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Offered once per process; with no newer version, nothing.
        ShadowAlertDialog.reset();
        // Reopening in the same process shows nothing because the offer flag is still set; the new
        // process then sees installed version code 117 and finds no newer version.
        host.abrirParrilla();
        nuevoProceso();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(117);
        host.abrirParrilla();
        host.bombear(500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
