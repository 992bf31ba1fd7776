/*
 * Records the device's active network type in a WifiStatus when the instruction runs and hands
 * that status back on collect. perform always replaces the status with a new one, then fills it
 * from ConnectivityManager unless the location source is off on API levels above 22. collect
 * resets the instruction and returns the status that perform last built.
 */
package app.device.state;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import sdk.core.app.AppContext;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.BaseInstruction;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

public class WifiOnOffAction extends BaseInstruction implements MeasurementProbe {
    public WifiStatus wifiStatus;

    @Override
    public void perform(Instruction instruction) {
        wifiStatus = new WifiStatus();

        // Above API 22, a disabled location source stops the lookup, leaving the new status with
        // its default type -1 and connected null.
        boolean withoutLocationAccess =
                Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && !LocationSource.Holder.instance.isEnabled();

        if (withoutLocationAccess) {
            return;
        }

        ConnectivityManager connManager = (ConnectivityManager) AppContext.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        if (null != activeNetwork) {
            wifiStatus.updateConnectionType(activeNetwork.getType());
        } else {
            // No active network is stored as -1, which also sets connected to false because -1 is
            // not the Wi-Fi type.
            wifiStatus.updateConnectionType(-1);
        }
    }

    @Override
    public ValuesProvider collect() {
        reset();
        // Null if collect runs before any perform.
        return wifiStatus;
    }

    @Override
    public InstructionType getType() {
        return InstructionType.WIFI_ON_OFF;
    }

    @Override
    public int getDelay() {
        return 0;
    }
}
