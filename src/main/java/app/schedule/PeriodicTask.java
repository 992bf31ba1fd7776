/*
 * A TaskState that adds a repeat period in ms. The delay and waiting events come from TaskState.
 */
package app.schedule;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * A routine schedule that repeats every period ms.
 */
public class PeriodicTask extends TaskState {
    public final long period;

    public PeriodicTask(ConnectionState event, long delay, long period, List<ConnectionState> waitingEvents) {
        super(event, delay, waitingEvents);
        this.period = period;
    }
}
