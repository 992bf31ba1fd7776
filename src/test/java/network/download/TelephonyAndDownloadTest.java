/*
 * Tests telephony reading, SIM subscriptions, the HTTP downloader and the operator mappers against
 * Robolectric shadows and a local HttpServer. setUp fetches the shadowed TelephonyManager,
 * declares the telephony feature and sets the shared AppContext. The provider helper builds a
 * TelephonyInfoProvider for a chosen SDK level and manager, wired to a ServiceStateMonitor on the
 * main looper. Objects taken from ServiceLocator read the same shadows, so each must be fetched
 * after the shadow state it should see has been set. Results collects downloader callbacks and the
 * traffic tag seen during progress.
 */
package network.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import app.logging.CrashReporter;
import app.sdk.core.common.DeviceVersionInfo;
import app.sdk.core.common.ServiceLocator;
import app.telephony.ServiceStateMonitor;
import app.telephony.TelephonyInfoProvider;
import app.telephony.TelephonyListenerFactory;
import com.sun.net.httpserver.HttpServer;
import core.mobile.sdk.app.data.network.NetworkStatsRecord;
import core.mobile.sdk.app.permission.PhoneStateChecker;
import core.mobile.sdk.domain.network.DownloadResult;
import core.mobile.sdk.domain.network.Downloader;
import core.mobile.sdk.domain.mapper.Converter;
import core.mobile.sdk.domain.network.SimInfoProvider;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import sdk.core.app.AppContext;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TelephonyAndDownloadTest {
    private Application app;
    private TelephonyManager tm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        AppContext.context = app;
    }

    /**
     * sdkInt goes to DeviceVersionInfo, so the same manager can be tested at levels 28 and 35. The
     * manager may be null to cover the no-telephony case.
     */
    private TelephonyInfoProvider provider(TelephonyManager manager, int sdkInt) {
        ServiceStateMonitor monitor = new ServiceStateMonitor(new TelephonyListenerFactory(manager), new Handler(Looper.getMainLooper()));
        return new TelephonyInfoProvider(new DeviceVersionInfo(app, sdkInt), manager, new PhoneStateChecker(app),
                new SimInfoSnapshot(), new CrashReporter(), monitor);
    }

    @Test
    public void telephonyInfoReadsTheManager() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(tm).setNetworkOperator("310260");
        shadowOf(tm).setIsNetworkRoaming(true);
        shadowOf(tm).setDataState(TelephonyManager.DATA_CONNECTED);
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        shadowOf(tm).setImei("490154203237518");
        shadowOf(tm).setMeid("A0000000000001");
        TelephonyInfoProvider info = provider(tm, 28);
        // The locator's provider reads the same shadowed manager, so it sees the operator set
        // above.
        assertEquals("310260", ServiceLocator.INSTANCE.telephonyInfoProvider().getNetworkOperator());
        assertTrue(info.isNetworkRoaming());
        assertEquals(TelephonyManager.DATA_CONNECTED, info.getDataState());
        // With a GSM phone type the IMEI is expected; after switching to CDMA, the MEID is
        // expected instead.
        assertEquals("490154203237518", info.getDeviceIdentifier());
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals("A0000000000001", info.getDeviceIdentifier());
        // from Android 10 on no identifier is read
        assertNull(provider(tm, 35).getDeviceIdentifier());

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // The permission is denied after construction and the identifier turns null, so the
        // permission is checked on each call.
        assertNull(info.getDeviceIdentifier());

        // With no manager the provider is expected to give a null operator, the text "null" as the
        // phone type name and -1 as the data state.
        TelephonyInfoProvider none = provider(null, 28);
        assertNull(none.getNetworkOperator());
        assertEquals("null", none.getPhoneTypeName());
        assertEquals(-1, none.getDataState());
    }

    @Test
    public void serviceStateMonitorKeepsTheLatestState() {
        ServiceStateMonitor monitor = new ServiceStateMonitor(new TelephonyListenerFactory(tm), new Handler(Looper.getMainLooper()));
        // Idling first runs anything the monitor posted on creation before the states change.
        shadowOf(Looper.getMainLooper()).idle();
        // Out of service is set first and in service last, so the monitor must keep the most
        // recent state.
        for (int state : new int[]{ServiceState.STATE_OUT_OF_SERVICE, ServiceState.STATE_IN_SERVICE}) {
            ServiceState serviceState = new ServiceState();
            serviceState.setState(state);
            shadowOf(tm).setServiceState(serviceState);
        }
        // The monitor's private serviceState field is read by reflection.
        ServiceState kept = ReflectionHelpers.getField(monitor, "serviceState");
        assertEquals(ServiceState.STATE_IN_SERVICE, kept.getState());
    }

    @Test
    public void simSubscriptionsReadPerSlot() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("310").setMnc("260").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("234").setMnc("15").setCarrierName("Two").buildSubscriptionInfo());
        // Default subscription 2 points at slot 1, so MCC 234 plus MNC 15 give "23415". Default
        // data is subscription 1, so isDataSubscription is false.
        ShadowSubscriptionManager.setDefaultSubscriptionId(2);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(2);
        SimInfoProvider second = ServiceLocator.INSTANCE.simInfoProvider();
        assertEquals("23415", second.getMccMnc());
        assertEquals("Two", second.getCarrierName());
        assertEquals(Boolean.TRUE, second.isActive());
        assertEquals(Boolean.FALSE, second.isDataSubscription());
        assertEquals(Integer.valueOf(2), second.getActiveSubscriptionCount());
        // The JSON lists every active subscription's MCC and MNC in the order the infos were set.
        assertEquals("[\"310260\",\"23415\"]", second.getMccMncJson());
        // an MNC with a leading zero keeps it
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setMcc("234").setMnc("01").buildSubscriptionInfo());
        SimInfoProvider zero = ServiceLocator.INSTANCE.simInfoProvider();
        assertEquals("23401", zero.getMccMnc());
        assertEquals("[\"23401\"]", zero.getMccMncJson());

        // without the permission no SIM is read
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        // Once the permission is denied, a freshly fetched provider returns null values rather
        // than empty ones.
        SimInfoProvider denied = ServiceLocator.INSTANCE.simInfoProvider();
        assertNull(denied.getMccMnc());
        assertNull(denied.getActiveSubscriptionCount());
    }

    /**
     * Collects every result and, on each progress call, the traffic stats tag of the calling
     * thread at that moment.
     */
    static class Results implements Downloader.DownloadListener {
        final List<DownloadResult> results = new ArrayList<>();
        final List<Integer> tags = new ArrayList<>();

        @Override
        public void onResult(DownloadResult result) {
            results.add(result);
        }

        @Override
        public void onProgress(int bytesSoFar, int total) {
            tags.add(TrafficStats.getThreadStatsTag());
        }
    }

    @Test
    public void httpDownloaderReportsEachOutcome() throws Exception {
        byte[] body = "speed-test-config".getBytes(StandardCharsets.UTF_8);
        // Port 0 picks a free port; backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/config", exchange -> {
            if ("v1".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                // A matching If-None-Match gets 304, and length -1 sends no body; any other
                // request gets 200 with the body.
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            HttpDownloader downloader = ServiceLocator.INSTANCE.downloader();
            Results listener = new Results();
            downloader.setListener(listener);
            Map<String, String> none = Collections.emptyMap();
            // The four calls cover success, not modified, a path with no context (which HttpServer
            // answers with 404) and a host under the reserved .invalid domain that cannot resolve.
            downloader.download(base + "/config", none, 0);
            downloader.download(base + "/config", Collections.singletonMap("If-None-Match", "v1"), 0);
            downloader.download(base + "/absent", none, 0);
            downloader.download("http://unknown-host.invalid/config", none, 0);

            // The results are read straight after the calls, so each download is expected to
            // report before it returns.
            assertArrayEquals(body, ((DownloadResult.SuccessResult) listener.results.get(0)).getBytes());
            assertSame(DownloadResult.NotModifiedResult.INSTANCE, listener.results.get(1));
            assertTrue(listener.results.get(2) instanceof DownloadResult.FailureResult);
            assertSame(DownloadResult.NetworkErrorResult.INSTANCE, listener.results.get(3));
            // the thread is tagged while it reads, and untagged after
            assertNotEquals(-1, (int) listener.tags.get(0));
            assertEquals(-1, TrafficStats.getThreadStatsTag());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    @Test
    public void mappersPrefixTheirKeys() {
        List<Map<String, Object>> maps = new ArrayList<>();
        // Every mapper converts the same record with operator "310260" and value 1200, in the
        // locator's order.
        for (Converter<NetworkStatsRecord, Map<String, Object>> mapper : ServiceLocator.INSTANCE.speedOperatorMappers())
            maps.add(mapper.convert(new NetworkStatsRecord("310260", 1200L)));
        // Index 0 puts the value under UDP_SPEED, index 1 puts the operator under
        // UPLOAD_NETWORK_OPERATOR and index 2 puts the value under VIDEO_SPEED.
        assertEquals(1200L, maps.get(0).get("UDP_SPEED"));
        assertEquals("310260", maps.get(1).get("UPLOAD_NETWORK_OPERATOR"));
        assertEquals(1200L, maps.get(2).get("VIDEO_SPEED"));
    }
}
