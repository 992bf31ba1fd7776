/*
 * Holds three location-related flags, each in an AtomicBoolean that starts false;
 * isLocationEnabled reads the first flag, and toString prints all three.
 */
package app.device.state;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationSettings {
    public AtomicBoolean locationEnabled = new AtomicBoolean(false);
    public AtomicBoolean gpsUsable = new AtomicBoolean(false);
    public AtomicBoolean networkUsable = new AtomicBoolean(false);

    public boolean isLocationEnabled() {
        return locationEnabled.get();
    }

    @Override
    public String toString() {
        // Appends the AtomicBoolean objects themselves, whose toString gives each flag's current
        // true or false value.
        return "LocationSettings{" +
                ", mLocationEnabled=" + locationEnabled +
                ", mIsGpsUsable=" + gpsUsable +
                ", mIsNetworkUsable=" + networkUsable +
                '}';
    }
}
