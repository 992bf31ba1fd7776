/*
 * Decides from the stored last-upload time and the started flag whether a daily upload is due.
 */
package app.upload;

import java.util.Calendar;

import app.config.ConfigData;
import sdk.core.app.prefs.SdkPreferences;

/**
 * Tells whether a daily upload is due: a day or more since the last one, once uploads started.
 */
public class UploadChecker {

    public static boolean shouldUpload(ConfigData configData, Calendar now) {
        // The time is -1 when never stored, so nothing is due before the first one is recorded.
        // With the last upload at t, t + 86,400,000 ms is the first due moment.
        long lastUpload = SdkPreferences.Holder.instance.getPrefs().getLong(Uploads.LAST_UPLOAD, -1);
        return UploadStarter.Status.started && lastUpload >= 0
                && now.getTimeInMillis() - lastUpload >= Frequency.Period.DAILY.ms;
    }
}
