/*
 * Drives one measurement: perform runs on the instruction's probe first, then its values are
 * collected. When the instruction saves and values came back, they fill a new ContentValues set on
 * an EnvironmentInfo, which EventSender sends with the instruction. MonitorTask uses this class
 * for each pass of a continuous monitor.
 */
package app.runner;

import android.content.ContentValues;

import app.device.state.EnvironmentInfo;
import sdk.core.app.measurement.EventSender;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * Runs an instruction's measurement now and, when the instruction saves, records its values as
 * an event of the SDK.
 */
public class InstructionRunner {
    public final Instruction instruction;

    public InstructionRunner(Instruction instruction) {
        this.instruction = instruction;
    }

    /** A monitor set measures through its continuous monitors, so there is nothing to run. */
    public void run() {
        if (!(instruction.monitorSet instanceof MeasurementProbe)) {
            return;
        }
        MeasurementProbe probe = (MeasurementProbe) instruction.monitorSet;
        probe.perform(instruction);
        ValuesProvider valuesProvider = probe.collect();
        // If collect returns null, nothing is sent, even when the instruction saves.
        if (instruction.save && valuesProvider != null) {
            EnvironmentInfo env = new EnvironmentInfo();
            env.values = valuesProvider.fillValues(new ContentValues());
            new EventSender(env).send(instruction);
        }
    }
}
