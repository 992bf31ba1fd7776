// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.p0;

/** Stand-in for the video engine's buffer allocator: the stand-in player keeps no buffers. */
public class l {
    public l(boolean trimOnReset, int segmentSize) {
    }
}
