package com.talsaren.listotv;

/** Another build's name for PlayerActivity$11, kept for PlayerActivity$9$1. */
class PlayerActivity$9 extends PlayerActivity$11 {
    PlayerActivity$9(PlayerActivity a) {
        super(a);
    }
}
