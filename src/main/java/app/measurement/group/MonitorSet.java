/*
 * Groups continuous monitors under one InstructionType and records each set in the static
 * registered map when it is built. The list is kept as given, not copied, so getMonitors returns
 * the caller's own list.
 */
package app.measurement.group;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.measurement.continuous.ContinuousMonitor;
import sdk.core.app.measurement.InstructionType;

/**
 * A measurement made by continuous monitors, which run while their routine is not interrupted.
 */
public class MonitorSet implements Monitor {
    /** The monitor set of each type, so that instructions rebuilt from their type get it back. */
    public static final Map<InstructionType, MonitorSet> registered = new ConcurrentHashMap<>();

    public final InstructionType type;
    public final List<ContinuousMonitor> monitors;

    public MonitorSet(InstructionType type, List<ContinuousMonitor> monitors) {
        this.type = type;
        this.monitors = monitors;
        // A later set of the same type replaces the earlier one in the map. A null type throws,
        // because ConcurrentHashMap accepts no null keys.
        registered.put(type, this);
    }

    public List<ContinuousMonitor> getMonitors() {
        return monitors;
    }

    @Override
    public InstructionType getType() {
        return type;
    }
}
