/*
 * Snapshots one TestResult into final fields when built, so each new value from the engine needs a
 * new object.
 */
package app.speedtest.model;

import app.service.TestResult;

/**
 * The screen's copy of the engine's values: ping in ms, download and upload in Mbps, progress of
 * the running phase in percent.
 */
public class SpeedtestResult {

  public final double ping;
  public final double download;
  public final double upload;
  public final int progress;

  public SpeedtestResult(TestResult result) {
    ping = result.ping;
    download = result.download;
    upload = result.upload;
    progress = result.progress;
  }
}
