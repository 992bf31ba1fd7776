/*
 * Wraps SpeedTestRunner as a state probe of type SPEED. Each perform clears the previous reading,
 * builds a new runner with the configured settings and runs it on the calling thread. The listener
 * inside the JobCallback stores the three readings only for the JUST_COMPLETED outcome, which run
 * always reports last, even after a failed phase. Because the runner is new each time, a phase
 * that failed before measuring leaves its reading at 0.
 */
package app.job;

import app.config.Config;
import app.service.TestResult;
import app.service.TestResultListener;
import app.service.engine.TestOutcome;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.state.StateProbe;

/**
 * Runs the speed test that the manual test runs, against the server in the settings, and hands
 * out its ping in ms and its download and upload in Mbps.
 */
public class SpeedTestProbe extends StateProbe {

    @Override
    public void perform(Instruction instruction) {
        reading.clear();
        SpeedTestRunner speedTestRunner = new SpeedTestRunner();
        speedTestRunner.callback = new JobCallback(new TestResultListener() {
            public void onResult(TestResult testResult, TestOutcome testOutcome) {
                if (testOutcome == TestOutcome.JUST_COMPLETED) {
                    reading.put("SPEED_PING_MS", testResult.ping);
                    reading.put("SPEED_DOWNLOAD_MBPS", testResult.download);
                    reading.put("SPEED_UPLOAD_MBPS", testResult.upload);
                }
            }
        });
        speedTestRunner.settings = Config.getInstance().settings;
        speedTestRunner.run(instruction);
    }

    @Override
    public InstructionType getType() {
        return InstructionType.SPEED;
    }
}
