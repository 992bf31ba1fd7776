/*
 * Combines scheduling a delayed reading with handing out its values as a ValuesProvider.
 */
package app.device.state;

import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * What a sensor trigger starts: schedules its reading after the given delay and hands the
 * reading out as values.
 */
public interface Scheduler extends ValuesProvider {
    void schedule(long delayMs);
}
