/*
 * A repeating schedule named for PERIODIC. Connectivity schedules it on PeriodicReceiver and
 * cancels it by routineName; both of its times are in ms.
 */
package app.schedule;

/**
 * A routine that runs every periodMs, the first time delayMs after its event.
 */
public class TimedRoutine extends Schedule {
    public final String routineName;
    public final long delayMs;
    public final long periodMs;

    public TimedRoutine(String routineName, long delayMs, long periodMs) {
        super(Connectivity.ConnectionState.PERIODIC.name());
        this.routineName = routineName;
        this.delayMs = delayMs;
        this.periodMs = periodMs;
    }
}
