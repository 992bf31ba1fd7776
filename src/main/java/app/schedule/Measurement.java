/*
 * Reads the current Wi-Fi event. It initialises the WIFI_ON_OFF instruction type, runs its monitor
 * as a probe with a null instruction, and collects the values; no values yields EMPTY. Every call
 * runs the probe again.
 */
package app.schedule;

import app.schedule.Connectivity.ConnectionState;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * The events that a measurement tells: the Wi-Fi probe reads which of them holds now.
 */
public class Measurement {

    public static ConnectionState read() {
        MeasurementProbe probe = (MeasurementProbe) InstructionType.WIFI_ON_OFF.init().monitor;
        probe.perform(null);
        ValuesProvider values = probe.collect();
        return values == null ? ConnectionState.EMPTY : values.getConnectionState();
    }
}
