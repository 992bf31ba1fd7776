/*
 * Lets callers read the data endpoint without knowing which config class supplies it.
 */
package sdk.core.app.config;

/**
 * Where the SDK sends its data.
 */
public interface ConfigBase {
    String getDataUrl();
}
