/*
 * Plays a live TV channel full screen by trying playback engines in turn, starting from the
 * launching Intent's URL, or from a channel list that the up and down keys step through (zapping).
 * Every load starts with cargarVlc. libVLC events come back through EventosVlc on the main thread.
 * With zapping, a libVLC failure first asks /api/tv/canal once more, then opens the channel's web
 * page, which Sondeo polls every 1.8 s until the page reports error or activar and cargarInterno
 * hands the URL to VideoView. A single URL goes straight from libVLC to VideoView. Each load calls
 * pararMotores first so only one engine flag and view is on, and results posted from background
 * threads check destruida, the engine flag or the current cid before acting.
 */
package com.talsaren.listotv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * Reproductor nativo. Motores: libVLC primero; en zapping se renueva la señal una vez por la API,
 * luego la web del canal y luego el VideoView de Android. Una URL suelta pasa de libVLC directo al
 * VideoView.
 */
public class PlayerActivity extends Activity {

    /** true de onCreate a onDestroy: ListoApp la lee para contener un fallo. */
    static volatile boolean activa = false;
    /**
     * The instance cerrarPorFallo closes. onDestroy clears it only while it still points at
     * itself, so an older instance being destroyed does not wipe a newer one.
     */
    private static volatile PlayerActivity viva;

    // Anuncios: la lista llega en segundo plano (CargarAnuncios).
    final List<String> pubItems = new ArrayList<>();
    /**
     * Rotates through pubItems: empezarCarga advances it on each load, PonerAnuncios resets it to
     * 0, and pintarPub reads it modulo the list size.
     */
    int pubIndice = 0;
    /**
     * Set first thing in onDestroy. Every posted callback checks it, so results that arrive late
     * do not touch players that are already released.
     */
    volatile boolean destruida = false;
    /**
     * Which engine owns the screen. pararMotores clears both, and EventoVlc and Sondeo drop
     * anything that arrives while their flag is off, so a stopped engine cannot start a fallback.
     */
    boolean enVlc = false;
    boolean enWeb = false;
    /**
     * Goes on API calls and the channel page URL; when it is empty, reportarErrorSimple sends
     * nothing.
     */
    String token = "";

    /**
     * Parallel arrays read at indice. They are empty when an extra is missing or is not valid
     * JSON, which turns zapping off.
     */
    private JSONArray ids, nombres, grupos;
    private int indice;
    private boolean zapping;
    private String cid = "", titulo = "", grupo = "";
    /**
     * Stream URL for libVLC and VideoView. cambiarCanal empties it until the API answers for the
     * new channel.
     */
    String urlActual = "";
    private String motor = "";
    /**
     * Why the VideoView fallback was taken; it is appended to that engine's error report.
     */
    private String motivoInterno = "";
    // Primera falla de libVLC en este canal: se renueva la señal por la API una sola vez.
    private boolean renovado = false;
    /**
     * True from empezarCarga until an engine reports playback through ocultarPub; the ad bar only
     * shows while it is true.
     */
    private boolean cargando = false;
    /**
     * Polls made since cargarWeb. The poll stops at 33, about 33 × 1.8 s ≈ 59 s of delays plus
     * script time.
     */
    int intentosWeb = 0;
    /**
     * Once pulsado is true, the poll script stops clicking the page's button.
     */
    private boolean pulsado = false, abriendo = false;

    /**
     * Main-looper handler for the banner fade and the web poll, so both run on the UI thread;
     * onDestroy clears everything it queued.
     */
    private final Handler manejador = new Handler(Looper.getMainLooper());
    private final Runnable desvanecer = new Desvanecer();
    private final Runnable sondeo = new Sondeo();

    private LibVLC libVlc;
    private MediaPlayer vlc;
    private VLCVideoLayout capaVlc;
    private WebView web;
    private VideoView video;
    TextView cartel, pub;
    ProgressBar rueda;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so cerrarPorFallo can reach this instance as soon as it exists.
        activa = true;
        viva = this;

        // Window features must be requested before setContentView, which comes later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        urlActual = texto(in.getStringExtra("url"));
        titulo = texto(in.getStringExtra("titulo"));
        token = texto(in.getStringExtra("token"));
        // A missing or invalid extra gives an empty array here rather than an exception.
        ids = arreglo(in.getStringExtra("ids"));
        nombres = arreglo(in.getStringExtra("nombres"));
        grupos = arreglo(in.getStringExtra("grupos"));
        indice = in.getIntExtra("indice", 0);
        // An empty ids list means single-URL mode: no channel keys, no API renewal and no web
        // engine.
        zapping = ids.length() > 0;
        if (zapping) {
            // The empty-string default covers an indice outside the array.
            cid = ids.optString(indice, "");
            grupo = grupos.optString(indice, "");
        }

        // FrameLayout draws later children on top: the VLC layer, the web page, VideoView, the
        // spinner, the title banner and the ad bar at the bottom.
        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);
        capaVlc = new VLCVideoLayout(this);
        raiz.addView(capaVlc, lleno(Gravity.CENTER));
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page's video start without a tap, which the poll relies on.
        s.setMediaPlaybackRequiresUserGesture(false);
        // With its own WebViewClient the WebView keeps the page's navigation inside itself instead
        // of handing it to a browser.
        web.setWebViewClient(new WebViewClient());
        web.setVisibility(View.GONE);
        raiz.addView(web, lleno(Gravity.CENTER));
        video = new VideoView(this);
        video.setVisibility(View.GONE);
        video.setOnPreparedListener(mp -> {
            rueda.setVisibility(View.GONE);
            ocultarPub();
            cargaOk();
        });
        // Returning true marks the error as handled, so VideoView neither shows its own error
        // dialog nor calls a completion listener.
        video.setOnErrorListener((mp, what, extra) -> {
            fallaInterno(what, "el reproductor interno falló (" + what + "/" + extra + ") tras: "
                    + motivoInterno);
            return true;
        });
        raiz.addView(video, lleno(Gravity.CENTER));
        rueda = new ProgressBar(this);
        raiz.addView(rueda, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        cartel = new TextView(this);
        cartel.setTextColor(Color.WHITE);
        // About 80% opaque black (0xCC of 0xFF) behind white text.
        cartel.setBackgroundColor(0xCC000000);
        cartel.setTextSize(22);
        cartel.setPadding(dp(16), dp(10), dp(16), dp(10));
        FrameLayout.LayoutParams lpCartel = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT);
        lpCartel.setMargins(dp(24), dp(24), 0, 0);
        raiz.addView(cartel, lpCartel);
        pub = new TextView(this);
        pub.setTextColor(Color.BLACK);
        pub.setBackgroundColor(0xFFFACC15);
        pub.setGravity(Gravity.CENTER);
        pub.setPadding(dp(12), dp(8), dp(12), dp(8));
        pub.setVisibility(View.GONE);
        raiz.addView(pub, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(raiz);

        // LibVLC with no extra options. The player draws into capaVlc without a display manager,
        // subtitles or a TextureView.
        libVlc = new LibVLC(this, new ArrayList<String>());
        vlc = new MediaPlayer(libVlc);
        vlc.attachViews(capaVlc, null, false, false);
        vlc.setEventListener(new EventosVlc());

        // The ad list loads alongside the first channel; if it arrives mid-load, PonerAnuncios
        // shows it at once.
        new Thread(new CargarAnuncios()).start();
        // The first load is always libVLC with the Intent's URL, even in zapping mode.
        cargarVlc(urlActual);
    }

    private static String texto(String s) { return s == null ? "" : s; }

    private static JSONArray arreglo(String json) {
        try { return new JSONArray(json); } catch (Exception e) { return new JSONArray(); }
    }

    private static FrameLayout.LayoutParams lleno(int gravedad) {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravedad);
    }

    /**
     * Converts dp to pixels, rounding: at density 2.0, dp(16) gives 32.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /** true en un televisor (modo de interfaz TV). */
    static boolean esTelevisionCtx(Context ctx) {
        // uiMode also carries the night-mode bits, so only the type bits are compared.
        int modo = ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
        return modo == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /** Cierra la reproductora viva desde cualquier hilo (ListoApp, tras un fallo). */
    static void cerrarPorFallo() {
        // Reads the volatile once so the null check and the call use the same instance even if
        // onDestroy runs meanwhile.
        final PlayerActivity p = viva;
        if (p != null) p.runOnUiThread(p::finish);
    }

    // ------------------------------------------------------------------
    // Cargas
    // ------------------------------------------------------------------

    /** Común a cada carga: cartel, rueda, siguiente anuncio y paso de la sesión. */
    private void empezarCarga(String nuevoMotor) {
        motor = nuevoMotor;
        cargando = true;
        mostrarCartel();
        rueda.setVisibility(View.VISIBLE);
        // With three ads and pubIndice 0, successive loads show ads 1, 2, 0, 1 and so on.
        if (!pubItems.isEmpty()) pubIndice = (pubIndice + 1) % pubItems.size();
        pintarPub();
        SesionMortal.paso(this, "cargando", cid, motor, token);
    }

    private void pararMotores() {
        // Loading about:blank stops the page's media. This runs only while the web engine was
        // active, and before its flag is cleared.
        if (enWeb) web.loadUrl("about:blank");
        enVlc = false;
        enWeb = false;
        vlc.stop();
        capaVlc.setVisibility(View.GONE);
        // Drops a pending poll so a stopped web page is not queried again.
        manejador.removeCallbacks(sondeo);
        web.setVisibility(View.GONE);
        video.stopPlayback();
        video.setVisibility(View.GONE);
    }

    private void cargarVlc(String url) {
        pararMotores();
        enVlc = true;
        capaVlc.setVisibility(View.VISIBLE);
        empezarCarga("vlc");
        Media m = new Media(libVlc, Uri.parse(url));
        vlc.setMedia(m);
        // The usual libVLC pattern: the player keeps its own reference after setMedia, so this one
        // can be released right away.
        m.release();
        vlc.play();
    }

    /** La web del canal; Sondeo la sondea cada 1,8 s. */
    private void cargarWeb() {
        pararMotores();
        enWeb = true;
        // Fresh poll state for each page load. The first poll runs 1.8 s after the page starts
        // loading.
        intentosWeb = 0;
        pulsado = false;
        abriendo = false;
        web.setVisibility(View.VISIBLE);
        empezarCarga("web");
        web.loadUrl(SesionMortal.SITIO + "/tv/canal/" + cid + "?t=" + token);
        manejador.postDelayed(sondeo, 1800);
    }

    /** Sondeo de la web: pulsa una vez su botón de reproducir y dice en qué estado está. */
    void sondearWeb(ValueCallback<String> respuesta) {
        intentosWeb++;
        // The script answers in priority order: error, activar, sonando (video unpaused with time
        // > 0), a one-time button click as pulsado, abriendo (readyState below 3,
        // HAVE_FUTURE_DATA), otherwise an empty string. evaluateJavascript returns the value
        // JSON-encoded, so RespuestaSondeo compares quoted strings.
        web.evaluateJavascript("(function(){var v=document.querySelector('video');"
                + "if(document.querySelector('.error'))return 'error';"
                + "if(document.querySelector('.activar'))return 'activar';"
                + "if(v&&!v.paused&&v.currentTime>0)return 'sonando';"
                + (pulsado ? "" : "var b=document.querySelector('button');if(b){b.click();return 'pulsado';}")
                + "return v&&v.readyState<3?'abriendo':'';})()", respuesta);
    }

    /** Reproductor interno de Android (VideoView) con la URL de la señal. */
    void cargarInterno(String motivo) {
        // Poll callbacks can reach here after the Activity is gone, hence the guard.
        if (destruida) return;
        pararMotores();
        motivoInterno = motivo;
        // Without a URL, for example when the API gave none and the page asked for activation,
        // there is nothing to play, so it reports and closes.
        if (urlActual.length() == 0) {
            fallaInterno(0, "no hay URL para el reproductor interno tras: " + motivo);
            return;
        }
        video.setVisibility(View.VISIBLE);
        empezarCarga("interno");
        video.setVideoURI(Uri.parse(urlActual));
        video.start();
    }

    /**
     * End of the fallback chain: reports with engine interno, shows a toast and closes the
     * Activity.
     */
    private void fallaInterno(int codigo, String mensaje) {
        reportarErrorSimple("interno", "ErrorInterno", codigo, mensaje);
        Toast.makeText(this, "No se pudo reproducir este canal.", Toast.LENGTH_LONG).show();
        finish();
    }

    /** libVLC falló o la señal en vivo terminó. */
    private void fallaVlc() {
        if (destruida) return;
        // A single URL has no API or page to fall back on, so it goes straight to VideoView.
        if (!zapping) {
            cargarInterno("libVLC no pudo con la señal");
            return;
        }
        // First failure on a channel asks the API again with esRenovacion true, which keeps
        // renovado set. If the renewed URL also fails, the web page loads. If the renewal returns
        // no URL, respuestaCanal opens the web page directly.
        if (!renovado) {
            renovado = true;
            pararMotores();
            // The spinner stays up while the API is asked again.
            rueda.setVisibility(View.VISIBLE);
            pedirCanal(true);
        } else {
            cargarWeb();
        }
    }

    void cargaOk() {
        SesionMortal.latido(this, motor, cid);
    }

    // ------------------------------------------------------------------
    // Zapping
    // ------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (zapping) {
            // Up and channel-up go forward, down and channel-down go back; other keys take the
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
                cambiarCanal(1);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
                cambiarCanal(-1);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void cambiarCanal(int paso) {
        int n = ids.length();
        // Wraps both ways, because Java's % keeps the dividend's sign. With n = 5, indice 4 plus 1
        // gives 0, and indice 0 minus 1 gives ((-1 % 5) + 5) % 5 = 4. This is reached only with
        // zapping, so n > 0.
        indice = ((indice + paso) % n + n) % n;
        // The old channel stops at once, and the new title and spinner show while the API answers.
        pararMotores();
        cid = ids.optString(indice, "");
        titulo = nombres.optString(indice, "");
        grupo = grupos.optString(indice, "");
        // La URL del canal anterior ya no vale para el interno.
        urlActual = "";
        mostrarCartel();
        rueda.setVisibility(View.VISIBLE);
        pedirCanal(false);
    }

    private void pedirCanal(boolean esRenovacion) {
        new Thread(new ConsultaCanal(cid, esRenovacion)).start();
    }

    /** Respuesta de /api/tv/canal: con URL → libVLC; sin ella → la web del canal. */
    void respuestaCanal(String deCid, int codigo, JSONObject json, boolean esRenovacion) {
        // Un canal que ya se dejó no cuenta.
        if (destruida || !cid.equals(deCid)) return;
        // A fresh channel pick re-arms the single renewal; a renewal's own answer keeps renovado
        // true so the next failure goes to the web page.
        if (!esRenovacion) renovado = false;
        // Any code other than 200, unreadable JSON, or no url field leaves an empty URL, which
        // leads to the web page.
        urlActual = codigo == 200 && json != null ? json.optString("url", "") : "";
        if (urlActual.length() > 0) cargarVlc(urlActual);
        else cargarWeb();
    }

    // ------------------------------------------------------------------
    // Cartel, anuncios y reportes
    // ------------------------------------------------------------------

    private void mostrarCartel() {
        cartel.setText(grupo.length() > 0 ? titulo + "\n" + grupo : titulo);
        // Cancels a running fade and restores full opacity, then restarts the 4 s timer, so rapid
        // channel changes keep the banner readable.
        cartel.animate().cancel();
        cartel.setAlpha(1f);
        cartel.setVisibility(View.VISIBLE);
        manejador.removeCallbacks(desvanecer);
        manejador.postDelayed(desvanecer, 4000);
    }

    /** Muestra el anuncio actual mientras carga un canal. */
    void pintarPub() {
        if (!cargando || pubItems.isEmpty()) {
            pub.setVisibility(View.GONE);
            return;
        }
        // The modulo keeps the index in range when a new, shorter list has replaced the old one.
        pub.setText(pubItems.get(pubIndice % pubItems.size()));
        pub.setVisibility(View.VISIBLE);
    }

    private void ocultarPub() {
        // Clearing cargando means a late-arriving ad list will not bring the bar back during
        // playback.
        cargando = false;
        pub.setVisibility(View.GONE);
    }

    /** Manda a /api/tv/error el JSON de SesionMortal con modo = motor; solo con token. */
    void reportarErrorSimple(String motorFallo, String clase, int codigo, String mensaje) {
        if (token.length() == 0) return;
        // The thread captures only the application context and copies of token and cid taken now,
        // not the Activity, so a later channel change does not alter the report.
        final Context app = getApplicationContext();
        final String t = token, c = cid;
        new Thread(() -> SesionMortal.enviar(app, t, c, motorFallo, "reproductor", clase, codigo,
                mensaje, "")).start();
    }

    static HttpURLConnection abrir(String url) throws java.io.IOException {
        // 8 s connect and read timeouts, plus a User-Agent carrying the app version. The caller
        // reads the response.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(8000);
        con.setReadTimeout(8000);
        con.setRequestProperty("User-Agent", "ListoTV-Android/" + SesionMortal.APP_VER);
        return con;
    }

    static String leer(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        try {
            while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        } finally {
            in.close();
        }
        return bos.toString("UTF-8");
    }

    @Override
    protected void onDestroy() {
        // Set before anything is released, so runnables already queued from libVLC, the API or the
        // poll return early.
        destruida = true;
        if (viva == this) {
            viva = null;
            activa = false;
        }
        // Engines are stopped before the players are released; the player is released before the
        // LibVLC instance that created it.
        pararMotores();
        manejador.removeCallbacksAndMessages(null);
        vlc.detachViews();
        vlc.release();
        libVlc.release();
        web.destroy();
        super.onDestroy();
    }

    // ------------------------------------------------------------------
    // Tareas: cartel, anuncios, canal, eventos de libVLC y sondeo de la web
    // ------------------------------------------------------------------

    /**
     * Fades the title banner out; OcultarCartel then sets it GONE.
     */
    private class Desvanecer implements Runnable {
        @Override public void run() {
            // A 600 ms fade to transparent, 4 s after mostrarCartel.
            cartel.animate().alpha(0f).setDuration(600).withEndAction(new OcultarCartel());
        }

        private class OcultarCartel implements Runnable {
            @Override public void run() {
                // Hides the title banner; GONE, unlike INVISIBLE, also frees its layout space.
                cartel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fetches the ad list from the store API on a thread and posts PonerAnuncios with it. A
     * failed fetch leaves the list as it was.
     */
    private class CargarAnuncios implements Runnable {
        @Override public void run() {
            try {
                // Expects a JSON object whose pub array holds the ad texts; the token is
                // URL-encoded.
                JSONArray lista = new JSONObject(leer(abrir(SesionMortal.SITIO
                        + "/api/tv/pub?t=" + URLEncoder.encode(token, "UTF-8")).getInputStream()))
                        .getJSONArray("pub");
                List<String> remotos = new ArrayList<>();
                for (int i = 0; i < lista.length(); i++) remotos.add(lista.getString(i));
                // The list is built off the UI thread and swapped in on it, which is the only
                // thread that touches pubItems.
                runOnUiThread(new PonerAnuncios(remotos));
            } catch (Exception e) { /* sin anuncios */ }
        }

        private class PonerAnuncios implements Runnable {
            final List<String> remotos;
            PonerAnuncios(List<String> l) {
                this.remotos = l;
            }
            @Override public void run() {
                pubItems.clear();
                pubItems.addAll(remotos);
                // A new list restarts the rotation at its first ad and shows it if a load is still
                // under way.
                pubIndice = 0;
                pintarPub();
            }
        }
    }

    /**
     * Asks /api/tv/canal for a channel's stream on a thread and posts ResultadoConsulta with the
     * response code and JSON (0 and null when the API cannot be reached).
     */
    private class ConsultaCanal implements Runnable {
        final String cidPedido;
        final boolean esRenovacion;
        ConsultaCanal(String cid, boolean esRenovacion) {
            this.cidPedido = cid;
            this.esRenovacion = esRenovacion;
        }
        @Override public void run() {
            // 0 and null remain when the connection or the parse fails.
            int codigo = 0;
            JSONObject respuesta = null;
            try {
                HttpURLConnection con = abrir(SesionMortal.SITIO + "/api/tv/canal?t="
                        + URLEncoder.encode(token, "UTF-8") + "&cid=" + URLEncoder.encode(cidPedido, "UTF-8"));
                codigo = con.getResponseCode();
                // Error bodies are read too, so the JSON of a 4xx reply is still parsed, though
                // respuestaCanal only takes a URL from a 200.
                respuesta = new JSONObject(leer(
                        codigo < 400 ? con.getInputStream() : con.getErrorStream()));
            } catch (Exception e) { /* sin respuesta legible */ }
            // Posted even after a failure, so respuestaCanal still runs and moves on to the web
            // page.
            runOnUiThread(new ResultadoConsulta(codigo, respuesta));
        }

        /**
         * Carries the response code and JSON as final fields so they can cross to the main thread.
         */
        private class ResultadoConsulta implements Runnable {
            final int codigoF;
            final JSONObject respuestaF;
            ResultadoConsulta(int c, JSONObject r) {
                this.codigoF = c;
                this.respuestaF = r;
            }
            @Override public void run() {
                // Passes them on with the channel asked for and esRenovacion, which the outer
                // instance holds.
                respuestaCanal(cidPedido, codigoF, respuestaF, esRenovacion);
            }
        }
    }

    /**
     * libVLC's events arrive on its own thread; EventoVlc handles them on the main thread.
     */
    private class EventosVlc implements MediaPlayer.EventListener {
        @Override public void onEvent(MediaPlayer.Event evento) {
            runOnUiThread(new EventoVlc(evento));
        }

        private class EventoVlc implements Runnable {
            final MediaPlayer.Event evento;
            EventoVlc(MediaPlayer.Event e) {
                this.evento = e;
            }
            @Override public void run() {
                // Drops events once the Activity is destroyed or after another engine has taken
                // over from libVLC.
                if (destruida || !enVlc) return;
                switch (evento.type) {
                    case MediaPlayer.Event.Playing: {
                        ocultarPub();
                        rueda.setVisibility(View.GONE);
                        cargaOk();
                        break;
                    }
                    case MediaPlayer.Event.EndReached: {
                        // With a single URL (no zapping), the end of the stream closes the Activity.
                        // Otherwise the end is reported and handled like an error.
                        if (!zapping) {
                            ocultarPub();
                            finish();
                            break;
                        }
                        reportarErrorSimple("vlc", "EstadoTerminado", 0,
                                "la señal en vivo terminó en libVLC");
                        fallaVlc();
                        break;
                    }
                    case MediaPlayer.Event.EncounteredError: {
                        reportarErrorSimple("vlc", "EncounteredError", 0,
                                "libVLC no pudo con la señal");
                        fallaVlc();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The web engine's poll: counts, then runs the poll script; RespuestaSondeo reads its answer.
     */
    private class Sondeo implements Runnable {
        @Override public void run() {
            // Stops the poll chain once the web engine is no longer active.
            if (destruida || !enWeb) return;
            sondearWeb(new RespuestaSondeo());
        }

        private class RespuestaSondeo implements ValueCallback<String> {
            @Override public void onReceiveValue(String r) {
                if (destruida || !enWeb) return;
                if ("\"sonando\"".equals(r)) {
                    ocultarPub();
                    rueda.setVisibility(View.GONE);
                    manejador.removeCallbacks(sondeo);
                    return;
                }
                if ("\"pulsado\"".equals(r)) {
                    // Remembers the click so the next poll checks state without clicking again.
                    pulsado = true;
                } else if ("\"abriendo\"".equals(r)) {
                    abriendo = true;
                } else if ("\"error\"".equals(r)) {
                    cargarInterno("la web también marcó el canal como no disponible");
                    return;
                } else if ("\"activar\"".equals(r)) {
                    // Activation requested with no stream URL: polling and the spinner stop,
                    // leaving the page on screen.
                    if (urlActual.length() == 0) {
                        rueda.setVisibility(View.GONE);
                        manejador.removeCallbacks(sondeo);
                        return;
                    }
                    cargarInterno("la web pidió activar la licencia");
                    return;
                }
                // Al llegar al límite de 33 intentos se deja de comprobar; si no, se vuelve a mirar en 1,8 s.
                if (intentosWeb >= 33) {
                    rueda.setVisibility(View.GONE);
                    manejador.removeCallbacks(sondeo);
                    return;
                }
                // Schedules the next poll, keeping one pending poll at a time.
                manejador.postDelayed(sondeo, 1800);
            }
        }
    }
}
