/*
 * Bundles what a stored routine needs: its measurement, schedule, save flag and interrupters, all
 * final, with the list kept as given. toString leaves out the schedule and interrupters, and it
 * needs a non-null measurement to read the type.
 */
package app.routine;

import java.util.List;

import app.interrupt.Interrupter;
import app.measurement.group.Monitor;

/**
 * A named measurement with its schedule (a TaskState or a MultiSchedule) and its interrupters.
 */
public class Routine {
    public final String name;
    public final Monitor measurement;
    public final Object schedule;
    public final boolean save;
    public final List<Interrupter> interrupters;

    public Routine(String name, Monitor measurement, Object schedule, boolean save, List<Interrupter> interrupters) {
        this.name = name;
        this.measurement = measurement;
        this.schedule = schedule;
        this.save = save;
        this.interrupters = interrupters;
    }

    @Override
    public String toString() {
        return "Routine{name=" + name + ", measurement=" + measurement.getType() + ", save=" + save + '}';
    }
}
