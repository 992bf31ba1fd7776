/*
 * Adds nothing to TaskState; its separate type alone tells a run-once schedule apart from a
 * PeriodicTask.
 */
package app.schedule;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * A routine schedule that runs once.
 */
public class OneShotTask extends TaskState {

    public OneShotTask(ConnectionState event, long delay, List<ConnectionState> waitingEvents) {
        super(event, delay, waitingEvents);
    }
}
