package com.talsaren.listotv;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the ad list from the store API on a thread and posts PlayerActivity$11$1 with it. A
 * failed fetch leaves the list as it was.
 */
class PlayerActivity$11 implements Runnable {
    final PlayerActivity this$0;
    PlayerActivity$11(PlayerActivity a) {
        this.this$0 = a;
    }
    @Override public void run() {
        try {
            JSONArray lista = new JSONObject(PlayerActivity.leer(PlayerActivity.abrir(SesionMortal.SITIO
                    + "/api/tv/pub?t=" + URLEncoder.encode(this$0.token, "UTF-8")).getInputStream()))
                    .getJSONArray("pub");
            List<String> remotos = new ArrayList<>();
            for (int i = 0; i < lista.length(); i++) remotos.add(lista.getString(i));
            this$0.runOnUiThread(new PlayerActivity$11$1(this, remotos));
        } catch (Exception e) { /* sin anuncios */ }
    }
}
