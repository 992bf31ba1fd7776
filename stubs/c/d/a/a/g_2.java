// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a;

import android.content.Context;

/** Stand-in for the video engine's renderers factory: the stand-in player renders nothing. */
public class g_2 {
    public g_2(Context context) {
    }
}
