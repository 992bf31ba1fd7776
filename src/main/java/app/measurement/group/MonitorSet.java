package app.measurement.group;

import java.util.List;

import app.measurement.continuous.ContinuousMonitor;
import sdk.core.app.measurement.InstructionType;

/**
 * A measurement made by continuous monitors, which run while their routine is not interrupted.
 */
public class MonitorSet implements Monitor {
    public final InstructionType type;
    public final List<ContinuousMonitor> monitors;

    public MonitorSet(InstructionType type, List<ContinuousMonitor> monitors) {
        this.type = type;
        this.monitors = monitors;
    }

    public List<ContinuousMonitor> getMonitors() {
        return monitors;
    }

    @Override
    public InstructionType getType() {
        return type;
    }
}
