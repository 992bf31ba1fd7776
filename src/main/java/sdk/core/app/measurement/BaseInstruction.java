/*
 * Stopping is a flag that stop sets and reset clears; AtomicBoolean makes the change visible
 * across threads without locks.
 */
package sdk.core.app.measurement;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of the instructions that run a measurement: it knows whether it was stopped.
 */
public class BaseInstruction {
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    public void reset() {
        stopped.set(false);
    }

    public void stop() {
        stopped.set(true);
    }
}
