/*
 * A monitor that first measures in perform and then hands the result out through collect;
 * VideoTest and StateProbe keep this order.
 */
package sdk.core.app.measurement.probe;

import app.measurement.group.Monitor;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;

/**
 * Takes a reading with perform and hands it out with collect.
 */
public interface MeasurementProbe extends Monitor {
    void perform(Instruction instruction);

    ValuesProvider collect();

    @Override
    InstructionType getType();

    int getDelay();
}
