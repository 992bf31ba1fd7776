// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.q0;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

/** Stand-in for the video engine's utilities. */
public class a0 {
    /** The current thread's looper, or the main looper. */
    public static Looper a() {
        Looper looper = Looper.myLooper();
        return looper != null ? looper : Looper.getMainLooper();
    }

    /** The user agent for the given application name. */
    public static String a(Context context, String applicationName) {
        // Leaves out the app version and library tag that the engine's user agent adds.
        return applicationName + " (Linux;Android " + Build.VERSION.RELEASE + ")";
    }
}
