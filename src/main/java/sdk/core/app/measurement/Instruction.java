/*
 * A measurement request for one routine; the constructor asks the type for its monitor straight
 * away.
 */
package sdk.core.app.measurement;

import app.measurement.group.Monitor;

/**
 * One measurement to run for a routine.
 */
public class Instruction {
    public String routineName;
    public final InstructionType type;
    public final boolean save;
    public Monitor monitorSet;
    /**
     * Zero leaves the event time to EventSender, which then uses the send time.
     */
    public long timestamp;
    public boolean forceRun;

    public Instruction(String routineName, InstructionType type, boolean save) {
        this.routineName = routineName;
        this.type = type;
        this.save = save;
        // init may return a registered MonitorSet or a new probe, and its monitor may be null.
        this.monitorSet = type.init().monitor;
    }

    @Override
    public String toString() {
        return "Instruction{routineName=" + routineName + ", type=" + type + ", save=" + save + '}';
    }
}
