/*
 * A one-run schedule named for ONE_SHOT. Connectivity hands it to OneShotReceiver by its type and
 * cancels it by routineName.
 */
package app.schedule;

/**
 * A routine that runs once, delayMs after its event.
 */
public class DelayRoutine extends Schedule {
    public final String routineName;
    public final long delayMs;

    public DelayRoutine(String routineName, long delayMs) {
        super(Connectivity.ConnectionState.ONE_SHOT.name());
        this.routineName = routineName;
        this.delayMs = delayMs;
    }
}
