/*
 * Runs the device-state probes under Robolectric against shadowed system services and checks what
 * each one yields. The Wi-Fi on/off probe is driven through perform then collect, with the active
 * network and the location permissions decided before each run. The Wi-Fi snapshot is filled field
 * by field and written into ContentValues. The sensor-trigger probe is given a registered sensor
 * and fired by hand, with its rescheduling caught by a subclass that is its own scheduler. Before
 * every test, setUp publishes the test application through the static AppContext.context, which
 * all these probes share.
 */
package app.device.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;

import app.schedule.Connectivity.ConnectionState;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.probe.ValuesProvider;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Set again before each test because Robolectric builds a fresh application per test, and
        // the static field would otherwise still point at the previous one.
        AppContext.context = app;
    }

    /**
     * Sets the shadowed active network (null means no network), then runs a new WifiOnOffAction
     * through perform and then collect. The permissions granted or denied by the caller decide
     * whether collect holds a real reading or the skipped one.
     */
    private WifiStatus readWith(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        WifiOnOffAction action = new WifiOnOffAction();
        action.perform(null);
        return (WifiStatus) action.collect();
    }

    private static NetworkInfo network(int type) {
        // A CONNECTED network of the given type with subtype 0, marked both available and
        // connected, so only the type differs between calls.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
    }

    @Test
    public void wifiOnOffReadsTheActiveNetwork() {
        // Coarse location alone is enough for the probe to read the network.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WifiStatus wifi = readWith(network(ConnectivityManager.TYPE_WIFI));
        assertEquals(ConnectionState.WIFI_CONNECTED, wifi.getConnectionState());
        // The connectivity type constant is written as-is under NETWORK_CONNECTION_TYPE.
        assertEquals(Integer.valueOf(ConnectivityManager.TYPE_WIFI),
                wifi.fillValues(new ContentValues()).getAsInteger("NETWORK_CONNECTION_TYPE"));

        WifiStatus mobile = readWith(network(ConnectivityManager.TYPE_MOBILE));
        // A connected mobile network is still reported as WIFI_DISCONNECTED, because only the
        // Wi-Fi type counts as connected.
        assertEquals(ConnectionState.WIFI_DISCONNECTED, mobile.getConnectionState());

        // no active network at all
        WifiStatus none = readWith(null);
        // With no network the type falls back to -1, while the state is WIFI_DISCONNECTED rather
        // than EMPTY, which marks a skipped reading.
        assertEquals(-1, none.getConnectionType());
        assertEquals(ConnectionState.WIFI_DISCONNECTED, none.getConnectionState());
    }

    @Test
    public void wifiOnOffSkipsTheReadingWithoutLocationPermission() {
        // Both location permissions are denied, so the Wi-Fi network set by readWith is never
        // read.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        WifiStatus skipped = readWith(network(ConnectivityManager.TYPE_WIFI));
        assertEquals(ConnectionState.EMPTY, skipped.getConnectionState());
        // A skipped reading reports the same -1 type as having no network; only the EMPTY state
        // tells the two apart.
        assertEquals(-1, skipped.getConnectionType());
    }

    @Test
    public void wifiStateWritesTheSnapshot() {
        WifiState state = new WifiState();
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // The snapshot's wifiInfo, scanResult and dhcpInfo are plain fields, so each one is
        // assigned directly without going through a scan.
        state.wifiInfo = info;
        ScanResult scan = new ScanResult();
        scan.capabilities = "[WPA2-PSK-CCMP]";
        scan.level = -70;
        state.scanResult = scan;
        DhcpInfo dhcp = new DhcpInfo();
        // The gateway is kept as a raw int and is written out unchanged.
        dhcp.gateway = 0x0101A8C0;
        state.dhcpInfo = dhcp;

        ContentValues values = state.fillValues(new ContentValues());
        assertEquals("home", values.getAsString("WF_SSID"));
        assertEquals(Integer.valueOf(-55), values.getAsInteger("WF_RSSI"));
        // The supplicant state is stored by its enum name, not its ordinal.
        assertEquals("COMPLETED", values.getAsString("WF_SUPPLICANT_STATE"));
        assertEquals("[WPA2-PSK-CCMP]", values.getAsString("WF_CAPABILITIES"));
        assertEquals(Integer.valueOf(-70), values.getAsInteger("WF_LEVEL"));
        assertEquals(Integer.valueOf(0x0101A8C0), values.getAsInteger("DHCP_GATEWAY"));

        // without a snapshot every column is there, as null
        WifiState empty = new WifiState();
        ContentValues none = empty.fillValues(new ContentValues());
        // One entry is written for every WifiField even when no snapshot is set, so the key set
        // stays the same and only the values become null.
        assertEquals(WifiState.WifiField.values().length, none.size());
        assertNull(none.get("WF_SSID"));
    }

    /** A probe on the significant-motion sensor, recording what its trigger schedules. */
    static class MotionAction extends SensorTriggerAction implements Scheduler {
        /**
         * Every delay passed to schedule is appended here, so its size counts the triggers and its
         * entries show the delays that were asked for.
         */
        final List<Long> delays = new ArrayList<>();

        @Override
        public int getSensorType() {
            return Sensor.TYPE_SIGNIFICANT_MOTION;
        }

        @Override
        public Scheduler getScheduler() {
            // Returning itself sends the trigger's rescheduling to schedule below, where the delay
            // is recorded.
            return this;
        }

        @Override
        public void schedule(long delayMs) {
            delays.add(delayMs);
        }

        @Override
        public ContentValues fillValues(ContentValues values) {
            // Reports only the trigger count, which the test reads back from collect's result.
            values.put("TRIGGERS", delays.size());
            return values;
        }

        @Override
        public ConnectionState getConnectionState() {
            return ConnectionState.EMPTY;
        }

        @Override
        public InstructionType getType() {
            return null;
        }

        @Override
        public int getDelay() {
            return 0;
        }
    }

    @Test
    public void sensorTriggerSchedulesOnEachTrigger() {
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor motion = ShadowSensor.newInstance(Sensor.TYPE_SIGNIFICANT_MOTION);
        // The sensor has to be registered with the shadow SensorManager, or perform finds no
        // significant-motion sensor to arm.
        shadowOf(sm).addSensor(motion);

        MotionAction action = new MotionAction();
        action.perform(null);
        // perform looks up the sensor type returned by getSensorType and keeps the sensor it
        // found.
        assertSame(motion, action.sensor);
        // The listener is called directly, as the system would call it on motion, and each call
        // asks the scheduler once.
        action.triggerListener.onTrigger(null);
        action.triggerListener.onTrigger(null);
        ValuesProvider result = action.collect();
        // collect hands back the probe itself as its ValuesProvider.
        assertSame(action, result);
        assertEquals(Integer.valueOf(2), result.fillValues(new ContentValues()).getAsInteger("TRIGGERS"));
        // The first trigger asked for a delay of 2000 ms.
        assertEquals(Long.valueOf(2000L), action.delays.get(0));

        // a device without the sensor arms nothing
        shadowOf(sm).removeSensor(motion);
        action.perform(null);
        // A second perform clears the sensor field to null instead of keeping the earlier sensor,
        // and collect still returns without error.
        assertNull(action.sensor);
        action.collect();
    }
}
