/*
 * Fills the reading from the active NetworkInfo: always whether it is connected, and its type,
 * subtype and roaming only when there is an active network.
 */
package app.device.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sdk.core.app.AppContext;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Reads the active network: its type and subtype, and whether it is connected and roaming.
 */
public class NetworkProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        ConnectivityManager connectivity = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no default network.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        reading.clear();
        // No active network reads as not connected, and the other keys are then left out of the
        // cleared reading.
        reading.put("NETWORK_CONNECTED", network != null && network.isConnected());
        if (network != null) {
            reading.put("NETWORK_TYPE", network.getTypeName());
            reading.put("NETWORK_SUBTYPE", network.getSubtypeName());
            reading.put("NETWORK_ROAMING", network.isRoaming());
        }
    }
}
