/*
 * Carries the profile id for a sync, read from the profile_id preference, or 0 when none was
 * stored.
 */
package app.sync;

import sdk.core.app.prefs.SdkPreferences;

/**
 * The ids an upload is made for: the data-collection profile of this device.
 */
public class SyncIds {
    public final int profileId;

    public SyncIds(int profileId) {
        this.profileId = profileId;
    }

    public static SyncIds forPreferences(SdkPreferences prefs) {
        return new SyncIds(prefs.getPrefs().getInt("profile_id", 0));
    }
}
