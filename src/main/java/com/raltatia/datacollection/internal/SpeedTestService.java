/*
 * Bound service that runs one speed test for each client request. The binder call goes to
 * performSpeedTest, which loads the shared Config and validates it against the SDK clock. On
 * success it runs a SpeedTestRunner with a manual SPEED instruction; otherwise it sends the
 * loader's error code to the client. Results and errors go back through the client's
 * SpeedTestCallback, and a RemoteException from a client that has gone away is dropped.
 */
package com.raltatia.datacollection.internal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import sdk.core.app.AppContext;
import app.config.Config;
import app.config.ConfigLoader;
import app.config.ConfigResult;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import app.job.JobCallback;
import app.job.SpeedTestRunner;
import app.service.engine.TestOutcome;
import app.sdk.SdkBootstrap;
import sdk.core.app.prefs.SdkPreferences;
import app.service.SpeedTestBinder;
import app.service.SpeedTestCallback;
import app.service.TestResult;
import app.service.TestResultListener;

public class SpeedTestService extends Service {
    public SpeedTestBinder.Stub speedTestBinder = new SpeedTestBinder.Stub() {
        @Override
        public void performSpeedTest(boolean isCancelable, SpeedTestCallback speedTestCallback) {
            // Runs on the thread that delivered the Binder call, so the config load and the test
            // run both happen on that thread.
            SpeedTestService.this.performSpeedTest(isCancelable, speedTestCallback);
        }
    };

    public void performSpeedTest(boolean isCancelable, SpeedTestCallback speedTestCallback) {
        ConfigResult configResult = loadConfig();
        // Validation reads the SDK preferences clock, while the instruction's timestamp below is
        // taken from System.currentTimeMillis.
        ConfigResult.Status status = configResult.validate(getCurrentTime());
        if (status == ConfigResult.Status.SUCCESS) {
            startSpeedTest(isCancelable, speedTestCallback);
        } else {
            reportErrorCode(configResult.errorCode, speedTestCallback);
        }
    }

    public long getCurrentTime() {
        return SdkPreferences.Holder.instance.now();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.speedTestBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onBind, so bootstrap has finished before any client call can
        // arrive.
        SdkBootstrap.start(getApplicationContext());
    }

    public void startSpeedTest(boolean isCancelable, final SpeedTestCallback speedTestCallback) {
        Instruction instruction = new Instruction("manual", InstructionType.SPEED, isCancelable);
        instruction.timestamp = System.currentTimeMillis();
        instruction.forceRun = false;
        SpeedTestRunner speedTestRunner = new SpeedTestRunner();
        JobCallback jobCallback = new JobCallback(new TestResultListener() {
            public void onResult(TestResult testResult, TestOutcome testOutcome) {
                try {
                    // A RemoteException here means the client is gone; it is swallowed so that
                    // delivering the result cannot fail the runner's callback.
                    speedTestCallback.onResult(testResult, testOutcome);
                } catch (RemoteException e) {
                }
            }
        });
        // Each request gets a fresh runner, and its callback and settings are assigned before run
        // is called.
        speedTestRunner.callback = jobCallback;
        speedTestRunner.settings = Config.getInstance().settings;
        speedTestRunner.run(instruction);
    }

    public void reportErrorCode(int errorCode, SpeedTestCallback speedTestCallback) {
        try {
            // As with results, a failed delivery to a dead client is ignored.
            speedTestCallback.onError(errorCode);
        } catch (RemoteException e) {
        }
    }

    public ConfigResult loadConfig() {
        return ConfigLoader.ConfigLoaderHolder.instance.load(AppContext.context, Config.getInstance());
    }
}
