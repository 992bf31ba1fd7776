/*
 * Exercises the speed test screen against SpeedTestService under Robolectric. setUp creates the
 * service, makes bindService return its binder, launches MainActivity, finds SpeedtestFragment in
 * the content container and clears the tracked events. Some tests click the start, cancel and
 * run-again buttons and then wait with await. Others call measure, which starts the service's test
 * against a local SpeedTestServer and relays every callback to a SpeedtestFragmentListener, so the
 * fragment reacts as it would on a real run. The last test renders a map marker to a bitmap with
 * native graphics.
 */
package app.speedtest.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.raltatia.datacollection.internal.SpeedTestService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.config.Config;
import app.config.SdkSettings;
import app.service.SpeedTestCallback;
import app.service.TestResult;
import app.service.engine.TestOutcome;
import app.speedtest.marker.MarkerFactory;
import app.speedtest.model.enums.Performance;
import app.speedtest.utils.PerformanceColors;
import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.MainActivity;
import server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class SpeedtestTest {
  private SpeedTestService service;
  private SpeedtestFragment fragment;
  /**
   * Events tracked by the analytics library's singleton; setUp clears the list so each test sees
   * only its own entries.
   */
  private final List<String> events = AppsFlyerLib.getInstance().trackedEvents;

  @Before public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    service = Robolectric.setupService(SpeedTestService.class);
    // Any bindService call for this component now receives the service's binder.
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, SpeedTestService.class), service.onBind(null));
    // The fragment at android.R.id.content must be a SpeedtestFragment, or the cast throws.
    fragment = (SpeedtestFragment) Robolectric.buildActivity(MainActivity.class).setup().get()
        .getFragmentManager().findFragmentById(android.R.id.content);
    events.clear();
  }

  /** Runs the main looper until the condition holds, while the engine's thread works. */
  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Allows up to 2000 rounds of 10 ms, about 20 seconds. If the condition never holds, the final
    // assertTrue fails.
    for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test public void startAndRunAgainEndInTheErrorWithoutApiKey() throws Exception {
    // Without an API key the run is expected to end in the speed_test_error toast, with start
    // enabled again and the progress bar gone.
    fragment.startButton.performClick();
    assertTrue(fragment.testRunning);
    assertFalse(fragment.startButton.isEnabled());
    await(() -> !fragment.testRunning);
    assertEquals(fragment.getString(R.string.speed_test_error), ShadowToast.getTextOfLatestToast());
    assertTrue(fragment.startButton.isEnabled());
    assertEquals(View.GONE, fragment.progressBar.getVisibility());

    // The service is bound now: the run-again button goes straight to it.
    ShadowToast.reset();
    // Each click, from either button, adds one speedtest_run event, which gives the two entries
    // checked below.
    fragment.runAgainButton.performClick();
    assertTrue(fragment.testRunning);
    // Waits for both the end of the run and exactly one toast since the reset.
    await(() -> !fragment.testRunning && ShadowToast.shownToastCount() == 1);
    assertEquals(Arrays.asList("speedtest_run", "speedtest_run"), events);
  }

  @Test public void cancelStopsTheTestBeforeTheServiceRunsIt() throws Exception {
    fragment.startButton.performClick();
    // The cancel comes right after start, before the service connection is delivered.
    fragment.cancelButton.performClick();
    assertFalse(fragment.testRunning);
    assertTrue(fragment.startButton.isEnabled());
    assertEquals(fragment.getString(R.string.press_start), fragment.statusText.getText().toString());
    // The connection arrives after the cancel and starts nothing.
    shadowOf(Looper.getMainLooper()).idle();
    // The pause and the second idle let the late connection arrive; since no toast appears, no
    // test was started.
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(ShadowToast.getLatestToast());
    assertFalse(fragment.testRunning);
    assertEquals(Arrays.asList("speedtest_run", "speedtest_cancel"), events);
  }

  /** Runs the service's measurement against the server, relayed to the screen's listener. */
  private List<String> measure(String serverUrl) {
    SdkSettings settings = Config.getInstance().settings;
    settings.speedTestServer = serverUrl;
    // Small byte counts keep the run short; the upload count is later compared with what the
    // server received.
    settings.downloadBytes = 400_000;
    settings.uploadBytes = 300_000;
    final List<String> outcomes = new ArrayList<>();
    final SpeedtestFragmentListener listener = new SpeedtestFragmentListener(fragment);
    service.startSpeedTest(true, new SpeedTestCallback.Stub() {
      @Override public void onResult(TestResult result, TestOutcome outcome) {
        // An outcome with hasError gets its toString plus "!", and a name equal to the previous
        // entry is dropped. So DL_RUNNING, DL_RUNNING, UL_PREPARING is recorded as DL_RUNNING,
        // UL_PREPARING.
        String name = outcome.hasError ? outcome + "!" : outcome.name();
        if (outcomes.isEmpty() || !outcomes.get(outcomes.size() - 1).equals(name)) outcomes.add(name);
        listener.onNewValue(outcome, result);
      }

      @Override public void onError(int errorCode) {
        listener.onError(errorCode);
      }
    });
    // Runs the messages the callbacks posted to the main looper, so the fragment has applied them
    // before the outcomes are returned.
    shadowOf(Looper.getMainLooper()).idle();
    return outcomes;
  }

  @Test public void measurementReportsEachPhaseAndRevealsTheResults() throws Exception {
    SpeedTestServer server = new SpeedTestServer(0);
    List<String> outcomes;
    try {
      outcomes = measure(server.url());
    } finally {
      server.stop();
    }
    assertEquals(Arrays.asList("PRE_TEST_RUNNING", "PING_RUNNING", "DL_PREPARING", "DL_STARTED",
        "DL_RUNNING", "UL_PREPARING", "UL_STARTED", "UL_RUNNING", "JUST_COMPLETED"), outcomes);
    // The server must have received exactly the configured upload byte count.
    assertEquals(300_000, server.uploaded);
    assertTrue(fragment.currentResult.ping > 0);
    assertTrue(fragment.currentResult.download > 0);
    assertTrue(fragment.currentResult.upload > 0);
    assertTrue(fragment.resultsShown);
    // After JUST_COMPLETED the fragment is expected to hold ALREADY_COMPLETED and show the results
    // text.
    assertEquals(TestOutcome.ALREADY_COMPLETED, fragment.currentStatus);
    assertEquals(fragment.getString(R.string.speed_test_results), fragment.statusText.getText().toString());
    assertEquals(fragment.getString(R.string.speed_value, fragment.currentResult.upload),
        fragment.uploadLabel.getText().toString());
    // Once the reveal has run, download stands left, upload in the middle and ping right.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertEquals(fragment.getString(R.string.ping_value, fragment.currentResult.ping),
        fragment.pingLabel.getText().toString());
    assertEquals(fragment.getString(R.string.speed_value, fragment.currentResult.download),
        fragment.downloadLabel.getText().toString());
    TextView[] labels = {fragment.downloadLabel, fragment.uploadLabel, fragment.pingLabel};
    // Each label's right edge must be at or left of the next label's left edge.
    for (int i = 1; i < labels.length; i++) {
      assertTrue(labels[i - 1].getX() + labels[i - 1].getWidth() <= labels[i].getX());
    }
    // The summary and the labels lie inside the drawn part of their parents.
    for (View shown : new View[] {fragment.resultsSummary, fragment.downloadLabel, fragment.uploadLabel,
        fragment.pingLabel}) {
      View parent = (View) shown.getParent();
      assertTrue(shown.getX() >= parent.getPaddingLeft());
      // Each view's horizontal extent must fall between its parent's left padding and its width
      // minus the right padding.
      assertTrue(shown.getX() + shown.getWidth() <= parent.getWidth() - parent.getPaddingRight());
    }
  }

  @Test public void deadServerFlagsEachPhaseAndTheTestStillCompletes() throws Exception {
    SpeedTestServer server = new SpeedTestServer(0);
    // Stopping the server before measuring leaves a URL where nothing listens, so every network
    // phase fails.
    server.stop();
    // Ping is reported running and then running with an error. Download and upload each fail while
    // preparing, yet the test still reaches JUST_COMPLETED.
    assertEquals(Arrays.asList("PRE_TEST_RUNNING", "PING_RUNNING", "PING_RUNNING!", "DL_PREPARING!",
        "UL_PREPARING!", "JUST_COMPLETED"), measure(server.url()));
    // The latest toast is the upload failure, and the results are still shown.
    assertEquals(fragment.getString(R.string.upload_failed), ShadowToast.getTextOfLatestToast());
    assertTrue(fragment.resultsShown);
  }

  /**
   * Native graphics mode makes the marker's bitmap hold real drawn pixels, so getPixel can be
   * checked.
   */
  @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void markerShowsTheLabelInThePerformanceColour() {
    MarkerFactory factory = new MarkerFactory(fragment.getActivity());
    BitmapDescriptor marker = factory.createMarker("42", Performance.GOOD);
    // The marker's bitmap is read from the descriptor's wrapped object so its pixels can be
    // inspected.
    Bitmap bitmap = (Bitmap) ((IObjectWrapper.Stub) marker.remoteObject).object;
    TextView label = factory.markerView.findViewById(R.id.markerLabel);
    View triangle = factory.markerView.findViewById(R.id.vBottomTriangle);
    assertEquals("42", label.getText().toString());
    // The bitmap is drawn from the measured marker view, so their heights must match.
    assertEquals(factory.markerView.getMeasuredHeight(), bitmap.getHeight());
    // Samples a point 2 px inside the triangle's top-left corner, which must carry the colour for
    // GOOD.
    assertEquals(PerformanceColors.INSTANCE.colorFor(Performance.GOOD),
        bitmap.getPixel(triangle.getLeft() + 2, triangle.getTop() + 2));
  }
}
