/*
 * Replacement for Listo TV's two servers, on 127.0.0.1, with its data in stubs/datos:
 *  - servidor.example: the grid page /listotv/, /listotv/version.json and the APK that it names
 *    (looked up in stubs/datos/listotv, then in the folder given as `descargas`);
 *  - tienda.example: POST /api/tv/error (kept and printed), GET /api/tv/canal?t=&cid= from the
 *    channel table canales.json (403 unknown token, 404 unknown channel), GET /api/tv/pub?t= (a plain
 *    ad stand-in serving pub.json), the channel's web page /tv/canal/{cid}?t= and the streams
 *    /stream/{name}.
 * Redireccion sends the app's https hosts here.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Servidor {

    private static Servidor enMarcha;

    /** Bodies received on /api/tv/error, in order. */
    public final List<JSONObject> reportes = new CopyOnWriteArrayList<>();
    public final Path datos;
    public final Path descargas;
    private final HttpServer http;

    private Servidor(Path datos, Path descargas) throws IOException {
        this.datos = datos;
        this.descargas = descargas;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::atender);
        http.start();
        System.setProperty(Redireccion.PUERTO, String.valueOf(http.getAddress().getPort()));
        Redireccion.instalar();
    }

    /** Starts the replacement once per class loader, with stubs/datos and target/descargas. */
    public static synchronized Servidor arrancar() throws IOException {
        if (enMarcha == null) {
            Path descargas = Path.of("target", "descargas");
            Files.createDirectories(descargas);
            enMarcha = new Servidor(Path.of("stubs", "datos"), descargas);
        }
        return enMarcha;
    }

    private void atender(HttpExchange ex) throws IOException {
        String ruta = ex.getRequestURI().getPath();
        Map<String, String> q = consulta(ex.getRequestURI().getRawQuery());
        int codigo;
        try {
            if (ruta.equals("/api/tv/error") && ex.getRequestMethod().equals("POST")) {
                JSONObject r = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reportes.add(r);
                System.out.println("[tienda] reporte de error: " + r);
                codigo = responder(ex, 200, "application/json", "{\"ok\":true}");
            } else if (ruta.equals("/api/tv/canal")) {
                codigo = canal(ex, q.get("t"), q.get("cid"));
            } else if (ruta.equals("/api/tv/pub")) {
                codigo = archivo(ex, datos.resolve("pub.json"), "application/json");
            } else if (ruta.startsWith("/tv/canal/")) {
                codigo = paginaCanal(ex, ruta.substring("/tv/canal/".length()), q.get("t"));
            } else if (ruta.startsWith("/stream/")) {
                codigo = archivo(ex, datos.resolve("stream").resolve(nombre(ruta)), "video/mp2t");
            } else if (ruta.equals("/listotv/")) {
                codigo = archivo(ex, datos.resolve("listotv/index.html"), "text/html; charset=utf-8");
            } else if (ruta.startsWith("/listotv/")) {
                Path p = datos.resolve("listotv").resolve(nombre(ruta));
                if (!Files.exists(p)) p = descargas.resolve(nombre(ruta));
                codigo = archivo(ex, p, ruta.endsWith(".json") ? "application/json"
                        : "application/vnd.android.package-archive");
            } else {
                codigo = responder(ex, 404, "text/plain", "no existe");
            }
        } catch (Exception e) {
            codigo = responder(ex, 500, "text/plain", String.valueOf(e));
        }
        System.out.println("[servidor] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + codigo);
    }

    private int canal(HttpExchange ex, String token, String cid) throws Exception {
        JSONObject tabla = new JSONObject(Files.readString(datos.resolve("canales.json")));
        if (!conocido(tabla, token)) {
            return responder(ex, 403, "application/json", "{\"error\":\"token desconocido\"}");
        }
        JSONObject c = tabla.getJSONObject("canales").optJSONObject(cid == null ? "" : cid);
        if (c == null) return responder(ex, 404, "application/json", "{\"error\":\"canal desconocido\"}");
        return responder(ex, 200, "application/json", new JSONObject().put("url", c.getString("url")).toString());
    }

    /** The channel's own page: its stream in a <video> with a play button. */
    private int paginaCanal(HttpExchange ex, String cid, String token) throws Exception {
        JSONObject tabla = new JSONObject(Files.readString(datos.resolve("canales.json")));
        JSONObject c = tabla.getJSONObject("canales").optJSONObject(cid);
        String cuerpo;
        if (!conocido(tabla, token)) {
            cuerpo = "<p class=\"activar\">Activa tu licencia para ver este canal.</p>";
        } else if (c == null) {
            cuerpo = "<p class=\"error\">Canal no disponible.</p>";
        } else {
            cuerpo = "<h1>" + c.getString("nombre") + "</h1><video src=\"" + c.getString("url")
                    + "\"></video><button onclick=\"document.querySelector('video').play()\">Ver</button>";
        }
        return responder(ex, 200, "text/html; charset=utf-8",
                "<!doctype html><html><head><meta charset=\"utf-8\"><title>Canal " + cid
                        + "</title></head><body>" + cuerpo + "</body></html>");
    }

    private static boolean conocido(JSONObject tabla, String token) throws Exception {
        JSONArray tokens = tabla.getJSONArray("tokens");
        for (int i = 0; i < tokens.length(); i++) if (tokens.getString(i).equals(token)) return true;
        return false;
    }

    private static String nombre(String ruta) {
        return ruta.substring(ruta.lastIndexOf('/') + 1);
    }

    private static int archivo(HttpExchange ex, Path p, String tipo) throws IOException {
        if (!Files.isRegularFile(p)) return responder(ex, 404, "text/plain", "no existe");
        return responder(ex, 200, tipo, Files.readAllBytes(p));
    }

    private static int responder(HttpExchange ex, int codigo, String tipo, String cuerpo) throws IOException {
        return responder(ex, codigo, tipo, cuerpo.getBytes(StandardCharsets.UTF_8));
    }

    private static int responder(HttpExchange ex, int codigo, String tipo, byte[] cuerpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(cuerpo);
        }
        return codigo;
    }

    private static Map<String, String> consulta(String q) {
        Map<String, String> m = new HashMap<>();
        if (q == null) return m;
        for (String par : q.split("&")) {
            int i = par.indexOf('=');
            if (i > 0) m.put(par.substring(0, i), URLDecoder.decode(par.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }
}
