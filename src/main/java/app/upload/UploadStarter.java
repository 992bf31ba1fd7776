/*
 * Seeds the last-upload time in the SDK preferences and then raises a process-wide started flag.
 */
package app.upload;

import android.content.SharedPreferences;

import sdk.core.app.prefs.SdkPreferences;

/**
 * Starts the daily uploads: on the first start, the first upload falls due a day later.
 */
public class UploadStarter {

    public static class Status {
        public static boolean started;
    }

    public static void start() {
        SharedPreferences prefs = SdkPreferences.Holder.instance.getPrefs();
        // The contains check guards the write, so later starts leave an earlier LAST_UPLOAD
        // untouched.
        if (!prefs.contains(Uploads.LAST_UPLOAD)) {
            prefs.edit().putLong(Uploads.LAST_UPLOAD, System.currentTimeMillis()).apply();
        }
        // A plain static set after the seed, so it lasts only as long as the process.
        Status.started = true;
    }
}
