/*
 * Drives one speed test on screen. A start click leads to startTest, which resets the views and
 * runs the test on the SpeedtestEngine at once when its service is bound, or binds it and leaves
 * the start to onConnected. Results reach a SpeedtestFragmentListener made for each run, and the
 * helpers below fill the labels, set the progress colour and run the animations. testRunning,
 * currentStatus and currentResult are the state these steps share. cancelTest and onDestroy both
 * stop the engine's relay and the progress loop.
 */
package app.speedtest.fragment;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.service.engine.TestOutcome;
import app.speedtest.model.SpeedtestResult;
import app.speedtest.service.SpeedtestEngine;

import meteor.test.and.grade.internet.connection.speed.R;
import meteor.test.and.grade.internet.connection.speed.activities.SettingsDataCollectionActivity;
import meteor.test.and.grade.internet.connection.speed.customviews.IndicatorView;
import meteor.test.and.grade.internet.connection.speed.customviews.SpeedProgressBar;

/**
 * The speed-test screen: runs a test on the SDK's speed-test service, shows its ping, download
 * and upload phases, and reveals the results when it completes.
 */
public class SpeedtestFragment extends Fragment
    implements SettingsDataCollectionActivity.ConnectionCallback {

  /** Told when a test has completed and its results are shown. */
  public interface CompletionListener {
    void notifyCompleted();
  }

  /**
   * Latest values from the engine. progressRunnable and onResultsReady read it without a null
   * check, so it must be set before either runs.
   */
  SpeedtestResult currentResult;
  /**
   * Goes back to NOT_STARTED after cancelTest and becomes ALREADY_COMPLETED after onTestCompleted.
   */
  TestOutcome currentStatus = TestOutcome.NOT_STARTED;
  CompletionListener completionListener;
  /**
   * onConnected also reads this flag. A cancel while the service binds clears it, so the pending
   * test never starts.
   */
  boolean testRunning;
  boolean resultsShown;

  IndicatorView pingIndicator;
  IndicatorView downloadIndicator;
  IndicatorView uploadIndicator;
  SpeedProgressBar progressBar;
  /**
   * Holds the download colour when a test starts and the upload colour from onUploadPreparing.
   */
  int progressColor;
  TextView statusText;
  TextView pingLabel;
  TextView downloadLabel;
  TextView uploadLabel;
  View pingIcon;
  View downloadIcon;
  View uploadIcon;
  View resultsHeader;
  TextView resultsSummary;
  View resultsActions;
  View startButton;
  View cancelButton;
  View runAgainButton;
  /**
   * Root view width, kept by the layout listener; it is 0 until the first layout pass.
   */
  int containerWidth;

  /**
   * The progress-bar fade from animateProgress; cancelTest stops it.
   */
  ObjectAnimator objectAnimator;
  /**
   * The ping pulse from startTest; onTestCompleted and cancelTest cancel it.
   */
  ValueAnimator valueAnimator;
  /**
   * Bound to the main looper, so progressRunnable runs on the UI thread and may touch views.
   */
  final Handler handler = new Handler(Looper.getMainLooper());
  /** Moves the progress bar with the running phase. */
  final Runnable progressRunnable = new Runnable() {
    @Override public void run() {
      progressBar.setProgress(currentResult.progress);
      // Reposts itself every 100 ms, so the loop lasts until removeCallbacks in cancelTest or
      // onDestroy.
      handler.postDelayed(this, 100);
    }
  };

  /**
   * Built with the fragment as its connection listener; a bound service is reported back through
   * onConnected.
   */
  final SpeedtestEngine engine = new SpeedtestEngine(this);
  /**
   * A new one is made for each run; the engine drops callbacks meant for any listener but its
   * latest.
   */
  SpeedtestEngine.SpeedtestListener speedtestListener;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_speedtest, container, false);
    statusText = view.findViewById(R.id.statusText);
    pingIndicator = view.findViewById(R.id.pingIndicator);
    downloadIndicator = view.findViewById(R.id.downloadIndicator);
    uploadIndicator = view.findViewById(R.id.uploadIndicator);
    progressBar = view.findViewById(R.id.progressBar);
    pingIcon = view.findViewById(R.id.pingIcon);
    downloadIcon = view.findViewById(R.id.downloadIcon);
    uploadIcon = view.findViewById(R.id.uploadIcon);
    pingLabel = view.findViewById(R.id.pingLabel);
    downloadLabel = view.findViewById(R.id.downloadLabel);
    uploadLabel = view.findViewById(R.id.uploadLabel);
    resultsHeader = view.findViewById(R.id.resultsHeader);
    resultsSummary = view.findViewById(R.id.resultsSummary);
    resultsActions = view.findViewById(R.id.resultsActions);
    startButton = view.findViewById(R.id.startButton);
    cancelButton = view.findViewById(R.id.cancelButton);
    runAgainButton = view.findViewById(R.id.runAgainButton);
    startButton.setOnClickListener(new StartSpeedtestClickListener(this));
    cancelButton.setOnClickListener(new CancelSpeedtestClickListener(this));
    runAgainButton.setOnClickListener(new RunSpeedtestClickListener(this));
    // Keeps containerWidth current so setResultsShown can shift the actions one full width to the
    // right.
    view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
          int oldLeft, int oldTop, int oldRight, int oldBottom) {
        containerWidth = right - left;
      }
    });
    // Hides the results and the cancel button before the first test.
    setResultsShown(false);
    setTestRunning(false);
    return view;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Stops relaying before the views go. The engine only drops later callbacks and sends nothing
    // to the service.
    engine.cancelTest();
    handler.removeCallbacks(progressRunnable);
    engine.doUnbindService(getActivity());
  }

  /** Resets the screen to the ping phase and runs a test on the service, binding it first. */
  void startTest() {
    // The cancel button shows, and the start button stays disabled until cancelTest enables it
    // again.
    setTestRunning(true);
    setResultsShown(false);
    startButton.setEnabled(false);
    startButton.setClickable(false);
    setStatusText(getString(R.string.testing_ping));
    progressColor = getActivity().getColor(R.color.download);
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setAlpha(1f);
    progressBar.setIndeterminate(true);
    // Only the ping phase shows; the others appear as the test reaches them.
    for (View v : new View[] {pingIcon, pingLabel, downloadIndicator, downloadIcon, downloadLabel,
        uploadIndicator, uploadIcon, uploadLabel}) {
      v.setAlpha(0f);
      // Translations are reset too, so each run starts from the laid-out positions.
      v.setTranslationX(0f);
      v.setTranslationY(0f);
    }
    pingIcon.setAlpha(1f);
    pingLabel.setAlpha(1f);
    // Clears values left from an earlier run.
    pingLabel.setText("");
    downloadLabel.setText("");
    uploadLabel.setText("");
    pingIndicator.activate();
    // Pulses the ping indicator until the download starts.
    valueAnimator = ObjectAnimator.ofFloat(pingIndicator, View.ALPHA, 1f, 0.3f);
    // INFINITE with REVERSE swings the alpha 1 → 0.3 → 1 until the animator is cancelled.
    valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
    valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
    valueAnimator.start();
    speedtestListener = new SpeedtestFragmentListener(this);
    // If the service is bound, the test starts now. If not, the service is bound and onConnected
    // starts the test, provided testRunning still holds.
    if (engine.getService() != null) {
      engine.startTest(speedtestListener);
    } else {
      engine.doBindService(getActivity());
    }
  }

  @Override public void onConnected(Object service) {
    // A reconnect with no test running starts nothing.
    if (testRunning) engine.startTest(speedtestListener);
  }

  @Override public void onDisconnected() {
    // The binding stays; the system connects the service again.
  }

  /** Stops listening to the running test and puts the screen back to its start. */
  static void cancelTest(SpeedtestFragment fragment) {
    // Nulling the engine's listener drops late callbacks; the binder call on the worker thread is
    // not interrupted.
    fragment.engine.cancelTest();
    fragment.handler.removeCallbacks(fragment.progressRunnable);
    // The animator fields stay null until a first startTest or animateProgress.
    if (fragment.valueAnimator != null) fragment.valueAnimator.cancel();
    if (fragment.objectAnimator != null) fragment.objectAnimator.cancel();
    fragment.pingIndicator.deactivate();
    fragment.downloadIndicator.deactivate();
    fragment.uploadIndicator.deactivate();
    fragment.progressBar.setVisibility(View.GONE);
    fragment.startButton.setEnabled(true);
    fragment.startButton.setClickable(true);
    fragment.statusText.setText(R.string.press_start);
    // Resets the phase, so a new run starts from NOT_STARTED.
    fragment.currentStatus = TestOutcome.NOT_STARTED;
    fragment.setTestRunning(false);
  }

  static void showError(SpeedtestFragment fragment) {
    // Shows a long toast, taking its context from statusText, so the view must already be created.
    Toast.makeText(fragment.statusText.getContext(), R.string.speed_test_error, Toast.LENGTH_LONG)
        .show();
  }

  /** Puts the final values in the labels and the summary. */
  void onResultsReady() {
    // The same helper shows both the live ping and the final one.
    showPing(currentResult.ping);
    downloadLabel.setText(text(R.string.speed_value, currentResult.download));
    uploadLabel.setText(text(R.string.speed_value, currentResult.upload));
    // The summary string takes ping, download and upload as its arguments, in this order.
    resultsSummary.setText(statusText.getContext().getString(R.string.results_summary,
        currentResult.ping, currentResult.download, currentResult.upload));
  }

  void onTestCompleted() {
    // Drops any callback after completion and stops the ping pulse.
    engine.cancelTest();
    if (valueAnimator != null) valueAnimator.cancel();
    currentStatus = TestOutcome.ALREADY_COMPLETED;
  }

  /** Shows the download's speed and switches the progress colour to the upload's. */
  void onUploadPreparing() {
    downloadLabel.setText(text(R.string.speed_value, currentResult.download));
    progressColor = statusText.getContext().getColor(R.color.upload);
  }

  void showPing(double ping) {
    pingLabel.setText(text(R.string.ping_value, ping));
  }

  void setStatusText(String text) {
    statusText.setText(text);
  }

  void fadeTo(View view, float alpha) {
    // A start delay of 0 clears any delay an earlier call left on the view's shared animator, such
    // as the one animateResult sets.
    view.animate().alpha(alpha).setStartDelay(0).setDuration(300).start();
  }

  void animateResult(View label, int delay) {
    // Starts at 60% size and grows to full while fading in over 500 ms. The alpha starts from its
    // current value, for example 0 after startTest.
    label.setScaleX(0.6f);
    label.setScaleY(0.6f);
    label.animate().alpha(1f).scaleX(1f).scaleY(1f).setStartDelay(delay).setDuration(500).start();
  }

  void animateAlpha(View view, float alpha, int duration, int delay) {
    view.animate().alpha(alpha).setStartDelay(delay).setDuration(duration).start();
  }

  /** Fades the progress bar in for the phase that starts. */
  void animateProgress() {
    progressBar.setVisibility(View.VISIBLE);
    // Makes a new animator on each call; the field holds the latest so cancelTest can stop it.
    objectAnimator = ObjectAnimator.ofFloat(progressBar, View.ALPHA, 0f, 1f);
    objectAnimator.setDuration(300);
    objectAnimator.start();
  }

  /**
   * Showing only records the flag. Hiding clears the alpha and shifts the actions right by
   * containerWidth, for example 1080 px on a root 1080 px wide. Before the first layout the width
   * is 0, so the actions do not move.
   */
  void setResultsShown(boolean shown) {
    resultsShown = shown;
    if (!shown) {
      resultsHeader.setAlpha(0f);
      resultsSummary.setAlpha(0f);
      resultsActions.setAlpha(0f);
      resultsActions.setTranslationX(containerWidth);
    }
  }

  void setTestRunning(boolean running) {
    testRunning = running;
    cancelButton.setVisibility(running ? View.VISIBLE : View.GONE);
  }

  private String text(int resId, double value) {
    // Formats one double into a string resource through statusText's context, so the views must
    // already be created.
    return statusText.getContext().getString(resId, value);
  }
}
