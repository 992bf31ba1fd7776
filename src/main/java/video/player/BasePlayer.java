/*
 * Shared timer and logging state of the players. startTimers binds timerHandler to a looper; from
 * then on, onBuffering and the global timeout run their tasks on it, and cancelTimeouts unbinds it
 * and stops both timers. Logged values and events sit in insertion-ordered synchronized maps,
 * which VideoTest copies into its result. Transient fields come back null if a player is
 * serialized.
 */
package video.player;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import sdk.tests.events.EventAttribute;

/**
 * What the players share: buffer sizes, the buffering and global timeouts, the start and init
 * times, the state and error listeners, and the values and events a test logs.
 */
public abstract class BasePlayer implements Serializable {
    public transient CountDownTimer bufferingTimer;
    public long bufferingTimeoutMs = 10000;
    public transient CountDownTimer globalTimer;
    public long globalTimeoutMs = 60000;
    /** min buffer, max buffer, buffer for playback, buffer for playback after rebuffer (ms). */
    public int[] bufferSizes = {15000, 50000, 2500, 5000};
    public long startTime;
    /**
     * Set at construction, and elapsedTime counts from here: an init of 5000 and a now of 7300
     * give 2300.
     */
    public long initTime = SystemClock.uptimeMillis();
    /**
     * Must be a PlayerStateMachine when set, since updateState casts it.
     */
    public transient Object stateListener;
    public transient Object errorHandler;
    /** Logged values, and logged events with their time since init (ms). */
    public final Map<String, Integer> values = Collections.synchronizedMap(new LinkedHashMap<>());
    public final Map<String, Long> events = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile int cappingReason;
    public volatile int releaseCode;
    public volatile boolean released;
    /**
     * True until told otherwise, so startTimers starts the buffering countdown unless a
     * non-buffering state arrived first.
     */
    public volatile boolean buffering = true;
    public transient volatile Handler timerHandler;

    public abstract void initialisePlayer(VideoResource videoResource);

    public abstract void releaseWithCode(int code);

    public abstract void destroy();

    public abstract void stop();

    public abstract void fillDuration(DurationHolder durationHolder);

    public abstract void fillProgress(ProgressListener progressListener);

    public void logEvent(String name, EventAttribute... attributes) {
        // The attributes are ignored; logging a name again replaces its time but keeps its first
        // position in the map.
        events.put(name, elapsedTime());
    }

    public void logValue(String name, int value) {
        values.put(name, value);
    }

    public void setCappingReason(int reason) {
        cappingReason = reason;
    }

    public long elapsedTime() {
        return SystemClock.uptimeMillis() - initTime;
    }

    /** Starts the global timeout, and the buffering timeout while the engine buffers. */
    public void startTimers() {
        Looper looper = Looper.myLooper();
        timerHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        timerHandler.post(() -> {
            // Cancels a running global timer first, so that a second call does not leave two
            // running.
            if (globalTimer != null) globalTimer.cancel();
            if (!isReleased()) new GlobalTimeoutTask(this).run();
        });
        // Before this point onBuffering only stored the flag, because timerHandler was null; this
        // call applies the stored flag.
        onBuffering(buffering);
    }

    /**
     * The engine buffers or not. Once the timers run, the buffering countdown goes on from what
     * was left while buffering, and pauses otherwise.
     */
    public void onBuffering(boolean buffering) {
        this.buffering = buffering;
        Handler handler = timerHandler;
        if (handler == null) return;
        handler.post(() -> {
            if (bufferingTimer != null) bufferingTimer.cancel();
            // The task reads the flag when it runs, so queued calls act on the latest value, and a
            // task that runs after cancelTimeouts starts nothing.
            if (this.buffering && !isReleased() && timerHandler != null) {
                new BufferingTimeoutTask(this).run();
            }
        });
    }

    public void cancelTimeouts() {
        Handler handler = timerHandler;
        // Cleared first so that later onBuffering calls return early; then the pending timer tasks
        // are dropped.
        timerHandler = null;
        if (handler != null) handler.removeCallbacksAndMessages(null);
        if (bufferingTimer != null) bufferingTimer.cancel();
        if (globalTimer != null) globalTimer.cancel();
    }

    public void cancelTimers() {
        cancelTimeouts();
    }

    public boolean isReleased() {
        return released;
    }

    public void notifyReleased(int code) {
        // The code is written before the volatile flag, so a thread that sees released as true
        // also sees the code.
        releaseCode = code;
        released = true;
    }

    public void notifyDestroyed() {
        released = true;
    }

    public void onPlayerBuilt() {
        logEvent("PLAYER_BUILT");
    }

    public void onStopped() {
        cancelTimeouts();
        updateState(PlayerStateMachine.State.STOPPED);
    }

    public void updateState(PlayerStateMachine.State state) {
        if (stateListener != null) {
            PlayerStateMachine stateMachine = (PlayerStateMachine) stateListener;
            stateMachine.updateState(stateMachine.playerRef, state);
        }
    }
}
