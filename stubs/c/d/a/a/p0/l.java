package c.d.a.a.p0;

/** Stand-in for the video engine's buffer allocator: the stand-in player keeps no buffers. */
public class l {
    public l(boolean trimOnReset, int segmentSize) {
    }
}
