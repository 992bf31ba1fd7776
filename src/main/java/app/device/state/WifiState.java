/*
 * Exposes Wi-Fi connection, scan and DHCP details as named fields for a measurement record.
 * WifiField lists each key with its type code and value class. getFieldValue maps a key to the
 * matching WifiInfo, ScanResult or DhcpInfo value, and fillValues writes every key in enum order
 * into ContentValues through SdkUtils.putValue. Callers set the three public source objects; any
 * of them may be null, and the fields it supplies then come out null. Some fields also need a
 * minimum API level and are null below it.
 */
package app.device.state;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.os.Build;

import sdk.util.SdkUtils;
import com.device.app.data.FieldKey;
import sdk.core.app.measurement.probe.ValuesProvider;
import app.schedule.Connectivity.ConnectionState;

public class WifiState implements ValuesProvider {

    /**
     * All constants share type code 3000000 except WF_SCAN_AGE, which uses 3020000.
     */
    public enum WifiField implements FieldKey {
        WF_BSSID(3000000, String.class),
        WF_FREQ(3000000, Integer.class),
        WF_SSID(3000000, String.class),
        WF_HIDDEN_SSID(3000000, Boolean.class),
        WF_LINK_SPD(3000000, Integer.class),
        WF_RSSI(3000000, Integer.class),
        WF_MAC_ADDRESS(3000000, String.class),
        WF_IP(3000000, Integer.class),
        WF_SUPPLICANT_STATE(3000000, String.class),
        DHCP_DNS1(3000000, Integer.class),
        DHCP_DNS2(3000000, Integer.class),
        DHCP_GATEWAY(3000000, Integer.class),
        DHCP_IP(3000000, Integer.class),
        DHCP_LEASE_DUR(3000000, Integer.class),
        DHCP_NETMASK(3000000, Integer.class),
        DHCP_SERVER_ADDR(3000000, Integer.class),
        WF_CAPABILITIES(3000000, String.class),
        WF_CENTER_FQ_0(3000000, Integer.class),
        WF_CENTER_FQ_1(3000000, Integer.class),
        WF_CHANNEL_WD(3000000, Integer.class),
        WF_FQ(3000000, Integer.class),
        WF_80211MC(3000000, Boolean.class),
        WF_PASSPOINT(3000000, Boolean.class),
        WF_LEVEL(3000000, Integer.class),
        WF_OPERATOR_NAME(3000000, String.class),
        WF_VENUE_NAME(3000000, String.class),
        WF_SCAN_AGE(3020000, Long.class),
        ;
        public final int typeCode;
        public final Class valueType;

        WifiField(int typeCode, Class valueType) {
            this.typeCode = typeCode;
            this.valueType = valueType;
        }

        @Override
        public int getTypeCode() {
            return typeCode;
        }

        @Override
        public String getName() {
            // The constant's own name is used, so renaming a constant changes the key that
            // fillValues writes.
            return this.name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }

    /**
     * Source objects for getFieldValue; each is read only when non-null.
     */
    public WifiInfo wifiInfo;
    public ScanResult scanResult;
    public DhcpInfo dhcpInfo;

    /**
     * WifiInfo.getSSID returns a UTF-8 name wrapped in double quotes; this strips one surrounding
     * pair, so a quoted Home becomes Home. An unquoted name is returned unchanged, and the result
     * is null when wifiInfo is null.
     */
    public String getSsid() {
        String ssid = null;
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
        }
        // Both the first and the last character must be a quote; a name quoted on one side only
        // keeps its quote.
        if (ssid != null && ssid.length() != 0 && ssid.substring(0, 1).equals("\"") &&
                ssid.substring(ssid.length() - 1, ssid.length()).equals("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public Object getFieldValue(FieldKey key) {
        // The cast means a FieldKey that is not a WifiField throws ClassCastException.
        WifiField field = (WifiField) key;
        Object result;
        switch (field) {
            case WF_BSSID:
                result = wifiInfo != null ? wifiInfo.getBSSID() : null;
                break;
            case WF_FREQ:
                // WifiInfo.getFrequency needs API 21, so older levels give null here.
                result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? (wifiInfo != null ? wifiInfo.getFrequency() : null) : null;
                break;
            case WF_SSID:
                result = getSsid();
                break;
            case WF_HIDDEN_SSID:
                result = wifiInfo != null ? wifiInfo.getHiddenSSID() : null;
                break;
            case WF_LINK_SPD:
                result = wifiInfo != null ? wifiInfo.getLinkSpeed() : null;
                break;
            case WF_RSSI:
                result = wifiInfo != null ? wifiInfo.getRssi() : null;
                break;
            case WF_MAC_ADDRESS:
                result = wifiInfo != null ? wifiInfo.getMacAddress() : null;
                break;
            case WF_IP:
                // The address is the raw int from the platform, not a dotted string; the same
                // holds for the DHCP address fields.
                result = wifiInfo != null ? wifiInfo.getIpAddress() : null;
                break;
            case WF_SUPPLICANT_STATE:
                result = wifiInfo != null ? wifiInfo.getSupplicantState() : null;
                break;
            // DHCP values come straight from DhcpInfo's public int fields; when no DhcpInfo is
            // set, each is null.
            case DHCP_DNS1:
                result = dhcpInfo != null ? dhcpInfo.dns1 : null;
                break;
            case DHCP_DNS2:
                result = dhcpInfo != null ? dhcpInfo.dns2 : null;
                break;
            case DHCP_GATEWAY:
                result = dhcpInfo != null ? dhcpInfo.gateway : null;
                break;
            case DHCP_IP:
                result = dhcpInfo != null ? dhcpInfo.ipAddress : null;
                break;
            case DHCP_LEASE_DUR:
                result = dhcpInfo != null ? dhcpInfo.leaseDuration : null;
                break;
            case DHCP_NETMASK:
                result = dhcpInfo != null ? dhcpInfo.netmask : null;
                break;
            case DHCP_SERVER_ADDR:
                result = dhcpInfo != null ? dhcpInfo.serverAddress : null;
                break;
            case WF_CAPABILITIES:
                result = scanResult != null ? scanResult.capabilities : null;
                break;
            case WF_CENTER_FQ_0:
                // The ScanResult members read here and in the cases gated the same way exist from
                // API 23, so levels up to 22 (LOLLIPOP_MR1) give null.
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.centerFreq0 : null) : null;
                break;
            case WF_CENTER_FQ_1:
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.centerFreq1 : null) : null;
                break;
            case WF_FQ:
                result = scanResult != null ? scanResult.frequency : null;
                break;
            case WF_80211MC:
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.is80211mcResponder() : null) : null;
                break;
            case WF_PASSPOINT:
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.isPasspointNetwork() : null) : null;
                break;
            case WF_OPERATOR_NAME:
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.operatorFriendlyName : null) : null;
                break;
            case WF_VENUE_NAME:
                result = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? (scanResult != null ? scanResult.venueName : null) : null;
                break;
            // ScanResult.level is the signal level of the scanned network, separate from WF_RSSI,
            // which is read from WifiInfo.
            case WF_LEVEL:
                result = scanResult != null ? scanResult.level : null;
                break;
            // Any key without a case of its own, such as WF_SCAN_AGE, lands here and yields null.
            default:
                result = null;
        }

        return result;
    }

    @Override
    public ConnectionState getConnectionState() {
        // This provider reports no connection state of its own.
        return ConnectionState.EMPTY;
    }

    @Override
    public ContentValues fillValues(ContentValues values) {
        // Calls putValue for every constant in declaration order and passes null values through as
        // well.
        for (WifiField field : WifiField.values()) {
            SdkUtils.putValue(values, field.name(), getFieldValue(field));
        }
        return values;
    }
}
