/*
 * Records the last error that a video test reported. The fields are volatile so the test thread
 * sees what the player thread wrote.
 */
package sdk.tests.errors;

import android.util.Log;

/** Keeps the error a video test ran into, with the time since the player's init (ms). */
public class DefaultErrorHandler {
    public volatile Exception error;
    public volatile long elapsedMs;

    public void onError(Exception error, long elapsedMs) {
        Log.w("DefaultErrorHandler", "video test error after " + elapsedMs + " ms", error);
        this.error = error;
        this.elapsedMs = elapsedMs;
    }
}
