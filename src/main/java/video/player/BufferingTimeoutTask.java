/*
 * Counts down the player's buffering timeout once a second; on expiry it logs the timeout, cancels
 * all timeouts and releases the player with code 2.
 */
package video.player;

import android.os.CountDownTimer;

import sdk.tests.events.EventAttribute;

public class BufferingTimeoutTask implements Runnable {

  public final BasePlayer player;

  public BufferingTimeoutTask(BasePlayer player) {
    this.player = player;
  }

  @Override
  public void run() {
    player.bufferingTimer = new CountDownTimer(player.bufferingTimeoutMs, 1000) {
      public void onTick(long millisUntilFinished) {
        // Writes back what is left, so a timer built again later starts from the remainder.
        player.bufferingTimeoutMs = millisUntilFinished;
      }

      public void onFinish() {
        player.logEvent("TIMEOUT_BUFFERING", (EventAttribute[]) null);
        player.setCappingReason(2);
        player.cancelTimeouts();
        player.releaseWithCode(2);
      }
    };
    player.bufferingTimer.start();
  }
}
