/*
 * Holds the latest fix, or null until one is set; volatile makes a write on one thread visible to
 * reads on others.
 */
package sdk.core.app.measurement.state;

import app.device.state.LocationData;

/**
 * Keeps the last location fix that a provider received.
 */
public class LocationStore {
    public volatile LocationData last;
}
