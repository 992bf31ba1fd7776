/*
 * Wraps a monitor as an instruction of that monitor's own type, with fixed measurement settings.
 * VideoTest takes these settings instead of looking them up by type.
 */
package sdk.core.app.measurement;

import app.config.MeasurementSettings;
import app.measurement.group.Monitor;

/**
 * An instruction that runs a given monitor with its measurement settings.
 */
public class PeriodicInstruction extends Instruction {
    public final MeasurementSettings settings;

    public PeriodicInstruction(Monitor monitor, boolean save, MeasurementSettings settings) {
        super(null, monitor.getType(), save);
        this.monitorSet = monitor;
        this.settings = settings;
    }
}
