package com.talsaren.listotv;

import android.view.View;

import org.videolan.libvlc.MediaPlayer;

class PlayerActivity$23$1 implements Runnable {
        final PlayerActivity$23 padre;
            final MediaPlayer.Event evento;
            PlayerActivity$23$1(PlayerActivity$23 p, MediaPlayer.Event e) {
                this.padre = p;
                this.evento = e;
            }
            @Override public void run() {
                // Events that arrive after destruction, or once the player has left VLC mode, are
                // dropped.
                if (padre.this$0.destruida || !padre.this$0.enVlc) return;
                // Only Playing, EndReached and EncounteredError are handled; every other event
                // type is ignored.
                switch (evento.type) {
                    case MediaPlayer.Event.Playing: {
                        PlayerActivity.access$2800(padre.this$0);
                        PlayerActivity.access$2700(padre.this$0).setVisibility(View.GONE);
                        padre.this$0.cargaOk();
                        break;
                    }
                    case MediaPlayer.Event.EndReached: {
                        // If access$3000 returns true, the end of the stream closes the Activity.
                        // Otherwise the end is reported and handled like an error.
                        if (PlayerActivity.access$3000(padre.this$0)) {
                            PlayerActivity.access$2800(padre.this$0);
                            padre.this$0.finish();
                            break;
                        }
                        padre.this$0.reportarErrorSimple("vlc", "EstadoTerminado", 0,
                                "la señal en vivo terminó en libVLC");
                        PlayerActivity.access$1100(padre.this$0);
                        break;
                    }
                    case MediaPlayer.Event.EncounteredError: {
                        padre.this$0.reportarErrorSimple("vlc", "EncounteredError", 0,
                                "libVLC no pudo con la señal");
                        // Takes the same path as an unexpected EndReached.
                        PlayerActivity.access$1100(padre.this$0);
                        break;
                    }
                }
            }
        }
