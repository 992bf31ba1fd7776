/*
 * Base of the device-state probes: subclasses fill reading in perform, and collect returns the
 * probe itself, so fillValues copies whatever reading holds at that moment.
 */
package sdk.core.app.measurement.state;

import android.content.ContentValues;

import app.schedule.Connectivity.ConnectionState;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * A probe of the device's state: perform puts its reading into {@code reading}, and the probe
 * itself hands the reading out. It reports no connection event.
 */
public abstract class StateProbe implements MeasurementProbe, ValuesProvider {
    public final ContentValues reading = new ContentValues();

    @Override
    public ValuesProvider collect() {
        // No copy is made, so a later perform changes what an earlier collected provider writes.
        return this;
    }

    @Override
    public InstructionType getType() {
        return InstructionType.CORE_X_REPORT;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Keys already in values with the same name are overwritten.
        values.putAll(reading);
        return values;
    }

    @Override
    public ConnectionState getConnectionState() {
        return ConnectionState.EMPTY;
    }
}
