// Stand-in for libVLC's MediaPlayer. It decodes nothing: it reads the media's length from the
// WAV stream it opens, its time runs while playing and moves with setTime.
package org.videolan.libvlc;

import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;

import org.videolan.libvlc.interfaces.IVLCVout;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(int event);
    }

    final LibVLC library;
    final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoView(SurfaceView view) { surface = view; }

        @Override public void setWindowSize(int width, int height) {}

        @Override public void attachViews() {}
    };
    SurfaceView surface;
    /**
     * The listener is stored but never called, unlike libVLC's player, which reports playback
     * events through it.
     */
    EventListener listener;
    String audioOutput, audioDevice;
    Media media;
    volatile long length = -1;
    long time, since;
    boolean playing;

    public MediaPlayer(LibVLC library) { this.library = library; }

    public void setEventListener(EventListener listener) { this.listener = listener; }

    public void detachViews() { surface = null; }

    public void setAudioOutput(String output) { audioOutput = output; }

    public void setAudioOutputDevice(String device) { audioDevice = device; }

    public IVLCVout getVLCVout() { return vout; }

    public void setMedia(Media media) {
        this.media = media;
        length = -1;
        time = 0;
        playing = false;
        String address = String.valueOf(media.getUri());
        // libVLC learns the length in native code; here a daemon thread reads the WAV header, and
        // until it finishes getLength gives 0 and isSeekable false.
        Thread probe = new Thread(() -> length = probe(address), "vlc-probe");
        probe.setDaemon(true);
        probe.start();
    }

    /** Length in ms of a WAV stream, from its byte rate and data chunk size; 0 when unknown. */
    static long probe(String address) {
        try (InputStream raw = new URL(address).openStream(); DataInputStream in = new DataInputStream(raw)) {
            byte[] head = new byte[12];
            in.readFully(head);
            long byteRate = 0;
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                int size = Integer.reverseBytes(in.readInt());
                String name = new String(id, "US-ASCII");
                // A 40000-byte data chunk at 8000 bytes per second gives 5000 ms.
                if (name.equals("data")) return byteRate > 0 ? (size & 0xffffffffL) * 1000L / byteRate : 0;
                byte[] body = new byte[size + (size & 1)];
                in.readFully(body);
                if (name.equals("fmt ")) byteRate = (body[8] & 0xff) | (body[9] & 0xff) << 8 | (body[10] & 0xff) << 16 | (long) (body[11] & 0xff) << 24;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    public Media getMedia() { return media; }

    public void play() {
        if (playing || media == null) return;
        since = SystemClock.elapsedRealtime();
        playing = true;
    }

    public void pause() {
        time = getTime();
        playing = false;
    }

    public void stop() {
        pause();
        time = 0;
    }

    public void release() {
        stop();
        media = null;
    }

    public long getLength() { return Math.max(length, 0); }

    public long getTime() {
        if (!playing) return time;
        long now = time + SystemClock.elapsedRealtime() - since;
        return length > 0 ? Math.min(now, length) : now;
    }

    public void setTime(long position) {
        time = Math.max(0, position);
        since = SystemClock.elapsedRealtime();
    }

    public boolean isSeekable() { return length > 0; }
}
