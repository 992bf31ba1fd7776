/*
 * Holds the active network type and whether it is Wi-Fi, and reports them both as a field value
 * and as a connection state. updateConnectionType sets both values together. Until it is called,
 * the type is -1 and connected is null, which maps to ConnectionState.EMPTY.
 */
package app.device.state;

import android.content.ContentValues;
import android.net.ConnectivityManager;

import sdk.util.SdkUtils;
import com.device.app.data.FieldKey;
import sdk.core.app.measurement.probe.ValuesProvider;
import app.schedule.Connectivity.ConnectionState;

public class WifiStatus implements ValuesProvider {
    public enum WifiStatusField implements FieldKey {
        NETWORK_CONNECTION_TYPE(3000000, Integer.class);

        public final Class valueType;
        public final int typeCode;

        WifiStatusField(int typeCode, Class valueType) {
            this.valueType = valueType;
            this.typeCode = typeCode;
        }

        @Override
        public int getTypeCode() {
            return typeCode;
        }

        @Override
        public String getName() {
            return this.name();
        }

        @Override
        public Class getType() {
            return valueType;
        }
    }

    /**
     * -1 stands for no known network; WifiOnOffAction also stores -1 when there is no active
     * network.
     */
    public Integer connectionType = -1;
    public Boolean connected;

    @Override
    public ContentValues fillValues(ContentValues values) {
        for (WifiStatusField field : WifiStatusField.values()) {
            // Only NETWORK_CONNECTION_TYPE carries a value; any other constant added to the enum
            // would be written as null.
            SdkUtils.putValue(values, field.name(), field == WifiStatusField.NETWORK_CONNECTION_TYPE ? connectionType : null);
        }
        return values;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public Boolean getConnected() {
        return connected;
    }

    @Override
    public ConnectionState getConnectionState() {
        // Null means the type was never updated; a non-null value chooses between Wi-Fi connected
        // and disconnected.
        if (null == connected) {
            return ConnectionState.EMPTY;
        } else {
            return connected ? ConnectionState.WIFI_CONNECTED : ConnectionState.WIFI_DISCONNECTED;
        }
    }

    public void updateConnectionType(int type) {
        connectionType = type;
        // Any type other than ConnectivityManager.TYPE_WIFI, including -1 or a mobile type, gives
        // false and so WIFI_DISCONNECTED.
        connected = connectionType == ConnectivityManager.TYPE_WIFI;
    }
}
