/*
 * Queues work on a single-thread executor, so items run one at a time in the order they were
 * posted. post pairs each item with a broadcast's PendingResult.
 */
package app.routine;

import android.content.BroadcastReceiver;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread on which the SDK start and the receivers' events run their routines,
 * in turn: a routine may block its thread for long (a video test), and the video player needs the
 * main looper free.
 */
public class EventThread {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Runs the work on this thread, then finishes the receiver's broadcast. */
    public static void post(final BroadcastReceiver.PendingResult result, final Runnable work) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    // Finishing in finally releases the broadcast even if the work throws. The
                    // exception then ends that executor thread, and the executor starts a new one
                    // for the next item.
                    result.finish();
                }
            }
        });
    }
}
