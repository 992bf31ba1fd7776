/*
 * Holds one process-wide config, created when the class loads. getSettings wraps the shared
 * ConfigData itself, not a copy, so settings handed out earlier see the values of later loads.
 */
package app.config;

import sdk.core.app.measurement.InstructionType;

/**
 * The SDK configuration: the remote config data and the settings of the measurements.
 */
public class Config {
    private static final Config instance = new Config();

    public ConfigData configData = new ConfigData();
    public SdkSettings settings = new SdkSettings();

    public static Config getInstance() {
        return instance;
    }

    public MeasurementSettings getSettings(InstructionType type) {
        return new MeasurementSettings(type, configData);
    }
}
