/*
 * Handles a tap on the start control: it writes a debug log line, reports a "speedtest_run"
 * analytics event with an empty property map through the application context, and then calls the
 * fragment's startTest, in that order.
 */
package app.speedtest.fragment;

import android.content.Context;
import android.view.View;

import com.appsflyer.AppsFlyerLib;

import app.speedtest.utils.AppLog;

import java.util.HashMap;

public class StartSpeedtestClickListener implements View.OnClickListener {

  public final SpeedtestFragment fragment;

  public StartSpeedtestClickListener(SpeedtestFragment fragment) {
    this.fragment = fragment;
  }

  @Override public void onClick(View v) {
    AppLog.debug("SpeedtestFragment", "Start speedtest");
    eventStartTest();
    fragment.startTest();
  }

  private void eventStartTest() {
    Context context = fragment.getContext();
    AppsFlyerLib.getInstance()
        .trackEvent(context.getApplicationContext(), "speedtest_run", new HashMap<String, Object>());
  }
}
