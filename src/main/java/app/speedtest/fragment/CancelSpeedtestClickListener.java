/*
 * Handles a tap on the cancel control by first reporting a "speedtest_cancel" analytics event with
 * an empty property map, then cancelling the test through the fragment's static cancelTest.
 */
package app.speedtest.fragment;

import android.content.Context;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;

public class CancelSpeedtestClickListener implements View.OnClickListener {

  public final SpeedtestFragment fragment;

  public CancelSpeedtestClickListener(SpeedtestFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    eventTestCanceled();
    SpeedtestFragment.cancelTest(fragment);
  }

  private void eventTestCanceled() {
    Context context = fragment.getContext();
    // The event is sent with the application context, not the fragment's own context.
    AppsFlyerLib.getInstance()
        .trackEvent(context.getApplicationContext(), "speedtest_cancel",
            new HashMap<String, Object>());
  }
}
