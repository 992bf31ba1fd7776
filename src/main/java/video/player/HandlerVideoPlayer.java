/*
 * Runs the same playback through Android messages instead of direct player calls. Each command
 * becomes a Message with an action code and a Bundle, posted to mainHandler on the main looper and
 * carrying as replyTo a Messenger for PlayerHandler on a dedicated player thread. PlayerHandler
 * finishes player setup and sends the media source on, and passes duration, progress and buffered
 * percentage to the stored listeners. createHandlers must run before any message is sent, and
 * after stop() clears them, messages are dropped.
 */
package video.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;

import java.io.Serializable;

import sdk.core.app.AppContext;
import app.config.Config;
import sdk.tests.errors.DefaultErrorHandler;
import sdk.tests.events.EventAttribute;
import sdk.util.VideoTestUtils;

public class HandlerVideoPlayer extends ExoVideoPlayer implements Serializable {
  /**
   * Guards mainHandler, messenger and playerHandler, which createHandlers and clearHandlers set or
   * clear together.
   */
  public final transient Object handlerLock = new Object();
  public transient PlayerHandler playerHandler;
  public transient Messenger messenger;
  public transient ProgressListener progressListener;
  public transient DurationHolder durationListener;
  public transient BufferingListener bufferingListener;
  /**
   * Ends the polling loop in startUpdateThread; stop() sets it false.
   */
  public boolean keepRunning = true;
  public transient UiHandler mainHandler;

  public class PlayerHandler extends Handler {

    public PlayerHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message message) {
      super.handleMessage(message);
      final Bundle data = message.getData();

      switch (message.what) {

        case 0: {// BUILD PLAYER
          // EXO PLAYER
          PlayerWrapper playerWrapper = (PlayerWrapper) data.getSerializable("video_player");

          // Logs the buffer sizes, then mutes, marks the player built, registers listeners and
          // starts polling before the source is built.
          logValue("EVENT_MIN_BUFFER_MS", bufferSizes[0]);
          logValue("MAX_BUFFER_MS", bufferSizes[1]);
          logValue("BUFFER_FOR_PLAYBACK_MS", bufferSizes[2]);
          logValue("BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS", bufferSizes[3]);
          logValue("YOUTUBE_PARSER_VERSION", Config.getInstance().settings.parserVersion());
          setVolume(0);
          onPlayerBuilt();

          registerListeners();

          startUpdateThread();

          // PREPARE TASK
          VideoResource videoResource = (VideoResource) data.getSerializable("video_resource");
          // The media source is built and sent as code 3 only while not released; a split resource
          // gets a second source from audioUrl, merged with the first.
          if (!isReleased()) {
            final c.d.a.a.i0.e_2 extractorsFactory = new c.d.a.a.i0.e_2();
            Context context = AppContext.context;
            final c.d.a.a.p0.o dataSourceFactory =
                new c.d.a.a.p0.o(context, c.d.a.a.q0.a0.a(context, "exoPlayer"),
                    new c.d.a.a.p0.m());
            c.d.a.a.p0.r loadErrorHandlingPolicy = new c.d.a.a.p0.r();
            sdk.util.SdkUtils.checkState(true);

            Uri primaryUri = Uri.parse(videoResource.url);
            c.d.a.a.l0.s primarySource = new c.d.a.a.l0.s(primaryUri, dataSourceFactory,
                extractorsFactory, loadErrorHandlingPolicy, null, 1048576, null, null);
            c.d.a.a.l0.l source;
            if (videoResource.isSplit()) {
              Uri secondaryUri = Uri.parse(((MergedVideoResource) videoResource).audioUrl);
              c.d.a.a.l0.s secondarySource = new c.d.a.a.l0.s(secondaryUri, dataSourceFactory,
                  extractorsFactory, loadErrorHandlingPolicy, null, 1048576, null, null);
              source = new c.d.a.a.l0.x(primarySource, secondarySource);
            } else {
              source = primarySource;
            }

            MediaSourceWrapper mediaSourceWrapper = new MediaSourceWrapper(source);

            Bundle mediaSourceBundle = new Bundle();
            mediaSourceBundle.putSerializable("media_source", mediaSourceWrapper);
            // This goes through postMessage to mainHandler, not back into PlayerHandler.
            HandlerVideoPlayer.this.sendMessage(3, mediaSourceBundle); // PREPARE SOURCE
          }
          break;
        }
        // Codes 1 to 3 each read one value from the bundle and pass it on only if the matching
        // listener is still set; stop() nulls them.
        case 1: // DURATION
          long duration = data.getLong("video_duration");
          if (durationListener != null) {
            durationListener.durationReceived(duration);
          }
          break;
        case 2: {// PROGRESS UPDATES
          long currentPosition = data.getLong("video_current_progress");
          if (progressListener != null) {
            progressListener.onProgress(currentPosition);
          }
          break;
        }
        case 3: {// VIDEO BUFFERED PERCENTAGE
          int bufferedPercentage = data.getInt("video_buffered_percentage_value");
          if (bufferingListener != null) {
            bufferingListener.onBufferedPercentage(bufferedPercentage);
          }
          break;
        }
      }
    }
  }

  /**
   * Polls on a plain thread, sending code 4 about once a second until keepRunning is false, so the
   * loop ends within one sleep after stop(); sends made after clearHandlers are dropped.
   */
  public final void startUpdateThread() {
    new Thread(
        new Runnable() {
          @Override
          public void run() {
            registerBufferingListener();
            while (keepRunning) {
              sendMessage(4, null);
              VideoTestUtils.sleep(1000L);
            }
          }
        }).start();
  }

  private void resetPlayerHandler() {
    sendMessage(10, null);
  }

  private void registerBufferingListener() {
    bufferingListener = new BufferingListener() {};
  }

  /**
   * Runs under handlerLock so it cannot interleave with postMessage. Once cleared, every later
   * message is dropped, and the player thread's looper quits.
   */
  public final void clearHandlers() {
    synchronized (handlerLock) {
      // quitSafely still delivers messages already due before the looper stops.
      if (playerHandler != null) playerHandler.getLooper().quitSafely();
      mainHandler = null;
      messenger = null;
      playerHandler = null;
    }
  }

  public final void createHandlers() {
    synchronized (handlerLock) {
      mainHandler = new UiHandler(Looper.getMainLooper());
      // Each call starts a new player thread; getLooper waits until that thread's looper exists.
      final HandlerThread handlerThread = new HandlerThread("PLAYER-THREAD");
      handlerThread.start();
      final Looper backgroundLooper = handlerThread.getLooper();
      playerHandler = new PlayerHandler(backgroundLooper);
      // This messenger rides in every message's replyTo so the receiver can address PlayerHandler.
      messenger = new Messenger(playerHandler);
    }
  }

  private void registerListeners() {
    if (!isReleased()) {
      Bundle listenerBundle = new Bundle();
      listenerBundle.putSerializable("event_listener", new EventListener(this));
      listenerBundle.putSerializable("video_listener", new TaskListener(this));
      sendMessage(1, listenerBundle);
    }
  }

  @Override
  public void initialisePlayer(VideoResource videoResource) {
    if (isReleased()) {
      return;
    }

    // Handlers must exist before the first sendMessage, since postMessage drops messages while
    // mainHandler is null.
    createHandlers();

    // EXO PLAYER
    final Bundle playerBundle = new Bundle();
    playerBundle.putIntArray("buffer_array", bufferSizes);
    playerBundle.putSerializable("video_resource", videoResource);
    sendMessage(0, playerBundle);
  }

  @Override
  public void releaseWithCode(int code) {
    // Code 10 is sent before stop() clears the handlers; otherwise it would be dropped.
    resetPlayerHandler();
    notifyReleased(code);
    stop();
  }

  @Override
  public void destroy() {
    resetPlayerHandler();
    notifyDestroyed();
    stop();
  }

  @Override
  public void stop() {
    // Order matters: polling is told to stop, code 11 is posted while the handlers still exist,
    // listeners are nulled so late values reach no listener, and only then are the handlers
    // cleared.
    keepRunning = false;
    sendMessage(11, null);
    onStopped();

    progressListener = null;
    durationListener = null;
    bufferingListener = null;

    clearHandlers();
  }

  @Override
  public void play() {
    if (isReleased()) {
      return;
    }

    if (startTime <= 0) startTime = SystemClock.uptimeMillis();
    try {
      Bundle playBackBundle = new Bundle();
      playBackBundle.putBoolean("play_when_ready_value", true);
      // Playback is requested by code 6; the call returns without waiting for the player to start.
      sendMessage(6, playBackBundle);

      if (stateListener != null) {
        PlayerStateMachine stateMachine = (PlayerStateMachine) stateListener;
        stateMachine.updateState(stateMachine.playerRef, PlayerStateMachine.State.STARTED);
      }
      logEvent("VIDEO_STARTED", (EventAttribute[]) null);
      startTimers();
    } catch (IllegalStateException illegalStateException) {
      long elapsed = SystemClock.uptimeMillis() - initTime;
      long elapsedOrUnknown = elapsed < 0L ? -1L : elapsed;
      ((DefaultErrorHandler) errorHandler).onError(illegalStateException, elapsedOrUnknown);
      resetPlayerHandler();
      cancelTimers();
      stop();
    }
  }

  public final void sendMessage(int action, Bundle data) {
    // Message.obtain reuses a pooled message; replyTo is null once the handlers are cleared, but
    // such a message is dropped anyway.
    final Message message = Message.obtain();
    message.what = action;
    message.replyTo = messenger;

    if (data != null) {
      message.setData(data);
    }
    postMessage(message);
  }

  @Override
  public void setVolume(final float volumeValue) {
    // Unlike the parent, the volume field is not updated; the value travels only under
    // "volume_value".
    if (volumeValue < 0 || volumeValue > 1) return;

    // VOLUME
    final Bundle volumeBundle = new Bundle();
    volumeBundle.putFloat("volume_value", volumeValue);
    sendMessage(7, volumeBundle);
  }

  @Override
  public void fillDuration(DurationHolder durationListener) {
    // The result is asynchronous: code 8 is sent, and PlayerHandler's code 1 case hands
    // "video_duration" to this stored listener.
    this.durationListener = durationListener;
    sendMessage(8, null);
  }

  @Override
  public void fillProgress(ProgressListener progressListener) {
    // Works like fillDuration: code 9 goes out, and code 2 on PlayerHandler delivers
    // "video_current_progress".
    this.progressListener = progressListener;
    sendMessage(9, null);
  }

  /**
   * Messages go to mainHandler on the main looper. They are dropped while the handlers are
   * cleared, and handlerLock prevents a race with clearHandlers.
   */
  public final void postMessage(Message msg) {
    synchronized (handlerLock) {
      if (mainHandler != null) {
        mainHandler.sendMessage(msg);
      }
    }
  }
}
