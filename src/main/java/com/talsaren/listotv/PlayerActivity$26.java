package com.talsaren.listotv;

/**
 * The web engine's poll: counts, then runs the poll script; PlayerActivity$26$1 reads its answer.
 */
class PlayerActivity$26 implements Runnable {
    final PlayerActivity this$0;
    PlayerActivity$26(PlayerActivity a) {
        this.this$0 = a;
    }
    @Override public void run() {
        if (this$0.destruida || !this$0.enWeb) return;
        this$0.sondearWeb(new PlayerActivity$26$1(this));
    }
}
