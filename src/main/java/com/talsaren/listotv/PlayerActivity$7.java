package com.talsaren.listotv;

/** Another build's name for PlayerActivity$11, kept for PlayerActivity$7$1. */
class PlayerActivity$7 extends PlayerActivity$11 {
    PlayerActivity$7(PlayerActivity a) {
        super(a);
    }
}
