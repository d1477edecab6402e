package com.talsaren.listotv;

/** Another build's name for PlayerActivity$16, kept for PlayerActivity$15$1. */
class PlayerActivity$15 extends PlayerActivity$16 {
    PlayerActivity$15(PlayerActivity a, String cid, boolean esRenovacion) {
        super(a, cid, esRenovacion);
    }
}
