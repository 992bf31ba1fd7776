/*
 * Among the enabled providers, picks the last known fix with the latest time and writes its
 * coordinates, accuracy and provider into the reading.
 */
package app.device.state;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import sdk.core.app.AppContext;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads the newest last known fix of the platform's providers, when location is allowed.
 */
public class LocationProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        // Cleared before the check, so a disabled source leaves an empty reading, not stale
        // values.
        reading.clear();
        if (!LocationSource.Holder.instance.isEnabled()) {
            return;
        }
        LocationManager manager = (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // A strictly later time wins: gps at 1,000 and network at 1,500 picks network. On a
            // tie the fix found first stays.
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        // With no fix from any provider the reading stays empty.
        if (newest != null) {
            reading.put("LOCATION_LAT", newest.getLatitude());
            reading.put("LOCATION_LON", newest.getLongitude());
            reading.put("LOCATION_ACCURACY", newest.getAccuracy());
            reading.put("LOCATION_PROVIDER", newest.getProvider());
        }
    }
}
