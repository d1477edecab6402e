package com.talsaren.listotv;

import java.util.List;

class PlayerActivity$3$1 implements Runnable {
                final PlayerActivity$3 padre;
                final List remotos;
                PlayerActivity$3$1(PlayerActivity$3 p, List l) {
                    this.padre = p;
                    this.remotos = l;
                }
                @Override public void run() {
                    padre.this$0.pubItems.clear();
                    padre.this$0.pubItems.addAll(remotos);
                    padre.this$0.pubIndice = 0;
                    padre.this$0.pintarPub();
                }
            }
