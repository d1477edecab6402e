/*
 * The start: runs Listo TV in Robolectric, its host, against the Servidor replacement. It launches
 * MainActivity through ListoApp, then does what the web page would do: it calls the bridge
 * ListoTVNative with the steps that the command line gives, and prints what each screen shows.
 * As the device, it moves the activities through their lifecycle, opens the VideoViews' streams
 * (prepared when they can be read, an error when not) and hands the player's poll script the
 * answer that the page would give; sesion-mortal.txt is kept in target/arranque between runs.
 */
package stubs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.talsaren.listotv.MainActivity;
import com.talsaren.listotv.PlayerActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.util.VLCVideoLayout;

import static org.robolectric.Shadows.shadowOf;

public final class Arranque {

    public static void main(String[] args) {
        System.setProperty("listotv.pasos", String.join("\n", args));
        Result r = new JUnitCore().run(Anfitrion.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Robolectric's runner is how the host starts; this runs the steps, it checks nothing. */
    @RunWith(RobolectricTestRunner.class)
    public static class Anfitrion {
        @Test
        public void correr() throws Exception {
            String pasos = System.getProperty("listotv.pasos", "");
            new Arranque().correr(pasos.isEmpty() ? new String[0] : pasos.split("\n"));
        }
    }

    public ActivityController<MainActivity> parrilla;
    public ActivityController<PlayerActivity> reproductor;
    private final Map<VideoView, String> abiertos = new HashMap<>();
    private String ultimoToast, ultimoDialogo, ultimaWeb;
    private ValueCallback<String> respondido;

    void correr(String[] a) throws Exception {
        Servidor.arrancar();
        Path guardado = Path.of("target", "arranque", "sesion-mortal.txt");
        Path sesion = RuntimeEnvironment.getApplication().getFilesDir().toPath().resolve("sesion-mortal.txt");
        if (Files.exists(guardado)) Files.copy(guardado, sesion, StandardCopyOption.REPLACE_EXISTING);
        int i = 0;
        if (i < a.length && a[i].equals("--tv")) {
            RuntimeEnvironment.setQualifiers("+television");
            i++;
        }
        abrirParrilla();
        bombear(800);
        pantalla("arranque");
        while (i < a.length) {
            String paso = a[i++];
            switch (paso) {
                case "play": puente().play(a[i++], a[i++]); abrirReproductor(); break;
                case "zap": puente().playZap2(a[i++], a[i++], a[i++], a[i++], a[i++], a[i++],
                        Integer.parseInt(a[i++])); abrirReproductor(); break;
                case "preview": puente().preview(a[i++]); break;
                case "stopPreview": puente().stopPreview(); break;
                case "tecla": tecla(a[i++]); break;
                case "web": responderWeb(a[i++]); break;
                case "esperar": break;
                case "atras": actual().onBackPressed(); break;
                case "fallo": new Thread(() -> {
                    throw new IllegalStateException("fallo de prueba en el reproductor");
                }).start(); break;
                case "boton": boton(a[i++]); break;
                case "cancelar": ShadowAlertDialog.getLatestAlertDialog().cancel(); break;
                case "permitir": permitirInstalar(); break;
                case "enlace": enlace(a[i++]); break;
                case "apk": hacerApk(a[i++]); break;
                default: throw new IllegalArgumentException("paso desconocido: " + paso);
            }
            bombear(paso.equals("esperar") ? Long.parseLong(a[i++]) : 400);
            pantalla(paso);
        }
        Files.createDirectories(guardado.getParent());
        if (Files.exists(sesion)) Files.copy(sesion, guardado, StandardCopyOption.REPLACE_EXISTING);
    }

    public void abrirParrilla() {
        parrilla = Robolectric.buildActivity(MainActivity.class).setup();
    }

    public MainActivity.NativeBridge puente() {
        return (MainActivity.NativeBridge) shadowOf(buscar(parrilla.get(), WebView.class))
                .getJavascriptInterface("ListoTVNative");
    }

    /** The system's part: the player that the bridge asked for comes to the front. */
    public PlayerActivity abrirReproductor() {
        Intent it = shadowOf(parrilla.get()).getNextStartedActivity();
        if (it == null) return null;
        parrilla.pause().stop();
        reproductor = Robolectric.buildActivity(PlayerActivity.class, it).setup();
        return reproductor.get();
    }

    public Activity actual() {
        return reproductor != null ? reproductor.get() : parrilla.get();
    }

    /** Runs the main looper for ms of real time, playing the device's part as it goes. */
    public void bombear(long ms) throws Exception {
        long antes = System.currentTimeMillis(), fin = antes + ms;
        while (true) {
            long ahora = System.currentTimeMillis();
            dispositivo();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ahora - antes));
            antes = ahora;
            if (ahora >= fin) return;
            Thread.sleep(20);
        }
    }

    private void dispositivo() throws Exception {
        if (reproductor != null && reproductor.get().isFinishing()) {
            reproductor.pause().stop().destroy();
            reproductor = null;
            parrilla.restart().start().resume();
        }
        if (reproductor == null && parrilla.get().isFinishing() && !parrilla.get().isDestroyed()) {
            parrilla.pause().stop().destroy();
            System.out.println("  (Listo TV se cerró)");
        }
        for (VideoView v : todos(actual().getWindow().getDecorView(), VideoView.class)) {
            String uri = shadowOf(v).getVideoURIString();
            if (uri == null || uri.equals(abiertos.get(v))) continue;
            abiertos.put(v, uri);
            boolean legible;
            // A real VideoView calls onPrepared only after its media player has parsed the stream;
            // here any stream whose first byte can be read counts as prepared, and any other
            // stream gets MEDIA_ERROR_IO.
            try (InputStream in = new URL(uri).openStream()) {
                legible = in.read() >= 0;
            } catch (Exception e) {
                legible = false;
            }
            MediaPlayer mp = new MediaPlayer();
            if (legible) shadowOf(v).getOnPreparedListener().onPrepared(mp);
            else shadowOf(v).getOnErrorListener().onError(mp, MediaPlayer.MEDIA_ERROR_UNKNOWN,
                    MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    private void tecla(String nombre) {
        int codigo = nombre.equals("arriba") ? KeyEvent.KEYCODE_DPAD_UP
                : nombre.equals("abajo") ? KeyEvent.KEYCODE_DPAD_DOWN
                : nombre.equals("ch+") ? KeyEvent.KEYCODE_CHANNEL_UP : KeyEvent.KEYCODE_CHANNEL_DOWN;
        actual().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        actual().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /** What the page's script would return to the player's next poll, as soon as it runs. */
    public void responderWeb(String estado) throws Exception {
        WebView w = buscar(reproductor.get(), WebView.class);
        for (int i = 0; i < 150 && shadowOf(w).getLastEvaluatedJavascriptCallback() == respondido; i++) bombear(20);
        respondido = shadowOf(w).getLastEvaluatedJavascriptCallback();
        respondido.onReceiveValue("\"" + estado + "\"");
    }

    private void boton(String texto) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            if (d.getButton(b) != null && texto.contentEquals(d.getButton(b).getText())) {
                d.getButton(b).performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no hay botón " + texto);
    }

    /** The user allows this app to install packages in the settings and comes back. */
    public void permitirInstalar() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        parrilla.pause().resume();
    }

    /**
     * Makes the APK that version.json names in target/descargas: signed with the key of the
     * installed app ("oficial"), with another key ("otra"), or a file that is no APK ("rota").
     */
    public static void hacerApk(String tipo) throws Exception {
        Path dir = Path.of("target", "descargas"), apk = dir.resolve("listotv-1.17.apk");
        Files.createDirectories(dir);
        if (tipo.equals("rota")) {
            Files.writeString(apk, "no es un apk");
            return;
        }
        Path manifiesto = dir.resolve("AndroidManifest.xml");
        Files.writeString(manifiesto, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.talsaren.listotv\" android:versionCode=\"117\" android:versionName=\"1.17\"/>");
        ejecutar("aapt", "package", "-f", "-M", manifiesto.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.toString());
        for (String k : new String[] {"oficial", "otra"}) {
            if (!Files.exists(dir.resolve(k + ".jks"))) {
                ejecutar("keytool", "-genkeypair", "-keystore", dir.resolve(k + ".jks").toString(), "-storepass",
                        "listotv", "-alias", k, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=" + k);
            }
        }
        ejecutar("jarsigner", "-keystore", dir.resolve(tipo + ".jks").toString(), "-storepass", "listotv",
                apk.toString(), tipo);
        // Robolectric's own parser returns null as soon as signatures are asked for (its v1 reader
        // fails on the JVM). As the device's parser, the signer is read here with the JDK's verifying
        // JarFile and given for the file that the app downloads into its cache.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.talsaren.listotv";
        try (JarFile jar = new JarFile(apk.toFile(), true)) {
            JarEntry e = jar.getJarEntry("AndroidManifest.xml");
            jar.getInputStream(e).readAllBytes();
            pi.signatures = new Signature[] {new Signature(
                    e.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0).getEncoded())};
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setPackageArchiveInfo(new File(
                RuntimeEnvironment.getApplication().getCacheDir(), "listotv-actualizacion.apk").getPath(), pi);
        // The installed app carries the official key.
        java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("oficial.jks"))) {
            ks.load(in, "listotv".toCharArray());
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.talsaren.listotv").signatures =
                new Signature[] {new Signature(ks.getCertificate("oficial").getEncoded())};
    }

    private static void ejecutar(String... orden) throws Exception {
        Process p = new ProcessBuilder(orden).redirectErrorStream(true).start();
        String salida = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(String.join(" ", orden) + ": " + salida);
    }

    private void enlace(String url) {
        WebView w = buscar(parrilla.get(), WebView.class);
        boolean fuera = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        System.out.println("  enlace " + url + " -> " + (fuera ? "fuera de la app" : "dentro del WebView"));
    }

    private void pantalla(String paso) throws Exception {
        Activity act = actual();
        System.out.println("== tras «" + paso + "»: " + act.getClass().getSimpleName());
        for (View v : todos(act.getWindow().getDecorView(), View.class)) {
            if (!v.isShown()) continue;
            if (v instanceof VLCVideoLayout) {
                System.out.println("  VLCVideoLayout (libVLC)");
            } else if (v instanceof WebView) {
                String url = shadowOf((WebView) v).getLastLoadedUrl();
                System.out.println("  WebView: " + url + titulo(url));
            } else if (v instanceof VideoView) {
                System.out.println("  VideoView: " + shadowOf((VideoView) v).getVideoURIString());
            } else if (v instanceof ProgressBar) {
                System.out.println("  ProgressBar (cargando)");
            } else if (v instanceof TextView) {
                System.out.println("  TextView: " + ((TextView) v).getText().toString().replace("\n", " / "));
            }
        }
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(ultimoToast)) System.out.println("  Toast: " + toast);
        ultimoToast = toast;
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            String texto = shadowOf(d).getTitle() + " | " + shadowOf(d).getMessage();
            if (!texto.equals(ultimoDialogo)) System.out.println("  Diálogo: " + texto.replace("\n", " "));
            ultimoDialogo = texto;
        }
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (it != null) System.out.println("  Actividad pedida: " + it.getAction() + " " + it.getDataString() + " " + (it.getType() == null ? "" : it.getType()));
    }

    /** What the renderer would show of a page of the replacement: its title. */
    private String titulo(String url) {
        if (url == null || !url.startsWith("https://") || url.equals(ultimaWeb)) return "";
        ultimaWeb = url;
        try (InputStream in = new URL(url).openStream()) {
            String html = new String(in.readAllBytes(), "UTF-8");
            int a = html.indexOf("<title>"), b = html.indexOf("</title>");
            return a < 0 ? "" : "  «" + html.substring(a + 7, b) + "»";
        } catch (Exception e) {
            return "  (" + e + ")";
        }
    }

    public static <T extends View> T buscar(Activity act, Class<T> tipo) {
        return todos(act.getWindow().getDecorView(), tipo).iterator().next();
    }

    public static <T extends View> java.util.List<T> todos(View v, Class<T> tipo) {
        java.util.List<T> lista = new java.util.ArrayList<>();
        if (tipo.isInstance(v)) lista.add(tipo.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lista.addAll(todos(((ViewGroup) v).getChildAt(i), tipo));
        }
        return lista;
    }
}
