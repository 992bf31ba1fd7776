/*
 * Adds the listener, then asks LocationManager for GPS updates when the location source is
 * enabled. Stopping the last listener removes the updates. Each platform fix is wrapped in
 * LocationData and passed to all listeners.
 */
package app.device.state;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import sdk.core.app.AppContext;
import sdk.core.app.location.LocationSource;

/**
 * Location from the platform's GPS provider, used while the fused provider is switched off. Its
 * updates run while a listener is started on it.
 */
public class FallbackLocationProvider extends LocationTask implements android.location.LocationListener {
    public static class Holder {
        /**
         * Created on the first access of Holder.instance.
         */
        public static final FallbackLocationProvider instance = new FallbackLocationProvider();
    }

    @Override
    public void start(LocationListener listener) {
        super.start(listener);
        if (LocationSource.Holder.instance.isEnabled()) {
            // Asks for at most one fix per second, with no minimum distance, delivered on the main
            // thread.
            manager().requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void stop(LocationListener listener) {
        super.stop(listener);
        if (listeners.isEmpty()) {
            manager().removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        deliver(new LocationData(location));
    }

    /**
     * Fetched anew from the app context on each call.
     */
    private static LocationManager manager() {
        return (LocationManager) AppContext.context.getSystemService(Context.LOCATION_SERVICE);
    }
}
