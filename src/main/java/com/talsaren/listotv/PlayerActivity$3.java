package com.talsaren.listotv;

/** Another build's name for PlayerActivity$11, kept for PlayerActivity$3$1. */
class PlayerActivity$3 extends PlayerActivity$11 {
    PlayerActivity$3(PlayerActivity a) {
        super(a);
    }
}
