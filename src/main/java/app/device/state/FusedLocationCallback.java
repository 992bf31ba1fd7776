/*
 * Turns each fused fix into LocationData, stores it as the provider's last fix, then delivers it
 * to the provider's listeners.
 */
package app.device.state;

import android.location.Location;

/**
 * Takes the fused client's fixes: keeps the last one and hands each to the provider's listeners.
 */
public class FusedLocationCallback implements android.location.LocationListener {
    public final FusedLocationProvider provider;

    public FusedLocationCallback(FusedLocationProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationData data = new LocationData(location);
        // Stored before delivery, so a listener started during delivery is replayed this same fix.
        provider.locationStore.last = data;
        provider.deliver(data);
    }
}
