/*
 * Plays one video resource on a player built by PlayerFactory. initialisePlayer, under lock,
 * builds and mutes the player, attaches listeners, starts a PrepareTask thread and sets the media
 * source. play() starts playback, marks the state machine STARTED and starts timers; an
 * IllegalStateException there reports the error and tears everything down. Release and destroy
 * reset, notify, then call stop().
 */
package video.player;

import android.net.Uri;
import android.os.SystemClock;

import java.io.Serializable;

import sdk.core.app.AppContext;
import app.config.Config;
import sdk.tests.errors.DefaultErrorHandler;
import sdk.tests.events.EventAttribute;

public class ExoVideoPlayer extends BasePlayer implements Serializable {
  /**
   * Only initialisePlayer holds it; release, stop and play run without it.
   */
  public final transient Object lock = new Object();
  public c.d.a.a.c0 exoPlayer;
  public boolean playWhenReady;
  public float volume;

  public ExoVideoPlayer() {
    volume = 0;
    playWhenReady = true;
  }

  @Override
  public void initialisePlayer(VideoResource videoResource) {
    synchronized (lock) {
      if (!isReleased()) {
        //create exoplayer
        PlayerFactory playerFactory = new PlayerFactory();
        PlayerWrapper playerWrapper = playerFactory.createPlayer(AppContext.context, bufferSizes);
        exoPlayer = playerWrapper.player;
        // bufferSizes is read as min, max, for-playback and after-rebuffer milliseconds, the same
        // order PlayerFactory uses.
        logValue("MIN_BUFFER_MS", bufferSizes[0]);
        logValue("MAX_BUFFER_MS", bufferSizes[1]);
        logValue("BUFFER_FOR_PLAYBACK_MS", bufferSizes[2]);
        logValue("BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS", bufferSizes[3]);
        logValue("YOUTUBE_PARSER_VERSION", Config.getInstance().settings.parserVersion());

        setVolume(0);

        final c.d.a.a.i0.e_2 extractorsFactory = new c.d.a.a.i0.e_2();
        final c.d.a.a.p0.o dataSourceFactory =
            new c.d.a.a.p0.o(AppContext.context,
                c.d.a.a.q0.a0.a(AppContext.context, "exoPlayer"),
                new c.d.a.a.p0.m());
        c.d.a.a.l0.s.b_2 mediaSourceFactory =
            new c.d.a.a.l0.s.b_2(dataSourceFactory);
        sdk.util.SdkUtils.checkState(!mediaSourceFactory.g);
        mediaSourceFactory.b = extractorsFactory;

        // player listeners
        if (!isReleased()) {
          // Reached only after a second release check, since release does not take lock and may
          // run while the setup above is in progress.
          exoPlayer.o();
          exoPlayer.c_4.g.add(new EventListener(this));
          exoPlayer.f.add(new TaskListener(this));
        }

        playWhenReady = true;

        // PrepareTask runs on its own thread alongside prepareSource below, which sets the media
        // source on the calling thread.
        Thread playerPreparationThread = new Thread(new PrepareTask(this, exoPlayer));
        playerPreparationThread.start();
        prepareSource(mediaSourceFactory, videoResource);
      }
    }
  }

  @Override
  public void releaseWithCode(int code) {
    // Reset must run before stop(), which clears exoPlayer and would turn resetPlayer into a
    // no-op.
    resetPlayer();
    notifyReleased(code);
    stop();
  }

  @Override
  public void destroy() {
    resetPlayer();
    notifyDestroyed();
    stop();
  }

  @Override
  public void stop() {
    playWhenReady = false;

    if (exoPlayer != null) {
      exoPlayer.l();
    }
    onStopped();
    exoPlayer = null;
    volume = 0;
  }

  public final void resetPlayer() {
    if (exoPlayer != null) {
      exoPlayer.o();
      exoPlayer.o();
      exoPlayer.m();
      exoPlayer.a(null, false);
      exoPlayer.a(0, 0);
    }
  }

  public void play() {
    if (isReleased()) {
      return;
    }

    // Only the first play sets startTime, so a later play keeps the original start.
    if (startTime <= 0) startTime = SystemClock.uptimeMillis();
    try {
      exoPlayer.a(true);

      if (stateListener != null) {
        PlayerStateMachine stateMachine = (PlayerStateMachine) stateListener;
        stateMachine.updateState(stateMachine.playerRef, PlayerStateMachine.State.STARTED);
      }
      logEvent("VIDEO_STARTED", (EventAttribute[]) null);
      startTimers();
    } catch (IllegalStateException illegalStateException) {
      long elapsed = SystemClock.uptimeMillis() - initTime;
      // A negative gap is reported as -1: uptime 5000 with initTime 7000 gives -2000, which is
      // sent as -1.
      long elapsedOrUnknown = elapsed < 0L ? -1L : elapsed;
      ((DefaultErrorHandler) errorHandler).onError(illegalStateException, elapsedOrUnknown);
      resetPlayer();
      cancelTimers();
      stop();
    }
  }

  public final void prepareSource(c.d.a.a.l0.s.b_2 mediaSourceFactory,
      final VideoResource videoResource) {
    if (isReleased()) {
      return;
    }

    c.d.a.a.l0.s primarySource =
        mediaSourceFactory.a(Uri.parse(videoResource.url));
    // A split resource gets a second source for its audioUrl, and both are merged into one source
    // for the player.
    if (videoResource.isSplit()) {
      c.d.a.a.l0.s secondarySource = mediaSourceFactory.a(Uri.parse(
          ((MergedVideoResource) videoResource).audioUrl));
      exoPlayer.a(new c.d.a.a.l0.x(primarySource, secondarySource));
    } else {
      exoPlayer.a(primarySource);
    }
  }

  public void setVolume(final float value) {
    // Values outside 0..1 are ignored, so 1.5 leaves volume unchanged; the call needs exoPlayer
    // already set.
    if (value < 0 || value > 1) return;
    volume = value;
    exoPlayer.a(volume);
  }

  @Override
  public void fillDuration(DurationHolder durationListener) {
    long duration = -1;
    try {
      duration = exoPlayer.e();
    } catch (IllegalStateException ignored) {
    }

    if (durationListener != null) {
      durationListener.durationReceived(duration);
    }
  }

  @Override
  public void fillProgress(ProgressListener progressListener) {
    // Stays -1 when there is no player; an IndexOutOfBoundsException goes to the error handler and
    // -1 is still delivered.
    long currentProgress = -1;
    try {
      if (exoPlayer != null) {
        currentProgress = exoPlayer.h();
      }
    } catch (IndexOutOfBoundsException e) {
      ((DefaultErrorHandler) errorHandler).onError(e, elapsedTime());
    }

    if (progressListener != null) {
      progressListener.onProgress(currentProgress);
    }
  }
}
