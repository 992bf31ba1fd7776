/*
 * Forwards each result and outcome unchanged to the one listener fixed at construction, on the
 * caller's thread.
 */
package app.job;

import app.service.TestResult;
import app.service.TestResultListener;
import app.service.engine.TestOutcome;

/**
 * Hands the speed-test runner's phase reports on to the listener of the running test.
 */
public class JobCallback {
    public final TestResultListener listener;

    public JobCallback(TestResultListener listener) {
        this.listener = listener;
    }

    public void report(TestResult testResult, TestOutcome testOutcome) {
        listener.onResult(testResult, testOutcome);
    }
}
