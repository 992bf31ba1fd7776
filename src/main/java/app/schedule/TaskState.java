/*
 * Base of OneShotTask and PeriodicTask. It holds the starting event, the delay in ms and the
 * events that must hold, all final, with the list kept as given.
 */
package app.schedule;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * A timed routine schedule: delay ms after its event, once its waiting events hold.
 */
public abstract class TaskState {
    public final ConnectionState event;
    public final long delay;
    public final List<ConnectionState> waitingEvents;

    public TaskState(ConnectionState event, long delay, List<ConnectionState> waitingEvents) {
        this.event = event;
        this.delay = delay;
        this.waitingEvents = waitingEvents;
    }
}
