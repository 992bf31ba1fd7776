/*
 * Builds a fresh WifiState on each perform and publishes it only at the end. collect therefore
 * returns null before the first reading and the last complete one afterwards.
 */
package app.device.state;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.List;

import sdk.core.app.AppContext;
import sdk.core.app.location.LocationSource;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * Reads the Wi-Fi connection into a {@link WifiState}: the connection and DHCP info, and, when
 * location is allowed, the scan result of the connected access point.
 */
public class WifiProbe implements MeasurementProbe {
    public WifiState wifiState;

    @Override
    public void perform(Instruction instruction) {
        WifiManager wifi = (WifiManager) AppContext.context.getSystemService(Context.WIFI_SERVICE);
        WifiState state = new WifiState();
        state.wifiInfo = wifi.getConnectionInfo();
        state.dhcpInfo = wifi.getDhcpInfo();
        // Scan results are read only when the location source is enabled. Otherwise the state has
        // no scan result.
        List<ScanResult> scanResults = LocationSource.Holder.instance.isEnabled() ? wifi.getScanResults() : null;
        if (state.wifiInfo != null && scanResults != null) {
            for (ScanResult result : scanResults) {
                // Matched by BSSID. A null BSSID never matches, and if several results share one
                // the last wins.
                if (result.BSSID != null && result.BSSID.equals(state.wifiInfo.getBSSID())) {
                    state.scanResult = result;
                }
            }
        }
        wifiState = state;
    }

    @Override
    public ValuesProvider collect() {
        return wifiState;
    }

    @Override
    public InstructionType getType() {
        // Reports as CORE_X_REPORT, and getDelay asks for no delay.
        return InstructionType.CORE_X_REPORT;
    }

    @Override
    public int getDelay() {
        return 0;
    }
}
