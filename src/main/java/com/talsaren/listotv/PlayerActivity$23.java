package com.talsaren.listotv;

import org.videolan.libvlc.MediaPlayer;

/**
 * libVLC's events arrive on its own thread; PlayerActivity$23$1 handles them on the main thread.
 */
class PlayerActivity$23 implements MediaPlayer.EventListener {
    final PlayerActivity this$0;
    PlayerActivity$23(PlayerActivity a) {
        this.this$0 = a;
    }
    @Override public void onEvent(MediaPlayer.Event evento) {
        this$0.runOnUiThread(new PlayerActivity$23$1(this, evento));
    }
}
