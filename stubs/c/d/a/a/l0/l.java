// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.l0;

import java.io.IOException;

/** Stand-in for the video engine's media source: something the stand-in player can load. */
public abstract class l {
    /** Loads the media in full and returns its size in bytes. */
    public abstract long load() throws IOException;
}
