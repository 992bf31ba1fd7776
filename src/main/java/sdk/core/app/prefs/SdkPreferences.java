/*
 * One process-wide holder of the SDK's preferences file and location settings, created lazily the
 * first time Holder is used.
 */
package sdk.core.app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.device.state.LocationSettings;
import sdk.core.app.AppContext;

/**
 * The SDK's preferences, kept in one shared preferences file.
 */
public class SdkPreferences {
    public static class Holder {
        public static final SdkPreferences instance = new SdkPreferences();
    }

    public final LocationSettings locationSettings = new LocationSettings();

    public SharedPreferences getPrefs() {
        // The file is looked up on every call, so AppContext.context must be set before any read.
        return AppContext.context.getSharedPreferences("sdk_prefs", Context.MODE_PRIVATE);
    }

    public LocationSettings getLocationSettings() {
        return locationSettings;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
