package com.talsaren.listotv;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks /api/tv/canal for a channel's stream on a thread and posts PlayerActivity$16$1 with the
 * response code and JSON (0 and null when the API cannot be reached).
 */
class PlayerActivity$16 implements Runnable {
    final PlayerActivity this$0;
    final String val$cid;
    final boolean val$esRenovacion;
    PlayerActivity$16(PlayerActivity a, String cid, boolean esRenovacion) {
        this.this$0 = a;
        this.val$cid = cid;
        this.val$esRenovacion = esRenovacion;
    }
    @Override public void run() {
        int codigo = 0;
        JSONObject respuesta = null;
        try {
            HttpURLConnection con = PlayerActivity.abrir(SesionMortal.SITIO + "/api/tv/canal?t="
                    + URLEncoder.encode(this$0.token, "UTF-8") + "&cid=" + URLEncoder.encode(val$cid, "UTF-8"));
            codigo = con.getResponseCode();
            respuesta = new JSONObject(PlayerActivity.leer(
                    codigo < 400 ? con.getInputStream() : con.getErrorStream()));
        } catch (Exception e) { /* sin respuesta legible */ }
        this$0.runOnUiThread(new PlayerActivity$16$1(this, codigo, respuesta));
    }
}
