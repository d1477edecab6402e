package com.talsaren.listotv;

/**
 * Fades the title banner out; PlayerActivity$1$1 then sets it GONE.
 */
class PlayerActivity$1 implements Runnable {
    final PlayerActivity this$0;
    PlayerActivity$1(PlayerActivity a) {
        this.this$0 = a;
    }
    @Override public void run() {
        PlayerActivity.access$100(this$0).animate().alpha(0f).setDuration(600)
                .withEndAction(new PlayerActivity$1$1(this));
    }
}
