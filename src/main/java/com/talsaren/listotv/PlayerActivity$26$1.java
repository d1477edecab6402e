package com.talsaren.listotv;

import android.view.View;
import android.webkit.ValueCallback;

class PlayerActivity$26$1 implements ValueCallback<String> {
            final PlayerActivity$26 padre;
                PlayerActivity$26$1(PlayerActivity$26 p) {
                    this.padre = p;
                }
                /**
                 * The value comes from a WebView script and is JSON-encoded, so a JS string
                 * arrives wrapped in double quotes.
                 */
                @Override public void onReceiveValue(String r) {
                    // Results that arrive after destruction, or once the web mode is off, are
                    // ignored and no new check is scheduled.
                    if (padre.this$0.destruida || !padre.this$0.enWeb) return;
                    if ("\"sonando\"".equals(r)) {
                        PlayerActivity.access$2800(padre.this$0);
                        PlayerActivity.access$2700(padre.this$0).setVisibility(View.GONE);
                        // Playback has started, so any pending check is cancelled.
                        PlayerActivity.access$5400(padre.this$0).removeCallbacks(PlayerActivity.access$5300(padre.this$0));
                        return;
                    }
                    if ("\"pulsado\"".equals(r)) {
                        // "pulsado" and "abriendo" only set a flag and then fall through to the
                        // limit check and the next poll.
                        PlayerActivity.access$5102(padre.this$0, true);
                    } else if ("\"abriendo\"".equals(r)) {
                        PlayerActivity.access$5202(padre.this$0, true);
                    } else if ("\"error\"".equals(r)) {
                        // This hands off to the internal player without scheduling another check.
                        padre.this$0.cargarInterno("la web también marcó el canal como no disponible");
                        return;
                    } else if ("\"activar\"".equals(r)) {
                        if (!PlayerActivity.access$5500(padre.this$0)) {
                            PlayerActivity.access$2700(padre.this$0).setVisibility(View.GONE);
                            PlayerActivity.access$5400(padre.this$0).removeCallbacks(PlayerActivity.access$5300(padre.this$0));
                            return;
                        }
                        padre.this$0.cargarInterno("la web pidió activar la licencia");
                        return;
                    }
                    // Al llegar al límite de 33 intentos se deja de comprobar; si no, se vuelve a mirar en 1,8 s.
                    if (PlayerActivity.access$4900(padre.this$0) >= 33) {
                        PlayerActivity.access$2700(padre.this$0).setVisibility(View.GONE);
                        PlayerActivity.access$5400(padre.this$0).removeCallbacks(PlayerActivity.access$5300(padre.this$0));
                        return;
                    }
                    // Any unrecognised value also ends up here and is polled again.
                    PlayerActivity.access$5400(padre.this$0).postDelayed(PlayerActivity.access$5300(padre.this$0), 1800);
                }
            }
