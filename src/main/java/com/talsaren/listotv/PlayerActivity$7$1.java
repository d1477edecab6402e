package com.talsaren.listotv;

import java.util.List;

class PlayerActivity$7$1 implements Runnable {
                final PlayerActivity$7 padre;
                final List remotos;
                PlayerActivity$7$1(PlayerActivity$7 p, List l) {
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
