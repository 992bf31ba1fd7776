/*
 * Holds a scheduler, a list of routine names and one event. run passes each name, in list order
 * and with that same event, to runTimeBasedMeasurement on the calling thread. An empty list does
 * nothing.
 */
package app.routine;

import java.util.List;

import app.schedule.Connectivity.ConnectionState;

/**
 * Runs the routines that waited for an event, now that it came.
 */
public class MeasurementsRunnable implements Runnable {
    public final RoutineScheduler scheduler;
    public final List<String> routineNames;
    public final ConnectionState event;

    public MeasurementsRunnable(RoutineScheduler scheduler, List<String> routineNames, ConnectionState event) {
        this.scheduler = scheduler;
        this.routineNames = routineNames;
        this.event = event;
    }

    @Override
    public void run() {
        for (String name : routineNames) {
            scheduler.runTimeBasedMeasurement(event, name);
        }
    }
}
