/*
 * Builds a player from fixed track-selection settings and the caller's four buffer durations, then
 * caches it so the same factory hands out wrappers around one player.
 */
package video.player;

import android.content.Context;
import android.os.Looper;

public class PlayerFactory {
  public c.d.a.a.c0 exoPlayer;

  public PlayerWrapper createPlayer(final Context context, final int[] bufferSizes) {
    // Only the first call builds; later calls ignore context and bufferSizes and wrap the cached
    // player.
    if (exoPlayer == null) {
      c.d.a.a.p0.m bandwidthMeter = new c.d.a.a.p0.m();
      c.d.a.a.n0.a_2.a_3 trackSelectionFactory =
          new c.d.a.a.n0.a_2.a_3(null, 10000, 25000, 25000, .75f,
              .75f,
              2000L, c.d.a.a.q0.e_2.a);

      c.d.a.a.n0.c_2 trackSelector = new c.d.a.a.n0.c_2(trackSelectionFactory);
      c.d.a.a.p0.l allocator = new c.d.a.a.p0.l(true, 65536);
      sdk.util.SdkUtils.checkState(true);
      // bufferSizes needs at least four entries, read as min, max, for-playback and after-rebuffer
      // milliseconds; a shorter array throws ArrayIndexOutOfBoundsException.
      int minBufferMs = bufferSizes[0];
      int maxBufferMs = bufferSizes[1];
      int bufferForPlaybackMs = bufferSizes[2];
      int bufferForPlaybackAfterRebufferMs = bufferSizes[3];
      sdk.util.SdkUtils.checkState(true);
      c.d.a.a.g_2 renderersFactory = new c.d.a.a.g_2(context);
      c.d.a.a.e_2 loadControl =
          new c.d.a.a.e_2(allocator,
              minBufferMs,
              maxBufferMs,
              bufferForPlaybackMs,
              bufferForPlaybackAfterRebufferMs,
              -1, true, 0, false);
      c.d.a.a.e0.a_2.a_3 analyticsCollectorFactory = new c.d.a.a.e0.a_2.a_3();
      Looper looper = c.d.a.a.q0.a0.a();
      exoPlayer =
          new c.d.a.a.c0(context,
              renderersFactory, trackSelector,
              loadControl, null,
              bandwidthMeter,
              analyticsCollectorFactory,
              looper);
    }
    return new PlayerWrapper(exoPlayer);
  }
}
