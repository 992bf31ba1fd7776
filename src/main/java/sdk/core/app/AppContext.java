/*
 * Global statics for the SDK: the application context, an export flag, a warning log, and a sync
 * that uploads recorded events. sync reads the data URL from the stored client config and throws
 * SyncException when there is none.
 */
package sdk.core.app;

import android.content.Context;
import android.util.Log;

import app.sync.ClientConfig;
import app.sync.EventUpload;
import app.sync.SyncException;
import sdk.core.app.prefs.SdkPreferences;

/**
 * The application context of the SDK, set once by the SDK start.
 */
public class AppContext {
    /**
     * Static and unsynchronized; code that reads it before it is set gets null.
     */
    public static Context context;
    public static boolean autoExport;

    public static void warn(String message) {
        Log.w("AppContext", message);
    }

    /** Sends the recorded events to the data endpoint of the API key. */
    public static void sync(Context context, int reason) throws SyncException {
        String dataUrl = ClientConfig.fromPreferences(SdkPreferences.Holder.instance).getDataUrl();
        if (dataUrl == null) {
            throw new SyncException("No data endpoint: the SDK API key is missing or invalid");
        }
        EventUpload.send(dataUrl, reason);
    }

    public static void requestSync(Context context) throws SyncException {
        sync(context, 0);
    }
}
