/*
 * Each run checks the monitor's flag and runs the instruction once through InstructionRunner. It
 * then reposts itself to the current thread's looper, so every run stays on that thread, which
 * must have a looper. The delay counts from the end of a run: a 5000 ms delay with a 2 s run
 * repeats every 7 s.
 */
package app.measurement.continuous;

import android.os.Handler;
import android.os.Looper;

import app.runner.InstructionRunner;
import sdk.core.app.measurement.probe.MeasurementProbe;

/**
 * The loop of a continuous monitor: runs its instruction, then again after the probe's delay,
 * while the monitor runs. A probe without a delay runs once.
 */
public class MonitorTask implements Runnable {
    public final ContinuousMonitor monitor;

    public MonitorTask(ContinuousMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void run() {
        if (!monitor.running.get()) {
            return;
        }
        new InstructionRunner(monitor.instruction).run();
        int delay = ((MeasurementProbe) monitor.instruction.monitorSet).getDelay();
        if (delay > 0) {
            new Handler(Looper.myLooper()).postDelayed(this, delay);
        } else {
            monitor.stop();
        }
    }
}
