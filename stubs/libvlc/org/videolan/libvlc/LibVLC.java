/*
 * Stand-in for libVLC's LibVLC (org.videolan.libvlc), whose native code cannot load on the JVM.
 * Only what Listo TV calls: the instance that Media and MediaPlayer are made from.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
