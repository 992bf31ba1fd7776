/*
 * Holds an instruction together with the running flag and the HandlerThread that MonitorTask
 * checks and loops on. Only a HandlerThread made by createHandlerThread is started, and each call
 * replaces the previous one. stop clears the flag and quits the looper safely: messages already
 * due still run, but a delayed repost of the task is dropped.
 */
package app.measurement.continuous;

import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Monitoring;
import sdk.core.app.measurement.Instruction;

/**
 * Runs an instruction again and again on its own thread, from its start until stop.
 */
public class ContinuousMonitor {
    public final Instruction instruction;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public Monitoring monitoring;
    /** Not started until createHandlerThread, so its looper is null until then. */
    public HandlerThread handlerThread = new HandlerThread("ContinuousMonitor");

    public ContinuousMonitor(Instruction instruction) {
        this.instruction = instruction;
    }

    public void createHandlerThread() {
        handlerThread = new HandlerThread("ContinuousMonitor");
        handlerThread.start();
    }

    /** A monitor already running keeps its loop; nothing more is started. */
    public void handleAlreadyRunning() {
    }

    public void stop() {
        running.set(false);
        // On a thread that was never started, quitSafely returns false and does nothing.
        handlerThread.quitSafely();
    }
}
