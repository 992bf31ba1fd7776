/*
 * Binds an UploadJob to one request so the pair can go to any thread or executor that takes a
 * Runnable; run simply forwards the request.
 */
package app.upload;

/**
 * Runs an upload job for a request on its own thread.
 */
public class UploadRunnable implements Runnable {
    public final UploadJob job;
    public final Uploads.Request request;

    public UploadRunnable(UploadJob job, Uploads.Request request) {
        this.job = job;
        this.request = request;
    }

    @Override
    public void run() {
        job.run(request);
    }
}
