package com.talsaren.listotv;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Caja negra de la sesión.
 *
 * Guarda en un archivo de líneas k=v el último paso de la sesión. Si el siguiente
 * arranque la encuentra sin marca de salida limpia, manda el error a /api/tv/error
 * como "MuerteDeSesion".
 */
public final class SesionMortal {

    /**
     * The file is stored in the app's private files directory. A ".tmp" sibling is used while
     * writing.
     */
    private static final String ARCHIVO = "sesion-mortal.txt";
    static final String SITIO = "https://tienda.example";

    public static final String APP_VER = "1.16";

    /**
     * CERROJO serialises every read-modify-write of the file.
     */
    private static final Object CERROJO = new Object();
    /**
     * This flag is static, so the startup check runs once per process, not once per Activity.
     */
    private static boolean yaComprobado = false;

    private SesionMortal() {}

    private static File archivo(Context contexto) {
        return new File(contexto.getFilesDir(), ARCHIVO);
    }

    /**
     * Returns an empty map if the file is missing. A read error returns whatever was parsed before
     * it.
     */
    private static Map<String, String> leer(Context contexto) {
        Map<String, String> datos = new HashMap<>();
        File f = archivo(contexto);
        if (!f.exists()) return datos;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String linea;
            while ((linea = br.readLine()) != null) {
                int igual = linea.indexOf('=');
                // A value of igual > 0 skips lines without '=' and lines with an empty key. For
                // repeated keys, the last one wins.
                if (igual > 0) {
                    datos.put(linea.substring(0, igual).trim(),
                            linea.substring(igual + 1).trim());
                }
            }
        } catch (Exception ignorado) {
        } finally {
            try { if (br != null) br.close(); } catch (Exception ignorado) {}
        }
        return datos;
    }

    /**
     * Any failure is swallowed, so the file may stay as it was before.
     */
    private static void escribir(Context contexto, Map<String, String> datos) {
        // Se escribe a un .tmp y se renombra: así un corte a mitad no deja el archivo a medias.
        File tmp = new File(contexto.getFilesDir(), ARCHIVO + ".tmp");
        File f = archivo(contexto);
        try {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : datos.entrySet()) {
                // A null value is stored as an empty string.
                String valor = e.getValue() == null ? "" : e.getValue();
                // Una sola línea por clave; si por lo que sea entra un salto, se aplana.
                valor = valor.replace('\n', ' ').replace('\r', ' ');
                sb.append(e.getKey()).append('=').append(valor).append('\n');
            }
            try (FileOutputStream osTmp = new FileOutputStream(tmp)) {
                osTmp.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            }
            // renameTo reports failure by returning false rather than throwing.
            if (!tmp.renameTo(f)) {
                // Si el rename falla, se escribe directo.
                try (FileOutputStream os = new FileOutputStream(f)) {
                    os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                }
                tmp.delete();
            }
        } catch (Exception ignorado) {
        }
    }

    /**
     * Marca en qué paso está la sesión y la deja como no cerrada ("limpia" = 0).
     */
    public static void paso(Context contexto, String etapa, String cid, String motor, String token) {
        // Merges into the stored map. A null cid, or an empty motor or token, keeps the previous
        // value.
        synchronized (CERROJO) {
            Map<String, String> datos = leer(contexto);
            datos.put("paso", etapa == null ? "" : etapa);
            if (cid != null) datos.put("cid", cid);
            if (motor != null && motor.length() > 0) datos.put("motor", motor);
            if (token != null && token.length() > 0) datos.put("token", token);
            // Every step reopens the session as unclean until salidaLimpia is called.
            datos.put("limpia", "0");
            datos.put("ts", String.valueOf(System.currentTimeMillis()));
            datos.put("app", APP_VER);
            escribir(contexto, datos);
        }
    }

    /**
     * Latido: marca el paso "sonando" con el motor y el canal actuales.
     */
    public static void latido(Context contexto, String motor, String cid) {
        // The token is null here, so the stored token is kept.
        paso(contexto, "sonando", cid, motor, null);
    }

    /**
     * Marca "salida limpia" para la sesión en curso. Si no hay sesión guardada, no hace nada.
     */
    public static void salidaLimpia(Context contexto) {
        synchronized (CERROJO) {
            Map<String, String> datos = leer(contexto);
            // With no stored session, nothing is written and no file is created.
            if (datos.isEmpty()) return;
            datos.put("limpia", "1");
            datos.put("ts", String.valueOf(System.currentTimeMillis()));
            escribir(contexto, datos);
        }
    }

    /**
     * Igual que salidaLimpia, pero solo si la sesión está en uno de estos pasos.
     */
    public static void salidaLimpiaSiEn(Context contexto, String... pasos) {
        synchronized (CERROJO) {
            Map<String, String> datos = leer(contexto);
            String actual = datos.get("paso");
            // If no step is stored, the file is left untouched.
            if (actual == null) return;
            for (String esperado : pasos) {
                if (esperado.equals(actual)) {
                    datos.put("limpia", "1");
                    datos.put("ts", String.valueOf(System.currentTimeMillis()));
                    escribir(contexto, datos);
                    return;
                }
            }
        }
    }

    /**
     * Comprueba una sola vez por proceso si la sesión anterior terminó sin salida limpia.
     * Si es así, la marca como cerrada y manda el aviso desde un hilo aparte, con hasta
     * ocho intentos separados por 8 s.
     */
    public static void comprobarAlArrancar(Context contexto) {
        // Marks the session clean before any send. A failed report is therefore never retried on a
        // later launch.
        final Map<String, String> muerta;
        synchronized (CERROJO) {
            if (yaComprobado) return;
            yaComprobado = true;
            muerta = leer(contexto);
            if (muerta.isEmpty()) return;                    // no hay sesión guardada
            if ("1".equals(muerta.get("limpia"))) return;    // la sesión anterior se cerró bien
            String paso = muerta.get("paso");
            if (paso == null || paso.length() == 0) return;
            muerta.put("limpia", "1");                        // se notifica una sola vez
            escribir(contexto, muerta);
        }
        // The file is already marked clean at this point. A missing token drops the report for
        // good.
        final String token = muerta.get("token");
        if (token == null || token.length() == 0) return;    // sin token no se avisa
        // Uses the application context so the thread does not hold on to the caller.
        final Context app = contexto.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                long ts = 0;
                try { ts = Long.parseLong(muerta.get("ts")); } catch (Exception ignorado) {}
                // For example, ts from 12 500 ms ago gives 12. A missing or bad ts gives -1 and
                // the "hace" part is omitted. Math.max guards against the clock going backwards.
                long haceSeg = ts > 0 ? Math.max(0, (System.currentTimeMillis() - ts) / 1000) : -1;
                String paso = muerta.get("paso");
                String cid = muerta.get("cid");
                String motor = muerta.get("motor");
                String mensaje = "La sesión anterior terminó sin cierre limpio: el proceso murió. "
                        + "Último paso: " + paso
                        + (motor != null && motor.length() > 0 ? " · motor: " + motor : "")
                        + (haceSeg >= 0 ? " · hace " + haceSeg + " s" : "");
                String causa = "paso=" + paso + "; motor=" + (motor == null ? "" : motor)
                        + "; ts=" + ts;
                // Makes up to 8 sends with 7 waits of 8 s, so 56 s of sleep plus up to 12 s of
                // timeouts per try.
                for (int i = 0; i < 8; i++) {
                    if (i > 0) {
                        // An interrupt stops all remaining retries.
                        try { Thread.sleep(8000); } catch (InterruptedException ex) { return; }
                    }
                    if (enviar(app, token, cid == null ? "" : cid, "", "muerte_sesion",
                            "MuerteDeSesion", 0, mensaje, causa)) return;
                }
            }
        }).start();
    }

    /**
     * Returns true only on HTTP 200. Any other code or any exception returns false, so the caller
     * retries. PlayerActivity sends its player errors through it too.
     */
    static boolean enviar(Context contexto, String token, String cid, String modo, String etapa,
                          String clase, int codigoFallo, String mensaje, String causa) {
        HttpURLConnection con = null;
        try {
            JSONObject j = new JSONObject();
            j.put("t", token);
            j.put("cid", cid);
            j.put("modo", modo);
            j.put("etapa", etapa);
            j.put("clase", clase);
            j.put("codigo", codigoFallo);
            j.put("codigo_nombre", "");
            j.put("mensaje", mensaje);
            j.put("causa", causa);
            j.put("decodificador", "");
            j.put("dispositivo", Build.MANUFACTURER + " " + Build.MODEL);
            j.put("android", Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")");
            j.put("app", APP_VER);
            byte[] cuerpo = j.toString().getBytes(StandardCharsets.UTF_8);

            con = (HttpURLConnection)
                    new URL(SITIO + "/api/tv/error").openConnection();
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("User-Agent", "ListoTV-Android/" + APP_VER);
            OutputStream os = con.getOutputStream();
            os.write(cuerpo);
            os.close();
            return con.getResponseCode() == 200;             // solo el código numérico
        } catch (Exception fallo) {
            return false;
        } finally {
            // Also on a failed write or read, so no retry leaves its socket open.
            if (con != null) con.disconnect();
        }
    }
}
