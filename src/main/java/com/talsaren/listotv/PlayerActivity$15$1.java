package com.talsaren.listotv;

import org.json.JSONObject;

/**
 * Carries the response code and JSON as final fields so they can cross to the Runnable.
 */
class PlayerActivity$15$1 implements Runnable {
            final PlayerActivity$15 padre;
                final int codigoF;
                final JSONObject respuestaF;
                PlayerActivity$15$1(PlayerActivity$15 p, int c, JSONObject r) {
                    this.padre = p;
                    this.codigoF = c;
                    this.respuestaF = r;
                }
                @Override public void run() {
                    // Passes them on with cid and esRenovacion, which were captured by the outer
                    // instance.
                    PlayerActivity.access$3800(padre.this$0, padre.val$cid, codigoF, respuestaF, padre.val$esRenovacion);
                }
            }
