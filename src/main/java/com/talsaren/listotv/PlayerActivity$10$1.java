package com.talsaren.listotv;

import java.util.List;

class PlayerActivity$10$1 implements Runnable {
            final PlayerActivity$10 padre;
                final List remotos;
                PlayerActivity$10$1(PlayerActivity$10 p, List l) {
                    this.padre = p;
                    this.remotos = l;
                }
                @Override public void run() {
                    // Replaces the list wholesale with the fetched items. If remotos is empty,
                    // pubItems ends up empty.
                    padre.this$0.pubItems.clear();
                    padre.this$0.pubItems.addAll(remotos);
                    // Reset to 0 because the old index may be past the end of the new list.
                    padre.this$0.pubIndice = 0;
                    padre.this$0.pintarPub();
                }
            }
