/*
 * Runs a speed test on the bound SDK service. startTest records the listener, wraps it in an AIDL
 * callback stub and calls the binder on a new thread. Each callback checks that its listener is
 * still the current one, so cancelTest or a later startTest silences an earlier run. The bound
 * service itself comes from the base connection class through toService and getServiceClass.
 */
package app.speedtest.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.raltatia.datacollection.internal.SpeedTestService;

import app.service.SpeedTestBinder;
import app.service.SpeedTestCallback;
import app.service.TestResult;
import app.service.engine.TestOutcome;
import app.speedtest.utils.AppLog;

/**
 * Connection to the SDK's SpeedTestService. It runs a test on the bound service and relays the
 * service's callbacks to a SpeedtestListener, off the UI thread.
 */
public class SpeedtestEngine extends BaseServiceConnection<SpeedTestBinder> {

  public interface SpeedtestListener {
    void onNewValue(TestOutcome status, TestResult result);

    void onError(int errorCode);
  }

  /** The listener of the running test; null when none runs or the test was cancelled. */
  public volatile SpeedtestListener speedtestListener;

  public SpeedtestEngine(ServiceConnectionListener listener) {
    super(listener);
  }

  /** Starts a test on the bound service; the call runs on its own thread. */
  public void startTest(final SpeedtestListener listener) {
    speedtestListener = listener;
    // The binder is read once here, and the worker thread uses this copy.
    final SpeedTestBinder binder = service;
    // These methods run on a binder thread or the worker thread, never the UI thread, so the
    // listener must move UI work over itself.
    final SpeedTestCallback callback = new SpeedTestCallback.Stub() {
      @Override public void onResult(TestResult testResult, TestOutcome testOutcome) {
        // Callbacks of a cancelled or replaced test are dropped.
        if (speedtestListener == listener) listener.onNewValue(testOutcome, testResult);
      }

      @Override public void onError(int errorCode) {
        if (speedtestListener == listener) listener.onError(errorCode);
      }
    };
    // The binder call runs on a new thread so the caller does not wait on it; a RemoteException is
    // logged.
    new Thread(new Runnable() {
      @Override public void run() {
        try {
          binder.performSpeedTest(true, callback);
        } catch (RemoteException e) {
          AppLog.logException("SpeedtestEngine", e);
        }
      }
    }).start();
  }

  /** Stops relaying the running test's callbacks. */
  public void cancelTest() {
    speedtestListener = null;
  }

  @Override public SpeedTestBinder toService(IBinder binder) {
    // asInterface returns the local object when the service runs in this process, and a proxy
    // otherwise.
    return SpeedTestBinder.Stub.asInterface(binder);
  }

  @Override public Class getServiceClass() {
    return SpeedTestService.class;
  }
}
