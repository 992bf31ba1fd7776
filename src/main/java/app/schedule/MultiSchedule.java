/*
 * Holds its events in the list as given, without copying. It extends neither Schedule nor
 * TaskState.
 */
package app.schedule;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * A routine schedule that runs the routine on each of several events.
 */
public class MultiSchedule {
    public final List<ConnectionState> states;

    public MultiSchedule(List<ConnectionState> states) {
        this.states = states;
    }
}
