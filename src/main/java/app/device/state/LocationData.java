/*
 * Copies latitude, longitude, accuracy and provider out of a platform Location, so later changes
 * to that Location do not reach it. A null Location throws.
 */
package app.device.state;

import android.location.Location;

/**
 * One location fix, as the SDK hands it on.
 */
public class LocationData {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    public final String provider;

    public LocationData(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        accuracy = location.getAccuracy();
        provider = location.getProvider();
    }

    @Override
    public String toString() {
        // For example: LocationData{52.5, 13.4 ±12.0m, gps}.
        return "LocationData{" + latitude + ", " + longitude + " ±" + accuracy + "m, " + provider + '}';
    }
}
