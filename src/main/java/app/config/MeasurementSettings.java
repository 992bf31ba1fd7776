/*
 * Pairs a measurement type with the shared ConfigData it runs under. It keeps the reference, so
 * later config loads show through it.
 */
package app.config;

import sdk.core.app.measurement.InstructionType;

/**
 * The settings that one type of measurement runs with, from the config.
 */
public class MeasurementSettings {
    public final InstructionType type;
    public final ConfigData configData;

    public MeasurementSettings(InstructionType type, ConfigData configData) {
        this.type = type;
        this.configData = configData;
    }
}
