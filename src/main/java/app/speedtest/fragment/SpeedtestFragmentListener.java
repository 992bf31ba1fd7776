/*
 * Turns speed-test engine callbacks into screen changes for the fragment, posting each one to the
 * activity's UI thread. onNewValue saves the latest result and status on the fragment, then
 * switches on the status: ping errors, download preparation, upload start and completion move,
 * fade and activate the indicators, labels, icons and progress bar in turn, while the other
 * statuses mostly just log. An error in a phase hides that phase's indicator, and onError shows
 * the fragment's error and cancels the test. Completion resets the controls, reveals the results
 * with staggered animations and notifies the fragment.
 */
package app.speedtest.fragment;

import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Toast;

import app.service.engine.TestOutcome;
import app.service.TestResult;
import app.speedtest.model.SpeedtestResult;
import app.speedtest.service.SpeedtestEngine;
import app.speedtest.utils.AppLog;
import app.speedtest.utils.FragmentUtils;

import meteor.test.and.grade.internet.connection.speed.R;

public class SpeedtestFragmentListener implements SpeedtestEngine.SpeedtestListener {

  public final SpeedtestFragment fragment;

  public SpeedtestFragmentListener(SpeedtestFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onNewValue(final TestOutcome status, final TestResult result) {
    AppLog.debug("SpeedtestFragment",
        "onNewValue() called with: status = [" + status + "], result = [" + result + "]");
    // Without an activity there is no UI thread to post to, so the update is dropped, including a
    // completion.
    Activity activity = fragment.getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          // Stored before the switch so the branches, such as showPing, read this update's values.
          fragment.currentResult = new SpeedtestResult(result);
          fragment.currentStatus = status;

          switch (status) {
            case NOT_STARTED:
              AppLog.debug("SpeedtestFragment", "[speed] NOT_STARTED");
              break;
            case JUST_COMPLETED:
              AppLog.debug("SpeedtestFragment", "[speed] JUST_COMPLETED");
              // Runs before the attachment check, so results are delivered even if the fragment
              // has detached; the view resets after it are skipped in that case, but
              // onTestCompleted below still runs.
              fragment.onResultsReady();
              if (!FragmentUtils.isAttached(fragment)) break;
              fragment.setStatusText(fragment.getString(R.string.speed_test_results));
              fragment.fadeTo(fragment.uploadIndicator, 0f);
              fragment.progressBar.setAlpha(0f);
              fragment.startButton.setEnabled(true);
              fragment.startButton.setClickable(true);
              // Removes any pending progressRunnable posted when the download phase began.
              fragment.handler.removeCallbacks(fragment.progressRunnable);
              if (fragment.objectAnimator != null && fragment.objectAnimator.isRunning()) fragment.objectAnimator.end();
              fragment.pingIndicator.deactivate();
              fragment.downloadIndicator.deactivate();
              fragment.uploadIndicator.deactivate();
              fragment.progressBar.setVisibility(View.GONE);
              // Result labels appear staggered at 0, 200 and 400 ms delay for ping, upload and
              // download.
              fragment.animateResult(fragment.pingLabel, 0);
              fragment.animateResult(fragment.uploadLabel, 200);
              fragment.animateResult(fragment.downloadLabel, 400);
              // Header and summary fade in from 300 ms to 900 ms; the action row slides to
              // translationX 0 from 700 ms and settles at 1450 ms.
              fragment.resultsHeader.animate().alpha(1).setDuration(600).setStartDelay(300).start();
              fragment.resultsSummary.setX(0);
              fragment.resultsSummary.animate().alpha(1).setDuration(600).setStartDelay(300).start();
              fragment.resultsActions.animate()
                  .alpha(1)
                  .setInterpolator(new DecelerateInterpolator())
                  .translationX(0)
                  .setDuration(750)
                  .setStartDelay(700)
                  .start();
              // Phase icons fade out in 50 ms, leaving the result labels in view.
              fragment.animateAlpha(fragment.pingIcon, 0f, 50, 0);
              fragment.animateAlpha(fragment.downloadIcon, 0f, 50, 0);
              fragment.animateAlpha(fragment.uploadIcon, 0f, 50, 0);
              fragment.setResultsShown(true);
              // The completion listener is notified while the test still counts as running;
              // setTestRunning(false) follows.
              if (fragment.completionListener != null) fragment.completionListener.notifyCompleted();
              fragment.setTestRunning(false);
              break;
            case ALREADY_COMPLETED:
              AppLog.debug("SpeedtestFragment", "[speed] ALREADY_COMPLETED");
              break;
            case PRE_TEST_RUNNING:
              AppLog.debug("SpeedtestFragment", "[speed] PRE_TEST_RUNNING");
              break;
            case PING_RUNNING:
              AppLog.debug("SpeedtestFragment", "[speed] PING_RUNNING");
              // A ping error only hides the ping indicator; nothing else changes and the test is
              // not cancelled here.
              if (status.hasError) {
                AppLog.error("SpeedtestFragment", "Error in ping");
                fragment.fadeTo(fragment.pingIndicator, 0f);
              }
              break;
            case DL_PREPARING:
              AppLog.debug("SpeedtestFragment", "[speed] DL_PREPARING");
              // The ping value is shown on entering the download phase whether or not that phase
              // reports an error.
              fragment.showPing(fragment.currentResult.ping);
              if (status.hasError) {
                fragment.fadeTo(fragment.downloadIndicator, 0f);
              }
              if (!status.hasError) {
                // Returning leaves run() at once, skipping the whole transition when the fragment
                // is no longer attached.
                if (!FragmentUtils.isAttached(fragment)) return;
                fragment.pingIndicator.deactivate();
                fragment.downloadIndicator.activate();
                // Cancel running animations
                if (fragment.valueAnimator != null && fragment.valueAnimator.isRunning()) fragment.valueAnimator.cancel();
                if (fragment.objectAnimator != null && fragment.objectAnimator.isRunning()) fragment.objectAnimator.cancel();
                // Moves the ping label and icon so their centres sit at four fifths of the
                // container width; with containerWidth 1000 and a 100-wide label, x = 1000 - 200 -
                // 50 = 750, centring it at 800.
                fragment.pingLabel.animate()
                    .x(fragment.containerWidth - fragment.containerWidth / 5 - fragment.pingLabel.getWidth() / 2)
                    .setDuration(500)
                    .start();
                fragment.pingIcon.animate()
                    .x(fragment.containerWidth - fragment.containerWidth / 5 - fragment.pingIcon.getWidth() / 2)
                    .setDuration(500)
                    .start();
                fragment.setStatusText(fragment.getString(R.string.testing_download));
                // Starts the progress runnable, which JUST_COMPLETED removes again.
                fragment.handler.post(fragment.progressRunnable);
                fragment.fadeTo(fragment.pingIndicator, 0f);
                fragment.animateAlpha(fragment.downloadIndicator, 1f, 300, 0);
                // The download indicator rises 50 px over 900 ms; UL_STARTED later brings the
                // upload indicator to translationY 0.
                fragment.downloadIndicator.animate()
                    .translationY(-50f)
                    .setDuration(900)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
                fragment.animateAlpha(fragment.downloadLabel, 1f, 300, 0);
                fragment.animateAlpha(fragment.downloadIcon, 1f, 300, 0);
                // The bar becomes determinate and is reset to 0 before animateProgress runs; the
                // upload phase repeats this reset.
                fragment.progressBar.setIndeterminate(false);
                fragment.progressBar.setProgress(0);
                fragment.progressBar.setColor(fragment.progressColor);
                fragment.animateProgress();
              }
              break;
            case DL_STARTED:
              AppLog.debug("SpeedtestFragment", "[speed] DL_STARTED");
              fragment.showPing(fragment.currentResult.ping);
              break;
            case DL_RUNNING:
              AppLog.debug("SpeedtestFragment", "[speed] DL_RUNNING");
              if (status.hasError) {
                fragment.fadeTo(fragment.downloadIndicator, 0f);
              }
              break;
            case UL_PREPARING:
              AppLog.debug("SpeedtestFragment", "[speed] UL_PREPARING");
              fragment.onUploadPreparing();
              if (status.hasError) {
                // An upload failure is announced with a short toast and hides the upload
                // indicator; onUploadPreparing has already run by then.
                Toast.makeText(fragment.getContext(), R.string.upload_failed, Toast.LENGTH_SHORT).show();
                fragment.fadeTo(fragment.uploadIndicator, 0f);
              }
              break;
            case UL_STARTED:
              AppLog.debug("SpeedtestFragment", "[speed] UL_STARTED");
              if (status.hasError) {
                fragment.fadeTo(fragment.uploadIndicator, 0f);
              } else {
                // Same early exit as in DL_PREPARING when the fragment is no longer attached.
                if (!FragmentUtils.isAttached(fragment)) return;
                fragment.downloadIndicator.deactivate();
                fragment.uploadIndicator.activate();
                fragment.setStatusText(fragment.getString(R.string.testing_upload));
                fragment.fadeTo(fragment.downloadIndicator, 0f);
                fragment.animateAlpha(fragment.uploadIndicator, 1f, 300, 0);
                fragment.uploadIndicator.animate()
                    .translationY(0f)
                    .setDuration(900)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
                // Moves the download label and icon so their centres sit at one fifth of the
                // width, mirroring ping on the right: containerWidth 1000 and a 100-wide label
                // give x = 200 - 50 = 150.
                fragment.downloadLabel.animate()
                    .x(fragment.containerWidth / 5 - fragment.downloadLabel.getWidth() / 2)
                    .setDuration(500)
                    .start();
                fragment.downloadIcon.animate()
                    .x(fragment.containerWidth / 5 - fragment.downloadIcon.getWidth() / 2)
                    .setDuration(500)
                    .start();
                fragment.animateAlpha(fragment.uploadLabel, 1f, 300, 0);
                fragment.animateAlpha(fragment.uploadIcon, 1f, 300, 0);
                // Cancel running animations
                if (fragment.objectAnimator != null && fragment.objectAnimator.isRunning()) fragment.objectAnimator.cancel();
                fragment.progressBar.setColor(fragment.progressColor);
                fragment.progressBar.setIndeterminate(false);
                fragment.progressBar.setProgress(0);
                fragment.animateProgress();
              }
              break;
            case UL_RUNNING:
              AppLog.debug("SpeedtestFragment", "[speed] UL_RUNNING");
              break;
          }
          // Checked after the switch so it runs even when the JUST_COMPLETED branch broke out
          // early because the fragment was detached.
          if (status == TestOutcome.JUST_COMPLETED) {
            fragment.onTestCompleted();
          }
        }
      });
    }
  }

  @Override public void onError(int errorCode) {
    // The error code is only logged; every error is handled the same way.
    AppLog.debug("SpeedtestFragment", "onError() called with: errorCode = [" + errorCode + "]");
    Activity activity = fragment.getActivity();
    if (activity != null) {
      activity.runOnUiThread(new Runnable() {
        @Override public void run() {
          // Shows the error first, then cancels the test through the same static path the cancel
          // button uses.
          SpeedtestFragment.showError(fragment);
          SpeedtestFragment.cancelTest(fragment);
        }
      });
    }
  }
}
