package sdk.core.app;

import android.content.Context;
import android.util.Log;

import app.sync.SyncException;

/**
 * The application context of the SDK, set once by the SDK start.
 */
public class AppContext {
    public static Context context;
    public static boolean autoExport;

    public static void warn(String message) {
        Log.w("AppContext", message);
    }

    public static void sync(Context context, int reason) throws SyncException {
        throw new SyncException("sync not set up");
    }

    public static void requestSync(Context context) throws SyncException {
        sync(context, 0);
    }
}
