/*
 * Reads device facts from the SDK preferences and from the clocks, through one instance that is
 * made when the class loads.
 */
package sdk.core.app.measurement.device;

import android.os.SystemClock;

import java.util.UUID;

import sdk.core.app.prefs.SdkPreferences;

/**
 * Facts about this device: its id, its data-collection profile and when it booted.
 */
public class DeviceInfoProvider {
    private static final DeviceInfoProvider instance = new DeviceInfoProvider();

    public static DeviceInfoProvider getInstance() {
        return instance;
    }

    /**
     * Synchronized so that two first calls cannot each store a different id; every later call
     * reads back the stored one.
     */
    public synchronized String getDeviceId() {
        String id = SdkPreferences.Holder.instance.getPrefs().getString("device_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            SdkPreferences.Holder.instance.getPrefs().edit().putString("device_id", id).apply();
        }
        return id;
    }

    public int getProfileId() {
        return SdkPreferences.Holder.instance.getPrefs().getInt("profile_id", 0);
    }

    public String getBootTimestamp() {
        // Wall time minus the time since boot gives the boot time in epoch ms: now 1000000 and
        // elapsed 400000 give "600000".
        return String.valueOf(System.currentTimeMillis() - SystemClock.elapsedRealtime());
    }
}
