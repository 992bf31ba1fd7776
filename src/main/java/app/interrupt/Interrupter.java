/*
 * Pairs an interrupting connection state with the states that end the interruption. The list is
 * stored as given, not copied, so later changes to it show here.
 */
package app.interrupt;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * Stops a routine while its event holds, until one of the uninterrupter events comes.
 */
public class Interrupter {
    public final ConnectionState event;
    public final List<ConnectionState> uninterrupters;

    public Interrupter(ConnectionState event, List<ConnectionState> uninterrupters) {
        this.event = event;
        this.uninterrupters = uninterrupters;
    }
}
