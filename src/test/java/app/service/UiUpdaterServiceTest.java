/*
 * Checks UiUpdaterService's listener lifecycle and how location fixes reach a UiDataManager. The
 * first test registers an in-process listener and a proxied listener through transaction 1 and
 * waits for each to receive fields. It then removes the proxied one with transaction 2 and
 * destroys the service, expecting the data manager's executor shut down and its listeners cleared.
 * The second test feeds simulated GPS fixes to LocationStarter, first with the fused-provider flag
 * off and then with it on. setUp grants fine location for every test.
 */
package app.service;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.raltatia.datacollection.internal.UiUpdaterService;
import com.raltatia.datacollection.internal.uitranslators.UiFieldsForOs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.config.Config;
import app.device.state.FallbackLocationProvider;
import app.device.state.LocationData;
import sdk.core.app.AppContext;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UiUpdaterServiceTest {
    /**
     * Interface token for every transaction sent to the UI binder.
     */
    static final String UI = "com.raltatia.datacollection.internal.IUiInterface";

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void registeredListenerReceivesLiveFieldsUntilRelease() throws Exception {
        ServiceController<UiUpdaterService> controller = Robolectric.buildService(UiUpdaterService.class).create();
        UiUpdaterService service = controller.get();
        IBinder binder = service.onBind(new Intent());
        // Updates may arrive on another thread; blocking queues let the test wait for them with a
        // timeout instead of sleeping.
        final BlockingQueue<UiFieldsForOs> local = new LinkedBlockingQueue<>();
        final BlockingQueue<UiFieldsForOs> remote = new LinkedBlockingQueue<>();
        UiListener.Stub localListener = new UiListener.Stub() {
            @Override
            public void onUiUpdate(UiFieldsForOs fields) {
                local.add(fields);
            }
        };
        // Not local, so the fields reach it through the proxy and a parcel, as in a UI process.
        UiListener.Stub remoteListener = new UiListener.Stub() {
            @Override
            public void onUiUpdate(UiFieldsForOs fields) {
                remote.add(fields);
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }
        };
        // Code 1 registers the listener binder; readException rethrows any error the service wrote
        // into the reply.
        SdkServicesTest.transact(binder, UI, 1, localListener).readException();
        SdkServicesTest.transact(binder, UI, 1, remoteListener).readException();
        assertEquals(2, service.uiListeners.size());
        // poll returns null after 10 seconds without an update, which fails the assertNotNull.
        assertNotNull(local.poll(10, TimeUnit.SECONDS));
        UiFieldsForOs fields = remote.poll(10, TimeUnit.SECONDS);
        assertNotNull(fields);
        // These keys must survive parcelling to the proxied listener, not just exist in the
        // service's own object.
        for (String key : new String[]{"CELL_OPERATOR", "WF_RSSI", "NETWORK_CONNECTED", "NETWORK_CONNECTION_TYPE", "CONNECTION_METERED"})
            assertTrue(key, fields.values.containsKey(key));

        // Code 2 unregisters, and only the remote listener is removed, so one remains.
        SdkServicesTest.transact(binder, UI, 2, remoteListener).readException();
        assertEquals(1, service.uiListeners.size());
        // Destroying the service is expected to shut down the manager's executor and drop its
        // listeners.
        controller.destroy();
        assertTrue(service.dataManager.executor.isShutdown());
        assertTrue(service.dataManager.listeners.isEmpty());
    }

    @Test
    public void fixesReachTheManagerFromTheFallbackOrTheFusedProvider() throws Exception {
        // The shared context is set to the test application before any location code runs.
        AppContext.context = app;
        final List<LocationData> fixes = new ArrayList<>();
        // Overriding onLocationChanged records each delivered fix in arrival order.
        UiDataManager manager = new UiDataManager() {
            @Override
            public void onLocationChanged(LocationData location) {
                fixes.add(location);
            }
        };
        new LocationStarter(manager).run(); // flag off: the fallback provider
        simulateFix(51.5);
        // Stopping the fallback provider first means the 48.8 fix reaches the manager only through
        // the fused path, so exactly two fixes are counted.
        FallbackLocationProvider.Holder.instance.stop(manager);
        Config.getInstance().configData.flags.json.put("fused_location_provider_enabled", true);
        new LocationStarter(manager).run();
        simulateFix(48.8);
        assertEquals(2, fixes.size());
        assertEquals(51.5, fixes.get(0).latitude, 0);
        assertEquals(48.8, fixes.get(1).latitude, 0);
    }

    /**
     * Posts a GPS fix at the given latitude with the current time, then idles the main looper so
     * location callbacks queued there run before the test asserts.
     */
    void simulateFix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.0);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
