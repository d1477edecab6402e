package com.talsaren.listotv;

import org.json.JSONObject;

/**
 * Carries the response code and JSON as final fields so they can cross to the Runnable.
 */
class PlayerActivity$16$1 implements Runnable {
            final PlayerActivity$16 padre;
                final int codigoF;
                final JSONObject respuestaF;
                PlayerActivity$16$1(PlayerActivity$16 p, int c, JSONObject r) {
                    this.padre = p;
                    this.codigoF = c;
                    this.respuestaF = r;
                }
                @Override public void run() {
                    // Passes them on with cid and esRenovacion, which were captured by the outer
                    // instance.
                    PlayerActivity.access$4000(padre.this$0, padre.val$cid, codigoF, respuestaF, padre.val$esRenovacion);
                }
            }
