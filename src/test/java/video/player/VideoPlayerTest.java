/*
 * Robolectric tests for the video test code, run against a loopback HTTP server that setUp starts
 * fresh for each test and tearDown stops. The first test checks the URL parsers on their own. The
 * second writes settings into the remote config, runs whole instructions through InstructionRunner
 * and reads the probe's results as ContentValues. Player callbacks arrive on the main looper,
 * which under Robolectric moves only when a test idles it, so every test that waits on a player or
 * a timeout advances that looper by hand. The last tests drive the handler player's message relay,
 * the two timeout tasks and the intensive-transfer receiver switch directly.
 */
package video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.raltatia.datacollection.schedules.monitors.IntensiveDataTransferReceiver;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.Config;
import app.runner.InstructionRunner;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.PeriodicInstruction;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.state.EventStore;
import sdk.util.SourceSettings;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Set first, because the transfer test reaches the package manager through this context.
        AppContext.context = RuntimeEnvironment.getApplication();
        // Port 0 lets the OS pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        serve("/video", new byte[32000]); // 2000 ms at the stand-in's 16000 bytes a second
        // Only the quoted sd_src and hd_src values matter. /none has no context, so the server
        // answers it with 404, which the missing-source run depends on.
        serve("/page", ("x sd_src:\"" + base + "/video\",hd_src:\"" + base + "/none\" y").getBytes());
        // Contexts are registered before start, so the first request already finds them.
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Every request gets status 200 with the exact body length. A zero-length body would switch
     * HttpServer to chunked encoding, because 0 means an unknown length there.
     */
    private void serve(String path, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @Test
    public void parsersFindTheVideoByQuality() throws Exception {
        SourceSettings settings = new SourceSettings(null);
        // Entries are separated by commas, and the assertions show that each URL ends at its ';'.
        String list = "https://r1.a/v?itag=18&x=1;q,https://r2.a/v?itag=22&x=2;q,"
                + "https://r3.a/v?itag=137&x=3;q,https://r4.a/v?itag=140&x=4;q";
        // Without split allowed, SD gives the first entry's URL as a single, unmerged resource.
        VideoResource sd = new FormatSelector(settings, "SD", false).parseUrl(list);
        assertEquals("https://r1.a/v?itag=18&x=1", sd.url);
        assertFalse(sd.isSplit());
        // a twice-encoded list, merged video and audio
        String encoded = URLEncoder.encode(URLEncoder.encode(list, "UTF-8"), "UTF-8");
        // With split allowed, parseUrl must undo both encodings before picking separate video and
        // audio entries.
        VideoResource hd = new FormatSelector(settings, "HD_1080", true).parseUrl(encoded);
        assertTrue(hd.isSplit() && hd.isComplete());
        assertEquals("https://r3.a/v?itag=137&x=3", hd.url);
        assertEquals("https://r4.a/v?itag=140&x=4", ((MergedVideoResource) hd).audioUrl);
        // Empty input gives an incomplete resource rather than null or an exception.
        assertFalse(new FormatSelector(settings, "SD", false).parseUrl("").isComplete());

        String page = "a sd_src:\"http://h/sd.mp4\",hd_src:\"https://h/hd.mp4\" b";
        assertEquals("http://h/sd.mp4", new SdHdSourceParser(settings, "SD").parseUrl(page).url);
        assertEquals("https://h/hd.mp4", new SdHdSourceParser(settings, "HD").parseUrl(page).url);
        // A quoted HD value that is not a URL gives a resource whose url is null.
        assertNull(new SdHdSourceParser(settings, "HD").parseUrl("hd_src:\"not a url\"").url);
    }

    /** Runs the test as a routine does: RoutineDatabase's instruction, InstructionRunner. */
    private ContentValues runVideoTest(InstructionType type, String settings) throws Exception {
        // Each call overwrites the settings for this type, so the runs below don't leak settings
        // into one another.
        Config.getInstance().configData.remoteSettings.json.put(type.name(), new JSONObject(settings));
        Instruction instruction = new PeriodicInstruction(type.init().monitor, true, Config.getInstance().getSettings(type));
        MeasurementProbe probe = (MeasurementProbe) instruction.monitorSet;
        // The runner gets its own thread so that this thread can keep driving the main looper
        // while it works.
        Thread thread = new Thread(new InstructionRunner(instruction)::run);
        thread.start();
        // Every 10 ms step also advances the Robolectric clock, so a 2000 ms video ends after
        // about 200 steps. The short sleep gives the runner and loader threads real time to move.
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        return probe.collect().fillValues(new ContentValues());
    }

    @Test
    public void videoTestsPlayTheSourceWithEitherPlayer() throws Exception {
        // a page parsed for its SD source, played by the engine-calling player
        ContentValues direct = runVideoTest(InstructionType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
                "{url:'" + base + "/page', quality:'SD'}");
        // The SD source named on /page is chosen, not the HD one, which points at /none.
        assertEquals(base + "/video", direct.getAsString("video_url"));
        assertEquals("ENDED", direct.getAsString("state"));
        // 32000 bytes at 16000 a second give 2000 ms. The position equals the duration because
        // playback ran to its end.
        assertEquals(2000L, (long) direct.getAsLong("duration_ms"));
        assertEquals(2000L, (long) direct.getAsLong("position_ms"));
        assertTrue(direct.containsKey("VIDEO_STARTED") && direct.containsKey("MIN_BUFFER_MS"));
        // 0 means no timeout capped the run; the timeout test below shows 2 and 4.
        assertEquals(0, (int) direct.getAsInteger("capping_reason"));

        // the video itself, played through the messages to the main looper
        ContentValues handler = runVideoTest(InstructionType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
                "{url:'" + base + "/video', handler_player:true}");
        assertEquals("ENDED", handler.getAsString("state"));
        assertEquals(2000L, (long) handler.getAsLong("duration_ms"));
        assertEquals(2000L, (long) handler.getAsLong("position_ms"));
        assertTrue(handler.containsKey("EVENT_MIN_BUFFER_MS") && handler.containsKey("PLAYER_BUILT"));
        // The count is checked right after the second run because the store is shared across runs.
        assertEquals(2, EventStore.getInstance().getEvents().size()); // the runner saved both

        // a source that is not there: the engine's error releases with code 3
        ContentValues missing = runVideoTest(InstructionType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST,
                "{url:'" + base + "/none'}");
        // The 404 from /none ends playback in an error, not ENDED.
        assertEquals("STOPPED", missing.getAsString("state"));
        assertEquals(3, (int) missing.getAsInteger("release_code"));
        assertTrue(missing.getAsString("error").contains("FileNotFound"));

        // no source configured
        ContentValues empty = runVideoTest(InstructionType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST, "{}");
        assertEquals("no video in source", empty.getAsString("error"));
    }

    @Test
    public void handlerPlayerHandsOnBufferedPercentagesAndEndsItsThreadWhenCleared() throws Exception {
        HandlerVideoPlayer player = new HandlerVideoPlayer();
        // createHandlers has to run first, because messenger and playerHandler are used below.
        player.createHandlers();
        List<Integer> percentages = new ArrayList<>();
        player.bufferingListener = new BufferingListener() {
            @Override
            public void onBufferedPercentage(int percentage) {
                percentages.add(percentage);
            }
        };
        Bundle data = new Bundle();
        data.putInt("video_buffered_percentage_value", 50);
        // A message with what 3, carrying the percentage under the key the player reads.
        Message reply = Message.obtain(null, 3);
        reply.setData(data);
        player.messenger.send(reply);
        // Read before clearHandlers, so the thread can still be joined after it.
        Thread playerThread = player.playerHandler.getLooper().getThread();
        player.clearHandlers();
        // The join is bounded, so a thread that never quits fails the check instead of hanging the
        // test.
        playerThread.join(2000);
        assertFalse(playerThread.isAlive());
        // Exactly one value arrived, so the message was handled before the player thread ended.
        assertEquals(List.of(50), percentages);
    }

    @Test
    public void timeoutsLogCapAndReleaseWithTheirCode() {
        ExoVideoPlayer buffering = new ExoVideoPlayer();
        buffering.bufferingTimeoutMs = 3000;
        new BufferingTimeoutTask(buffering).run();
        // At 2500 ms the 3000 ms buffering timeout has not fired yet; the next 1000 ms take it
        // past.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(buffering.isReleased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(buffering.isReleased());
        // A buffering timeout releases with code 2 and caps with the same value.
        assertEquals(2, buffering.releaseCode);
        assertEquals(2, buffering.cappingReason);
        assertTrue(buffering.events.containsKey("TIMEOUT_BUFFERING"));

        ExoVideoPlayer global = new ExoVideoPlayer();
        global.globalTimeoutMs = 2000;
        new GlobalTimeoutTask(global).run();
        // 2500 ms passes the 2000 ms global limit, so the run is released with code 4.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(4, global.releaseCode);
        assertEquals(4, global.cappingReason);
        assertTrue(global.events.containsKey("TIMEOUT_GLOBAL_TEST"));
    }

    @Test
    public void transferOffSwitchesTheReceiverOffAndNotifyOn() {
        PackageManager pm = AppContext.context.getPackageManager();
        ComponentName receiver =
                new ComponentName(AppContext.context, IntensiveDataTransferReceiver.class);
        IntensiveTransferOff transferOff = new IntensiveTransferOff();
        transferOff.stop();
        // Runs any main-looper work that stop queued, before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(transferOff.stopped.get());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(receiver));
        // Turns the receiver back on.
        transferOff.notifyReceiver();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(receiver));
    }
}
