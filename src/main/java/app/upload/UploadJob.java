/*
 * Runs one upload: it records the start time in the SDK preferences, then syncs the profile and
 * reports success as a boolean.
 */
package app.upload;

import app.config.ConfigData;
import app.sync.SyncException;
import app.sync.SyncIds;
import sdk.core.app.AppContext;
import sdk.core.app.prefs.SdkPreferences;

/**
 * Uploads the recorded data through the SDK's sync. The time is stored first, so a failed upload
 * is tried again only when the next one falls due.
 */
public class UploadJob {
    public final SyncIds syncIds;
    public final ConfigData configData;

    public UploadJob(SyncIds syncIds, ConfigData configData) {
        this.syncIds = syncIds;
        this.configData = configData;
    }

    public boolean run(Uploads.Request request) {
        // apply writes in the background, and the time counts even if the sync below fails.
        SdkPreferences.Holder.instance.getPrefs().edit().putLong(Uploads.LAST_UPLOAD, System.currentTimeMillis()).apply();
        try {
            AppContext.sync(AppContext.context, syncIds.profileId);
            return true;
        } catch (SyncException e) {
            AppContext.warn(request.frequency + " upload failed: " + e.getMessage());
            return false;
        }
    }
}
