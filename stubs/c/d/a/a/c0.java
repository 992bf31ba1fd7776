// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the video engine's player (a plain replacement, not the engine). Preparing a source
 * loads its URLs over HTTP in full on a loader thread; the loaded bytes then play on a clock at
 * BYTES_PER_SECOND. Nothing is decoded or rendered. States (1 idle, 2 buffering, 3 ready,
 * 4 ended), errors and the first frame go to the listeners in c_4.g and f on the given looper.
 */
public class c0 {
    public static final long BYTES_PER_SECOND = 16000;
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int state);

        void onPlayerError(Exception error);
    }

    public interface VideoListener {
        void onRenderedFirstFrame();
    }

    /** The inner player, which holds the event listeners. */
    public static class Impl {
        public final List<Listener> g = new CopyOnWriteArrayList<>();
    }

    public final Impl c_4 = new Impl();
    public final List<VideoListener> f = new CopyOnWriteArrayList<>();
    private final Handler handler;
    private final Runnable end = this::onEnded;
    private Thread loader;
    private boolean playWhenReady, released, firstFrame;
    private int state = 1, bufferedPercentage;
    private long durationMs = TIME_UNSET, positionMs, playingSince = -1;
    private float volume = 1;

    /**
     * Every argument but the looper is ignored, unlike the engine's player, which builds its
     * renderers, track selection and buffering from them.
     */
    public c0(Context context, g_2 renderersFactory, c.d.a.a.n0.c_2 trackSelector,
            e_2 loadControl, Object drmSessionManager, c.d.a.a.p0.m bandwidthMeter,
            c.d.a.a.e0.a_2.a_3 analyticsCollectorFactory, Looper looper) {
        handler = new Handler(looper);
    }

    /** Thread check: the stand-in takes calls from any thread. */
    public void o() {
    }

    /** Surface calls: nothing is rendered, so there is nothing to clear. */
    public void m() {
    }

    public void a(Surface surface, boolean ownsSurface) {
    }

    public void a(int width, int height) {
    }

    public synchronized void a(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        pause();
        this.playWhenReady = playWhenReady;
        resume();
        notifyState();
    }

    /**
     * The volume is stored but changes nothing, since this stub plays no audio.
     */
    public synchronized void a(float volume) {
        this.volume = volume;
    }

    /** Prepares the source: buffering until the loader has read it all, then ready. */
    public synchronized void a(final c.d.a.a.l0.l source) {
        state = 2;
        notifyState();
        loader = new Thread(() -> {
            try {
                long bytes = source.load();
                synchronized (c0.this) {
                    if (released) return;
                    // The duration comes from the byte count rather than the media, so 32000 bytes
                    // give 32000 * 1000 / 16000 = 2000 ms.
                    durationMs = bytes * 1000 / BYTES_PER_SECOND;
                    // Buffering jumps straight to 100 once the whole source is read, whereas the
                    // engine reports partial percentages while it loads.
                    bufferedPercentage = 100;
                    state = 3;
                    resume();
                    notifyState();
                }
            } catch (IOException e) {
                synchronized (c0.this) {
                    if (released) return;
                    state = 1;
                }
                handler.post(() -> {
                    for (Listener listener : c_4.g) listener.onPlayerError(e);
                });
            }
        });
        loader.start();
    }

    /** Duration in ms, TIME_UNSET until the source is loaded. */
    public synchronized long e() {
        return durationMs;
    }

    /** Position in ms. */
    public synchronized long h() {
        return playingSince < 0 ? positionMs
                : Math.min(durationMs, positionMs + SystemClock.uptimeMillis() - playingSince);
    }

    public synchronized int bufferedPercentage() {
        return bufferedPercentage;
    }

    /** Release: stops loading and playing; no more callbacks. */
    public synchronized void l() {
        released = true;
        pause();
        state = 1;
        handler.removeCallbacksAndMessages(null);
        if (loader != null) loader.interrupt();
    }

    private void resume() {
        if (state != 3 || !playWhenReady || playingSince >= 0 || released) return;
        playingSince = SystemClock.uptimeMillis();
        handler.postDelayed(end, durationMs - positionMs);
        if (!firstFrame) {
            firstFrame = true;
            handler.post(() -> {
                for (VideoListener listener : f) listener.onRenderedFirstFrame();
            });
        }
    }

    private void pause() {
        if (playingSince < 0) return;
        positionMs = h();
        playingSince = -1;
        handler.removeCallbacks(end);
    }

    private synchronized void onEnded() {
        if (released || state != 3) return;
        pause();
        positionMs = durationMs;
        state = 4;
        notifyState();
    }

    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        handler.post(() -> {
            for (Listener listener : c_4.g) listener.onPlayerStateChanged(playWhenReady, state);
        });
    }
}
