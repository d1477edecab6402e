package com.talsaren.listotv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Hosts the web grid in a WebView and adds what the web side cannot do itself: the native player,
 * the TV preview, fullscreen video and the update check.
 */
public class MainActivity extends Activity {

    private static final String URL_APP =
            "https://servidor.example/listotv/";
    /**
     * Decides which hosts load inside the app, so it has to stay the host of URL_APP and
     * URL_VERSION or the grid opens in the external browser.
     */
    private static final String HOST_APP = "servidor.example";
    private static final String URL_VERSION =
            "https://servidor.example/listotv/version.json";
    // Solo se ofrece actualizar una vez por proceso.
    private static boolean actualizacionOfrecida = false;

    private WebView webView;
    // View personalizado (vídeo a pantalla completa)
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    // Kept here because WebView.getWebChromeClient() only exists from API 26.
    private WebChromeClient clienteChrome;

    // Previa en vivo de las tarjetas del menú (Android TV) con un VideoView nativo:
    // la WebView le pasa la URL de la previa ya resuelta.
    private FrameLayout previaCaja;
    private VideoView previaVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Comprobación de la sesión anterior al arrancar.
        SesionMortal.comprobarAlArrancar(this);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(
        WindowManager.LayoutParams.FLAG_FULLSCREEN |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_FULLSCREEN |
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );


        FrameLayout contenedor = new FrameLayout(this);
        webView = new WebView(this);
        webView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Foco de D-pad para navegación Android TV
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        contenedor.addView(webView);
        // Caja de la PREVIA: fondo de color que hace de marco alrededor del vídeo.
        previaCaja = new FrameLayout(this);
        // Together with the 3 dp padding, this color shows as a frame around the video.
        previaCaja.setBackgroundColor(0xFF06B6D4);
        int marco = dp(3);
        previaCaja.setPadding(marco, marco, marco, marco);
        previaCaja.setVisibility(View.GONE);
        previaVideo = new VideoView(this);
        previaVideo.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        previaVideo.setFocusable(false); // el D-pad SIGUE en la WebView
        previaVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override public void onPrepared(MediaPlayer mp) {
                mp.setVolume(0f, 0f);    // la previa va sin sonido
                previaVideo.start();
            }
        });
        previaVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override public boolean onError(MediaPlayer mp, int what, int extra) {
                ocultarPrevia();         // falló la previa: se oculta
                return true;
            }
        });
        previaCaja.addView(previaVideo);
        contenedor.addView(previaCaja);
        setContentView(contenedor);

        // Tomar el foco al arrancar para que el D-pad funcione en TV / Fire Stick
        webView.requestFocus();

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);    // localStorage para la web
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);
        // UA identificable de la app.
        s.setUserAgentString(s.getUserAgentString() + " ListoTV-Android/" + SesionMortal.APP_VER);
        // Puente JS → nativo (reproductor y previa).
        webView.addJavascriptInterface(new NativeBridge(), "ListoTVNative");

        // Cliente Web
        webView.setWebViewClient(new WebViewClient() {
            // Si el proceso de render del WebView muere, se contiene (true) y se
            // recarga la parrilla en un WebView nuevo en vez de cerrar la app.
            @Override
            public boolean onRenderProcessGone(WebView view, android.webkit.RenderProcessGoneDetail detail) {
                if (!destruyendo) {
                    // The dead view can't be used again: it leaves the screen and is destroyed,
                    // and the activity is built again with a new WebView that loads the grid.
                    ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    webView = null;
                    recreate();
                }
                // Returning true keeps the app process alive after the renderer dies. This
                // includes onDestroy, where the dead view is left alone instead of being reloaded.
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest req) {
                return handleUrl(req.getUrl());
            }
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }
        });

        // Cliente Chrome: video a pantalla completa
        webView.setWebChromeClient(clienteChrome = new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback cb) {
                // Only one fullscreen view at a time; a second request is turned down at once
                // through its own callback.
                if (customView != null) {
                    cb.onCustomViewHidden();
                    return;
                }
                customView = view;
                customViewCallback = cb;
                // The cast assumes the window's decor view is a FrameLayout.
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                decor.addView(customView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setVisibility(View.GONE);
                // Tomar el foco para que D-pad funcione en el video a pantalla completa
                customView.requestFocus();
            }

            @Override
            public void onHideCustomView() {
                if (customView == null) return;
                FrameLayout decor = (FrameLayout) getWindow().getDecorView();
                decor.removeView(customView);
                customView = null;
                // The callback is cleared after use, so the WebView is told exactly once per
                // fullscreen session.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
                webView.setVisibility(View.VISIBLE);
                // Devolver el foco al WebView al volver
                webView.requestFocus();
            }
        });

        // Descargas http/https: se abren fuera de la app.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, len) -> {
            // Only http/https downloads leave the app; blob:, data: and other schemes are ignored.
            if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                openExternal(Uri.parse(url));
            }
        });

        // Restaurar estado o cargar la app (también cuando el estado no trae la WebView, como
        // tras perder el proceso de render).
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
            webView.loadUrl(URL_APP);
        SesionMortal.paso(this, "parrilla", "", "", "");

        // Actualización simple: comprobar version.json al arrancar (silencioso si
        // no hay red o si ya estás al día). Si hay nueva → ofrece descargar+instalar.
        comprobarActualizacion();
    }

    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    private void mostrarPrevia(String url) {
        if (previaCaja == null || previaVideo == null) return;
        // Esquina SUPERIOR DERECHA, ancho 28% de la pantalla y SIEMPRE 16:9.
        int anchoPantalla = getResources().getDisplayMetrics().widthPixels;
        // Worked example: 1920 px wide gives w = round(537.6) = 538 and h = round(302.6) = 303.
        int w = Math.round(anchoPantalla * 0.28f);
        int h = Math.round(w * 9f / 16f);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h, Gravity.RIGHT | Gravity.TOP);
        int mg = dp(12);
        // Margins only on top and right, matching the gravity.
        lp.setMargins(0, mg, mg, 0);
        previaCaja.setLayoutParams(lp);
        previaCaja.setVisibility(View.VISIBLE);
        previaCaja.bringToFront();       // por encima del WebView
        // Playback starts in onPrepared, muted. A stream error hides the box instead of showing a
        // system dialog.
        previaVideo.setVideoURI(Uri.parse(url));
    }

    private void ocultarPrevia() {
        try { if (previaVideo != null) previaVideo.stopPlayback(); } catch (Exception ignore) { }
        if (previaCaja != null) previaCaja.setVisibility(View.GONE);
    }

    /** true = la URL la manejamos nosotros (externa); false = la carga el WebView (interna). */
    private boolean handleUrl(Uri uri) {
        String scheme = uri.getScheme();
        // A URI with no scheme is left to the WebView.
        if (scheme == null) return false;

        // Esquemas especiales (teléfono, correo, SMS, etc.) → app correspondiente
        if (scheme.equals("tel") || scheme.equals("mailto") || scheme.equals("sms")
                || scheme.equals("smsto") || scheme.equals("whatsapp")
                || scheme.equals("intent") || scheme.equals("market")) {
            openExternal(uri);
            return true;
        }

        // Any other scheme (about:, data:, file: and so on) is also loaded by the WebView.
        if (!scheme.equals("http") && !scheme.equals("https")) return false;

        String host = uri.getHost();
        // An http(s) URL with no host cannot be compared with HOST_APP, so it goes to the system.
        if (host == null) {
            openExternal(uri);
            return true;
        }

        // wa.me / api.whatsapp.com → app de WhatsApp
        if (host.equals("wa.me") || host.equals("api.whatsapp.com")) {
            openExternal(uri);
            return true;
        }

        // Mismo dominio (o subdominios): se carga dentro de la app.
        if (host.equals(HOST_APP)
                || host.endsWith("." + HOST_APP)) {

            return false; // false = la carga el WebView (todo el HTML/JS/CSS/media).
        }

        // Dominios externos → navegador del sistema
        openExternal(uri);
        return true;
    }

    private void openExternal(Uri uri) {
        try {
            // When no app can handle the URI, the user only sees a toast and the page stays where
            // it is.
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No hay una app para abrir este enlace", Toast.LENGTH_SHORT).show();
        }
    }

    // =======================================================================
    // ACTUALIZACIÓN SIMPLE AL ABRIR LA APP
    // Se lee version.json (versionCode, versionName, url, notas). Si indica una
    // versión mayor a la instalada, la app ofrece descargar y el instalador de
    // Android confirma.
    // =======================================================================

    /** versionCode instalado (0 si no se puede leer). */
    private long versionInstalada() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // getLongVersionCode exists only from API 28; older devices read the int field.
            if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
            else return pi.versionCode;
        } catch (Exception e) {
            // A 0 here makes any server versionCode above 0 count as newer.
            return 0;
        }
    }

    /**
     * Written by the dialog on the UI thread and read by the download thread, hence volatile.
     */
    private volatile boolean descargaCancelada = false;
    private boolean destruyendo = false; // true desde onDestroy (frena onRenderProcessGone)

    private void comprobarActualizacion() {
        // Solo una vez por proceso.
        if (actualizacionOfrecida) return;
        // Set before the request, so a failed check is not retried until the process restarts. The
        // field is static, so recreating the activity does not check again.
        actualizacionOfrecida = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker thread; network access on the main thread throws.
                try {
                    // 8 s timeouts and the app's User-Agent; leer closes the stream on every path.
                    HttpURLConnection con = PlayerActivity.abrir(URL_VERSION);
                    if (con.getResponseCode() != 200) return;
                    JSONObject j = new JSONObject(PlayerActivity.leer(con.getInputStream()));
                    // A missing versionCode reads as 0 and is never newer than the installed
                    // version.
                    final long versionServidor = j.optLong("versionCode", 0);
                    final String nombre = j.optString("versionName", "");
                    final String urlApk = j.optString("url", "");
                    final String notas = j.optString("notas", "");

                    // An update with no url is never offered.
                    if (versionServidor > versionInstalada() && urlApk.length() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override public void run() {
                                // Skips the dialog if the activity is finishing, since a dialog
                                // cannot be shown on a window that is going away.
                                if (!isFinishing()) mostrarDialogoActualizacion(nombre, urlApk, notas);
                            }
                        });
                    }
                } catch (Exception e) {
                    // sin red o sin version.json: silencioso, la app sigue normal
                }
            }
        }).start();
    }

    private void mostrarDialogoActualizacion(String nombre, final String urlApk, String notas) {
        String msg = "Hay una versión nueva de Listo TV (" + nombre + "). ¿Actualizar ahora?";
        if (notas != null && notas.length() > 0) msg += "\n\n" + notas;
        new AlertDialog.Builder(this)
                .setTitle("Actualización disponible")
                .setMessage(msg)
                .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        descargarActualizacion(urlApk);
                    }
                })
                .setNegativeButton("Después", null)
                .show();
    }

    /** Descarga el APK a caché CON BARRA DE PROGRESO y, al terminar, abre el instalador. */
    private void descargarActualizacion(final String urlApk) {
        final File destino = new File(getCacheDir(), "listotv-actualizacion.apk");
        // Instance flag shared with the cancel listener; it is reset for every new download.
        descargaCancelada = false;

        // Diálogo con barra + mensaje ("Descargando la actualización… 45%").
        LinearLayout caja = new LinearLayout(this);
        caja.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        caja.setPadding(pad, pad, pad, 0);
        final TextView texto = new TextView(this);
        texto.setText("Descargando la actualización…");
        caja.addView(texto);
        final ProgressBar barra = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        barra.setMax(100);
        // Stays indeterminate until a known size makes a percentage possible.
        barra.setIndeterminate(true);
        LinearLayout.LayoutParams bLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bLp.setMargins(0, dp(16), 0, 0);
        barra.setLayoutParams(bLp);
        caja.addView(barra);

        final AlertDialog dialogo = new AlertDialog.Builder(this)
                .setTitle("Actualizando Listo TV")
                .setView(caja)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override public void onCancel(DialogInterface d) { descargaCancelada = true; }
                })
                .create();
        dialogo.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                java.io.InputStream in = null;
                FileOutputStream out = null;
                try {
                    // Removes any leftover file so the length check below sees only this download.
                    if (destino.exists()) destino.delete();
                    HttpURLConnection con = (HttpURLConnection) new URL(urlApk).openConnection();
                    con.setConnectTimeout(15000);
                    con.setReadTimeout(30000);
                    con.setRequestProperty("User-Agent", "ListoTV-Android/" + SesionMortal.APP_VER);
                    if (con.getResponseCode() != 200) throw new Exception("HTTP " + con.getResponseCode());
                    long total = con.getContentLength(); // -1 si el host no informa tamaño
                    in = con.getInputStream();
                    out = new FileOutputStream(destino);
                    byte[] buf = new byte[65536];
                    long leido = 0; int n;
                    // Cancellation is checked after each read; a chunk read after cancel is
                    // discarded.
                    while ((n = in.read(buf)) > 0 && !descargaCancelada) {
                        out.write(buf, 0, n);
                        leido += n;
                        if (total > 0) {
                            // Long arithmetic, for example 5,242,880 of 20,971,520 bytes gives
                            // 25 %.
                            final int pct = (int) (leido * 100 / total);
                            final long kb = leido / 1024, totKb = total / 1024;
                            runOnUiThread(new Runnable() {
                                @Override public void run() {
                                    barra.setIndeterminate(false);
                                    barra.setProgress(pct);
                                    texto.setText("Descargando la actualización… " + pct
                                            + "% (" + kb + " de " + totKb + " KB)");
                                }
                            });
                        }
                    }
                    out.close(); in.close();
                    // With a known size the file must match it exactly. With an unknown size (-1)
                    // any non-empty file passes and only the signature check remains.
                    ok = !descargaCancelada && destino.length() > 0
                            && (total <= 0 || destino.length() == total);
                } catch (Exception e) { ok = false; }
                // Closed on every path, so a failed read also releases the file and the connection.
                try { if (out != null) out.close(); } catch (Exception e) { }
                try { if (in != null) in.close(); } catch (Exception e) { }
                final boolean okFinal = ok;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        try { dialogo.dismiss(); } catch (Exception e) { }
                        // A cancelled download ends quietly, with no error toast.
                        if (okFinal) instalarApk(destino);
                        else if (!descargaCancelada)
                            Toast.makeText(MainActivity.this,
                                    "No se pudo descargar la actualización. Inténtalo de nuevo al abrir la app.",
                                    Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }

    /**
     * Estado del certificado del archivo descargado vs el de la app instalada.
     * 1 = la MISMA llave, 0 = OTRA llave (no se instala), -1 = no se pudo verificar.
     */
    @SuppressWarnings("deprecation")
    private int estadoCertificado(File apk) {
        try {
            PackageManager pm = getPackageManager();
            // Both flags on API 28+ so primerCertificado can fall back to signatures when
            // signingInfo is empty.
            int flags = Build.VERSION.SDK_INT >= 28
                    ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                    : PackageManager.GET_SIGNATURES;
            PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
            if (info == null) return -1;
            byte[] sig = primerCertificado(info);
            if (sig == null) return -1;
            PackageInfo instalado = pm.getPackageInfo(getPackageName(), flags);
            byte[] miSig = primerCertificado(instalado);
            if (miSig == null) return -1;
            // Compares only the first signer of each package; any read failure above yields -1,
            // never 1.
            return MessageDigest.isEqual(sig, miSig) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    private static byte[] primerCertificado(PackageInfo pi) {
        try {
            Signature[] firmas = null;
            if (Build.VERSION.SDK_INT >= 28 && pi.signingInfo != null) {
                firmas = pi.signingInfo.getApkContentsSigners();
            }
            // antes de API 28, o si signingInfo llega sin firmas: usar signatures
            if (firmas == null || firmas.length == 0) firmas = pi.signatures;
            if (firmas == null || firmas.length == 0) return null;
            // Only the first certificate is used, even if there are several signers.
            return firmas[0].toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Instala un APK desde caché usando FileProvider. Android pide permiso la primera vez.
     *  Solo se instala si tiene el MISMO certificado; si es distinto o no se puede
     *  verificar, se borra y se avisa al usuario. */
    private void instalarApk(File apk) {
        int estado = estadoCertificado(apk);
        // Unverifiable (-1) and foreign-key (0) files are both deleted; only the message differs.
        if (estado < 0) {
            try { apk.delete(); } catch (Exception e) { /* best-effort */ }
            new AlertDialog.Builder(this)
                    .setTitle("No se pudo verificar la descarga")
                    .setMessage("La actualización llegó incompleta y no se pudo comprobar. No se instaló"
                            + " nada y tu versión actual sigue intacta. Cierra y abre la app para intentarlo de nuevo.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        if (estado == 0) {
            try { apk.delete(); } catch (Exception e) { /* best-effort */ }
            new AlertDialog.Builder(this)
                    .setTitle("Actualización rechazada")
                    .setMessage("El archivo descargado NO está firmado con la llave oficial de Listo TV"
                            + " y no se va a instalar. Tu versión actual sigue intacta.")
                    .setPositiveButton("Entendido", null)
                    .show();
            return;
        }
        // From API 26 the user must allow this app as an install source. The verified file waits
        // in apkPendiente and onResume finishes the install.
        if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
            apkPendiente = apk;
            new AlertDialog.Builder(this)
                    .setTitle("Permiso para actualizar")
                    .setMessage("Android pide un permiso único: permitir que Listo TV instale aplicaciones. "
                            + "Te llevo a ese ajuste: activa «Permitir de esta fuente» y vuelve — "
                            + "la instalación continúa sola.")
                    .setPositiveButton("Ir al ajuste", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) {
                            try {
                                startActivity(new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + getPackageName())));
                            } catch (Exception e) {
                                try {
                                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
                                } catch (Exception e2) {
                                    Toast.makeText(MainActivity.this,
                                            "Abre Ajustes → Aplicaciones → Listo TV y permite instalar aplicaciones.",
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    })
                    .setNegativeButton("Ahora no", null)
                    .show();
            return;
        }
        lanzarInstalador(apk);
    }

    /** Abre el instalador del sistema con el APK ya verificado. */
    private void lanzarInstalador(File apk) {
        try {
            // The authority is the package name plus ".fileprovider". The provider registered
            // under it must cover the cache directory, or getUriForFile throws and only the toast
            // appears.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "application/vnd.android.package-archive");
            // The read grant lets the system installer open the content URI; NEW_TASK lets it
            // start in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            Toast.makeText(this, "No se pudo abrir el instalador del sistema.", Toast.LENGTH_LONG).show();
        }
    }

    /** APK ya VERIFICADO esperando el permiso "instalar aplicaciones desconocidas";
     *  se instala solo al volver del ajuste de Android (onResume). */
    private File apkPendiente = null;

    @Override
    public void onBackPressed() {
        // Si hay un video en pantalla completa, primero sal de él llamando
        // directamente a onHideCustomView() del WebChromeClient.
        if (customView != null) {
            // Uses the same exit path as the page, so the callback and the focus handling run here
            // too.
            clienteChrome.onHideCustomView();
            return;
        }
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) webView.saveState(outState);
    }

    @Override
    protected void onPause() {
        // Hides and stops the preview so it does not keep playing behind other screens.
        ocultarPrevia();
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        SesionMortal.salidaLimpiaSiEn(this, "parrilla", "arranque_app");
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
        SesionMortal.paso(this, "parrilla", "", "", "");
        // Volvió de dar el permiso de orígenes desconocidos → instalar el APK que quedó listo.
        if (apkPendiente != null && apkPendiente.exists()
                && (Build.VERSION.SDK_INT < 26 || getPackageManager().canRequestPackageInstalls())) {
            File p = apkPendiente;
            // Cleared before launching, so a later resume does not open the installer again.
            apkPendiente = null;
            lanzarInstalador(p);
        }
        // Si el reproductor se cerró por un fallo hace menos de 15 s, se avisa al
        // usuario de que la app sigue funcionando.
        long ultimoCrash = ListoApp.ultimoFalloReproductor;
        // A 15000 ms window; resetting to 0 shows the notice at most once per failure.
        if (ultimoCrash > 0 && (System.currentTimeMillis() - ultimoCrash) < 15000) {
            ListoApp.ultimoFalloReproductor = 0;
            Toast.makeText(this, "Ese canal cerró el reproductor, pero Listo TV sigue bien. Prueba otro canal.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // isFinishing tells a real exit apart from a configuration change, which also destroys the
        // activity.
        if (isFinishing()) SesionMortal.salidaLimpia(this); // cierre real de la app
        destruyendo = true; // antes de todo: el destroy del WebView NO debe reanimarlo
        ocultarPrevia();
        previaVideo = null;
        previaCaja = null;
        // Destruir el WebView a mano para liberar sus recursos.
        if (webView != null) {
            // Runs after destruyendo is set, so the renderer loss this may trigger is not answered
            // with a reload.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // CAPA NATIVA — reproductor y previa.
    //   play(url, titulo)             → reproducción SIMPLE, una sola URL.
    //   playZap(url, titulo, token, ids, nombres, indice) → modo ZAPPING: lleva la
    //       lista completa + token para cambiar de canal en el reproductor.
    // ------------------------------------------------------------------
    public class NativeBridge {
        /**
         * Lets the page detect that the native bridge exists before calling it.
         */
        @JavascriptInterface
        public boolean disponible() { return true; }

        /**
         * Bridge methods are called off the main thread, so every UI action is posted with
         * runOnUiThread.
         */
        @JavascriptInterface
        public void play(final String url, final String titulo) {
            if (url == null || url.length() == 0) return;
            runOnUiThread(new Runnable() { public void run() {
                Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                i.putExtra("url", url);
                i.putExtra("titulo", titulo == null ? "" : titulo);
                startActivity(i);
            } });
        }

        /**
         * ZAPPING: abre el PlayerActivity con la lista de canales del grupo para
         * cambiar de canal.
         *  @param urlLive     stream del canal actual.
         *  @param tituloCanal nombre del canal por mostrar.
         *  @param token       token del usuario.
         *  @param idsJson     JSON con los ids de los canales del grupo.
         *  @param nombresJson JSON con los nombres, alineados con ids.
         *  @param indice      posición del canal actual dentro del grupo.
         */
        @JavascriptInterface
        public void playZap(final String urlLive, final String tituloCanal, final String token,
                            final String idsJson, final String nombresJson, final int indice) {
            // Without groups, PlayerActivity gets an empty JSON array.
            abrirReproductor(urlLive, tituloCanal, token, idsJson, nombresJson, "[]", indice);
        }

        /**
         * playZap2 = playZap + gruposJson: JSON con el grupo de cada canal, paralelo
         * a los ids. Si es null se pasa "[]".
         */
        @JavascriptInterface
        public void playZap2(final String urlLive, final String tituloCanal, final String token,
                             final String idsJson, final String nombresJson, final String gruposJson,
                             final int indice) {
            abrirReproductor(urlLive, tituloCanal, token, idsJson, nombresJson,
                    gruposJson == null ? "[]" : gruposJson, indice);
        }

        private void abrirReproductor(final String urlLive, final String tituloCanal, final String token,
                                      final String idsJson, final String nombresJson,
                                      final String gruposJson, final int indice) {
            // An empty URL opens nothing. Null strings become "" or "[]", so PlayerActivity always
            // receives string extras.
            if (urlLive == null || urlLive.length() == 0) return;
            runOnUiThread(new Runnable() { public void run() {
                Intent i = new Intent(MainActivity.this, PlayerActivity.class);
                i.putExtra("url", urlLive);
                i.putExtra("titulo", tituloCanal == null ? "" : tituloCanal);
                i.putExtra("token", token != null ? token : "");
                i.putExtra("ids", idsJson == null ? "[]" : idsJson);
                i.putExtra("nombres", nombresJson == null ? "[]" : nombresJson);
                i.putExtra("grupos", gruposJson != null ? gruposJson : "[]");
                i.putExtra("indice", indice);
                startActivity(i);
            } });
        }

        // ================= PREVIA EN VIVO de las tarjetas del menú =================
        // preview(url) muestra la previa arriba a la derecha; stopPreview la oculta.
        @JavascriptInterface
        public void preview(final String url) {
            if (url == null || url.length() == 0) return;
            runOnUiThread(new Runnable() { public void run() {
                // Solo en televisores.
                if (!PlayerActivity.esTelevisionCtx(MainActivity.this)) return;

                mostrarPrevia(url);
            } });
        }

        @JavascriptInterface
        public void stopPreview() {
            runOnUiThread(new Runnable() { public void run() { ocultarPrevia(); } });
        }
    }
}
