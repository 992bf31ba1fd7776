/*
 * Handles a tap on the run control by reporting a "speedtest_run" analytics event with no
 * properties and then starting the test on the fragment, so the event is logged before any test
 * work begins.
 */
package app.speedtest.fragment;

import android.content.Context;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;

public class RunSpeedtestClickListener implements View.OnClickListener {

  public final SpeedtestFragment fragment;

  public RunSpeedtestClickListener(SpeedtestFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    eventStartTest();
    fragment.startTest();
  }

  private void eventStartTest() {
    Context context = fragment.getContext();
    AppsFlyerLib.getInstance()
        .trackEvent(context.getApplicationContext(), "speedtest_run", new HashMap<String, Object>());
  }
}
