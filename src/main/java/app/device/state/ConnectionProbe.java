/*
 * Fills the reading from ConnectivityManager: always the metered flag, and from API 23 the
 * validated flag and bandwidth estimates from the active network's capabilities.
 */
package app.device.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads what the active connection offers: whether it is metered and validated, and its estimated
 * bandwidth (the last three from API 23).
 */
public class ConnectionProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        ConnectivityManager connectivity = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Cleared first so keys from an earlier reading cannot outlive a lost network.
        reading.clear();
        reading.put("CONNECTION_METERED", connectivity.isActiveNetworkMetered());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
            // Without capabilities the three keys are left out, so their absence means unknown
            // rather than false or zero.
            if (capabilities != null) {
                reading.put("CONNECTION_VALIDATED", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
                // These are the platform's bandwidth estimates in kbps, not measured rates.
                reading.put("CONNECTION_DOWN_KBPS", capabilities.getLinkDownstreamBandwidthKbps());
                reading.put("CONNECTION_UP_KBPS", capabilities.getLinkUpstreamBandwidthKbps());
            }
        }
    }
}
