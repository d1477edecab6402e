/*
 * Stand-in for libVLC's MediaPlayer (org.videolan.libvlc). It decodes nothing: play() opens the
 * media's URL on a thread and reads it at a fixed pace, as a player would consume it. Playing comes
 * once data arrives, EndReached at the end of the data, EncounteredError when the URL cannot be
 * opened or read. Events come on that thread; stop() or a new play() silences the old one.
 */
package org.videolan.libvlc;

import org.videolan.libvlc.util.VLCVideoLayout;

import java.io.InputStream;
import java.net.URL;

public class MediaPlayer {

    public static class Event {
        public static final int Playing = 1;
        public static final int EndReached = 2;
        public static final int EncounteredError = 3;

        public final int type;

        Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    /** One transport-stream packet per step, ten steps a second. */
    private static final int PORCION = 188;
    private static final long PAUSA_MS = 100;

    private Media media;
    private volatile EventListener oyente;
    private volatile int vuelta = 0;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        oyente = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public void attachViews(VLCVideoLayout surface, Object displayManager, boolean subtitles,
                            boolean textureView) {
    }

    public void detachViews() {
    }

    public synchronized void play() {
        final int mia = ++vuelta;
        final String url = media.uri.toString();
        new Thread(() -> {
            boolean datos = false;
            try (InputStream in = new URL(url).openStream()) {
                byte[] buf = new byte[PORCION];
                int n;
                while ((n = in.read(buf)) > 0) {
                    if (vuelta != mia) return;
                    if (!datos) {
                        datos = true;
                        avisar(mia, Event.Playing);
                    }
                    Thread.sleep(PAUSA_MS);
                }
            } catch (Exception e) {
                avisar(mia, Event.EncounteredError);
                return;
            }
            avisar(mia, Event.EndReached);
        }, "libvlc-stand-in").start();
    }

    private void avisar(int mia, int tipo) {
        EventListener l = oyente;
        if (vuelta == mia && l != null) l.onEvent(new Event(tipo));
    }

    public synchronized void stop() {
        vuelta++;
    }

    public void release() {
        stop();
        oyente = null;
    }
}
