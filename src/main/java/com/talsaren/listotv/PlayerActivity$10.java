package com.talsaren.listotv;

/** Another build's name for PlayerActivity$11, kept for PlayerActivity$10$1. */
class PlayerActivity$10 extends PlayerActivity$11 {
    PlayerActivity$10(PlayerActivity a) {
        super(a);
    }
}
