// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a;

/** Stand-in for the video engine's load control: the stand-in player loads sources in full. */
public class e_2 {
    /**
     * Every argument is ignored, whereas the engine's load control sizes its buffering from them.
     */
    public e_2(c.d.a.a.p0.l allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, int targetBufferBytes,
            boolean prioritizeTimeOverSize, int backBufferDurationMs, boolean retainBackBuffer) {
    }
}
