/*
 * Stand-in for libVLC's video layout (org.videolan.libvlc.util): the view a MediaPlayer draws into.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
