/*
 * Times HTTP exchanges with settings.speedTestServer: repeated requests to /ping, a download sized
 * by downloadBytes, and an upload of uploadBytes to /upload. run drives the phases in order under
 * one static lock. Each phase writes into the ping, download, upload and progress fields. Every
 * report sends the callback a new TestResult built from those fields, together with the outcome.
 * For that reason callback and settings must be set before run is called.
 */
package app.job;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.config.SdkSettings;
import app.service.TestResult;
import app.service.engine.TestOutcome;
import sdk.core.app.measurement.Instruction;

/**
 * Runs a speed test against the server in the settings: latency, then download, then upload.
 * Each phase is reported through the callback as it goes; a phase that fails is reported with its
 * error flag set and the test goes on to the next one.
 */
public class SpeedTestRunner {
    public JobCallback callback;
    public SdkSettings settings;

    private double ping;
    private double download;
    private double upload;
    private int progress;

    /** The outcomes' error flags are shared, so one test runs at a time. */
    private static final Object LOCK = new Object();

    /** Runs the speed test on the calling thread and returns when it has completed. */
    public void run(Instruction instruction) {
        synchronized (LOCK) {
            // The flags live on the enum constants, which every runner shares. Flags left over
            // from an earlier run would otherwise mark this run's outcomes as failed.
            for (TestOutcome outcome : TestOutcome.values()) {
                outcome.hasError = false;
            }
            report(TestOutcome.PRE_TEST_RUNNING);
            report(TestOutcome.PING_RUNNING);
            try {
                // If any round trip fails, ping keeps its previous value (0 on a new runner), and
                // PING_RUNNING is reported a second time with its error flag set.
                ping = measurePing();
            } catch (IOException e) {
                fail(TestOutcome.PING_RUNNING);
            }
            transfer(false, TestOutcome.DL_PREPARING, TestOutcome.DL_STARTED, TestOutcome.DL_RUNNING);
            transfer(true, TestOutcome.UL_PREPARING, TestOutcome.UL_STARTED, TestOutcome.UL_RUNNING);
            report(TestOutcome.JUST_COMPLETED);
        }
    }

    /** The shortest of the round trips to the server's ping endpoint, in ms. */
    private double measurePing() throws IOException {
        double best = Double.MAX_VALUE;
        // With pingCount 0 no request is made, and Double.MAX_VALUE is returned as the ping.
        for (int i = 0; i < settings.pingCount; i++) {
            long start = System.nanoTime();
            HttpURLConnection connection = open("/ping");
            try {
                check(connection);
                connection.getInputStream().close();
            } finally {
                connection.disconnect();
            }
            // The timed span covers open, the request and the response. Elapsed nanoseconds
            // divided by 1e6 give ms, so 23,400,000 ns becomes 23.4.
            best = Math.min(best, (System.nanoTime() - start) / 1e6);
        }
        return best;
    }

    /** Moves the configured bytes from or to the server, reporting the speed in Mbps. */
    private void transfer(boolean up, TestOutcome preparing, TestOutcome started, TestOutcome running) {
        // With a total of 0 the loop is skipped, so only the preparing and started outcomes are
        // reported, and the speed is never set.
        int total = up ? settings.uploadBytes : settings.downloadBytes;
        // Reset so that the new phase's reports start from 0 and its tenths are counted afresh.
        progress = 0;
        HttpURLConnection connection;
        InputStream in = null;
        OutputStream out = null;
        try {
            connection = open(up ? "/upload" : "/download?bytes=" + total);
            if (up) {
                connection.setDoOutput(true);
                // The body must then be exactly total bytes, and the loop below writes exactly
                // that many.
                connection.setFixedLengthStreamingMode(total);
                out = connection.getOutputStream();
            } else {
                // Getting the status sends the request, so a non-200 download fails as a preparing
                // outcome before any byte is read.
                check(connection);
                in = connection.getInputStream();
            }
        } catch (IOException e) {
            // Here the phase reports only the failed preparing outcome, and its speed keeps its
            // earlier value.
            fail(preparing);
            return;
        }
        report(preparing);
        report(started);
        // The upload sends this buffer's contents, which stay zero. The upload writes at most
        // 16384 bytes per pass.
        byte[] buffer = new byte[16 * 1024];
        long start = System.nanoTime();
        long done = 0;
        try {
            while (done < total) {
                // For upload, n is the remaining bytes capped at the buffer size: a total of
                // 40,000 gives 16384, 16384, then 7232. For download, n is whatever read returned,
                // which can be fewer bytes.
                int n = up ? (int) Math.min(buffer.length, total - done) : in.read(buffer);
                if (n < 0) {
                    // read returns -1 when the server ends the body early, and throwing turns that
                    // into a failed running outcome.
                    throw new IOException("download ended after " + done + " bytes");
                }
                if (up) {
                    out.write(buffer, 0, n);
                }
                done += n;
                // Bits divided by elapsed microseconds give megabits per second. For example,
                // 2,000,000 bytes after 1 s is 16e6 bits over 1e6 µs, which is 16 Mbps. The value
                // is the average since the loop began and is updated on every pass.
                double mbps = done * 8 / ((System.nanoTime() - start) / 1e3);
                if (up) {
                    upload = mbps;
                } else {
                    download = mbps;
                }
                // done * 100 is computed as a long, so large totals do not overflow. For example,
                // with progress 8, a percent of 12 crosses into a new tenth, so it is reported and
                // stored. A later 19 is not reported.
                int percent = (int) (done * 100 / total);
                // Reported at each tenth, not at each buffer.
                if (percent / 10 != progress / 10) {
                    progress = percent;
                    report(running);
                }
            }
            // For upload the status is read only after the body is closed. A non-200 response
            // there fails the running outcome, even though upload was already set.
            if (up) {
                out.close();
                check(connection);
            } else {
                in.close();
            }
        } catch (IOException e) {
            // The failed report carries the last computed speed and progress.
            fail(running);
        } finally {
            // The connection is released after both success and failure of the transfer loop.
            connection.disconnect();
        }
    }

    private HttpURLConnection open(String path) throws IOException {
        // No connection is made here; the request goes out at getResponseCode, getInputStream or
        // getOutputStream.
        return (HttpURLConnection) new URL(settings.speedTestServer + path).openConnection();
    }

    private static void check(HttpURLConnection connection) throws IOException {
        // Any status but 200 counts as a failure, including other 2xx codes.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + connection.getResponseCode());
        }
    }

    private void fail(TestOutcome outcome) {
        // The flag is set before the report, so the callback sees this outcome as failed. It stays
        // set until the next run clears all flags.
        outcome.hasError = true;
        report(outcome);
    }

    private void report(TestOutcome outcome) {
        // Each report carries all four fields as they are now, so phases that have not yet run
        // show 0 on a new runner.
        callback.report(new TestResult(ping, download, upload, progress), outcome);
    }
}
