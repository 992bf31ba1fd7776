/*
 * Holds the fused client and its collaborators as public fields that must be set before use.
 * requestLocationUpdates needs locationSource, fusedClient and callback, and start needs
 * locationStore.
 */
package app.device.state;

import app.config.ConfigData;
import c.d.a.c.h.d_2;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.state.LocationStore;
import sdk.core.app.prefs.SdkPreferences;

/**
 * Location from the fused location client. Its updates run from {@link #requestLocationUpdates()}
 * on; a listener started later gets the last fix at once.
 */
public class FusedLocationProvider extends LocationTask {
    public static class Holder {
        public static final FusedLocationProvider instance = new FusedLocationProvider();
    }

    public d_2 fusedClient;
    public d_2 settingsClient;
    public LocationSource locationSource;
    public LocationStore locationStore;
    public SdkPreferences prefs;
    public ConfigData config;
    public LocationSettings locationSettings;
    public FusedLocationCallback callback;

    public void requestLocationUpdates() {
        if (locationSource.isEnabled()) {
            // Updates go to callback, which stores and delivers each fix. With the source disabled
            // nothing is requested.
            fusedClient.requestLocationUpdates(callback);
        }
    }

    @Override
    public void start(LocationListener listener) {
        super.start(listener);
        LocationData last = locationStore.last;
        if (last != null) {
            // Replays the stored fix to this new listener only, on the caller's thread.
            listener.onLocationChanged(last);
        }
    }
}
