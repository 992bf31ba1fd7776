/*
 * Runs each probe in array order and merges the values it collects into one shared reading. A
 * probe that collects null adds nothing, and a later key with the same name overwrites an earlier
 * one.
 */
package app.device.state;

import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;
import sdk.core.app.measurement.state.StateProbe;

/**
 * The device-state report: one reading of each probe of the report's type, taken together.
 */
public class DeviceStateProbe extends StateProbe {
    /**
     * Created once per instance, so ThroughputProbe keeps its previous counters between reports
     * and only the first report lacks rates.
     */
    public final MeasurementProbe[] probes = {new CellInfoProbe(), new WifiProbe(), new NetworkProbe(),
            new ConnectionProbe(), new ThroughputProbe(), new LocationProbe()};

    @Override
    public void perform(Instruction instruction) {
        reading.clear();
        for (MeasurementProbe probe : probes) {
            probe.perform(instruction);
            ValuesProvider values = probe.collect();
            if (values != null) {
                values.fillValues(reading);
            }
        }
    }
}
