/*
 * Runs one video test per perform call and keeps its outcome in result, which collect later
 * snapshots. perform blocks the calling thread: it picks the settings, finds the video, starts a
 * player on a new handler thread, and waits on done until a terminal state arrives or the wait
 * times out. After ENDED it also asks for the duration and the position and waits on replies for
 * both. The player thread reaches back through onState, onPosition and durationReceived.
 */
package video.player;

import android.content.ContentValues;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.config.Config;
import app.config.MeasurementSettings;
import app.schedule.Connectivity.ConnectionState;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.PeriodicInstruction;
import sdk.core.app.measurement.probe.MeasurementProbe;
import sdk.core.app.measurement.probe.ValuesProvider;
import sdk.tests.errors.DefaultErrorHandler;
import sdk.util.SourceSettings;

/**
 * The monitor of the video instruction types. It reads the type's source settings from the
 * remote settings (key: the type's name), finds the video in the source (a stream list for
 * YouTube, a page for Facebook, the video itself otherwise), plays it with a player on its own
 * thread until it ends, stops or times out, and keeps what the player reported.
 */
public class VideoTest implements MeasurementProbe, PlayerListener, DurationHolder {
    private final InstructionType type;
    /**
     * Cleared at the start of each perform and read by collect, so collect must follow the perform
     * it reports.
     */
    private final Map<String, Object> result = new HashMap<>();
    private volatile PlayerStateMachine.State lastState;
    /**
     * -1 means no reply arrived; both are reset before each run.
     */
    private volatile long duration = -1, position = -1;
    /**
     * Recreated for each run: done opens on the first non-STARTED state, and replies opens after
     * both the duration and the position arrive.
     */
    private CountDownLatch done, replies;

    public VideoTest(InstructionType type) {
        this.type = type;
    }

    @Override
    public void perform(Instruction instruction) {
        result.clear();
        // A PeriodicInstruction brings its own settings; any other instruction falls back to the
        // config for this type.
        MeasurementSettings measurementSettings = instruction instanceof PeriodicInstruction
                ? ((PeriodicInstruction) instruction).settings : Config.getInstance().getSettings(type);
        SourceSettings settings = new SourceSettings(
                measurementSettings.configData.remoteSettings.json.optJSONObject(type.name()));
        result.put("source_url", settings.url);
        VideoResource resource;
        try {
            resource = findVideo(settings);
        } catch (IOException e) {
            result.put("error", e.toString());
            return;
        }
        result.put("video_url", resource.url);
        // A null url on the default path lands here, for example settings without "url".
        if (!resource.isComplete()) {
            result.put("error", "no video in source");
            return;
        }

        final ExoVideoPlayer player =
                settings.handlerPlayer ? new HandlerVideoPlayer() : new ExoVideoPlayer();
        PlayerStateMachine stateMachine = new PlayerStateMachine(new PlayerRef(), this);
        DefaultErrorHandler errorHandler = new DefaultErrorHandler();
        player.stateListener = stateMachine;
        player.errorHandler = errorHandler;
        lastState = null;
        duration = position = -1;
        done = new CountDownLatch(1);
        replies = new CountDownLatch(2);
        HandlerThread thread = new HandlerThread("VIDEO-TEST");
        thread.start();
        new Handler(thread.getLooper()).post(() -> {
            player.initialisePlayer(resource);
            player.play();
        });
        // With the default global timeout of 60000 ms, this waits at most 65000 ms. If nothing
        // arrives, lastState stays null and the state is recorded as "null".
        await(done, player.globalTimeoutMs + 5000);
        if (lastState == PlayerStateMachine.State.ENDED) {
            player.fillDuration(this);
            player.fillProgress(stateMachine);
            // Waits up to 5000 ms; a missing reply leaves its value at -1.
            await(replies, 5000);
        }
        player.destroy();
        // quitSafely still lets the messages already queued run before the thread ends.
        thread.quitSafely();

        result.put("state", String.valueOf(lastState));
        result.put("duration_ms", duration);
        result.put("position_ms", position);
        result.put("capping_reason", player.cappingReason);
        result.put("release_code", player.releaseCode);
        if (errorHandler.error != null) result.put("error", errorHandler.error.toString());
        // Values and events go in last, so a logged name equal to a fixed key replaces that key.
        result.putAll(player.values);
        result.putAll(player.events);
    }

    private VideoResource findVideo(SourceSettings settings) throws IOException {
        switch (type) {
            case CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST:
                return new FormatSelector(settings, settings.quality, settings.mergeFormats)
                        .parseUrl(read(settings.url));
            case CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST:
                return new SdHdSourceParser(settings, settings.quality).parseUrl(read(settings.url));
            default:
                VideoResource resource = new SingleResource();
                resource.url = settings.url;
                return resource;
        }
    }

    private static String read(String url) throws IOException {
        // No url means no request, and the parser receives null.
        if (url == null) return null;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 and decodes the whole body as UTF-8; an HTTP error
            // status makes getInputStream throw an IOException.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static void await(CountDownLatch latch, long ms) {
        try {
            // The await result is ignored: a timeout and a release look the same here, and the
            // caller checks its own fields instead.
            latch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onState(PlayerRef player, PlayerStateMachine.State state) {
        if (state == PlayerStateMachine.State.STARTED) return;
        // Only the first terminal state is kept, so STOPPED after ENDED still reports ENDED. Each
        // call counts down, which does nothing more once done is open.
        if (lastState == null) lastState = state;
        done.countDown();
    }

    @Override
    public void onPosition(PlayerRef player, long position) {
        // Written before the count down, so the waiting thread sees it.
        this.position = position;
        replies.countDown();
    }

    @Override
    public void durationReceived(long duration) {
        this.duration = duration;
        replies.countDown();
    }

    @Override
    public ValuesProvider collect() {
        final ContentValues values = new ContentValues();
        // Copied now, so the provider keeps this run's values even if perform runs again.
        for (Map.Entry<String, Object> entry : result.entrySet()) {
            sdk.util.SdkUtils.putValue(values, entry.getKey(), entry.getValue());
        }
        return new ValuesProvider() {
            @Override
            public ContentValues fillValues(ContentValues contentValues) {
                contentValues.putAll(values);
                return contentValues;
            }

            @Override
            public ConnectionState getConnectionState() {
                return ConnectionState.EMPTY;
            }
        };
    }

    @Override
    public InstructionType getType() {
        return type;
    }

    @Override
    public int getDelay() {
        return 0;
    }
}
