/*
 * An in-process listener with the binder callback's onResult shape, but without RemoteException.
 */
package app.service;

import app.service.engine.TestOutcome;

/**
 * Receives each phase of a speed test with the values measured so far.
 */
public interface TestResultListener {
    void onResult(TestResult testResult, TestOutcome testOutcome);
}
