package com.talsaren.listotv;

import android.view.View;

class PlayerActivity$1$1 implements Runnable {
                final PlayerActivity$1 padre;
                PlayerActivity$1$1(PlayerActivity$1 p) {
                    this.padre = p;
                }
                @Override public void run() {
                    // Hides the view returned by access$100; GONE, unlike INVISIBLE, also frees
                    // its layout space.
                    PlayerActivity.access$100(padre.this$0).setVisibility(View.GONE);
                }
            }
