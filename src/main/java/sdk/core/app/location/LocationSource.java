/*
 * Reports location as enabled when either the fine or the coarse location permission is granted;
 * the shared instance lives in Holder.
 */
package sdk.core.app.location;

import android.Manifest;
import android.content.pm.PackageManager;

import sdk.core.app.AppContext;

/**
 * Whether the SDK may use location data: the app holds a location permission.
 */
public class LocationSource {
    public static class Holder {
        public static final LocationSource instance = new LocationSource();
    }

    public boolean isEnabled() {
        // checkCallingOrSelfPermission also accepts a grant held by a calling process during IPC,
        // and it needs AppContext.context to be set.
        return AppContext.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || AppContext.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
