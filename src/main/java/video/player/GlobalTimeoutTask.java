/*
 * Counts down the player's global test timeout once a second; on expiry it logs the timeout,
 * cancels all timeouts and releases the player with code 4.
 */
package video.player;

import android.os.CountDownTimer;

import sdk.tests.events.EventAttribute;

public class GlobalTimeoutTask implements Runnable {

  public final BasePlayer player;

  public GlobalTimeoutTask(BasePlayer basePlayer) {
    player = basePlayer;
  }

  @Override
  public void run() {
    player.globalTimer = new CountDownTimer(player.globalTimeoutMs, 1000) {
      public void onTick(long millisUntilFinished) {
        // Writes back what is left, so a timer built again later starts from the remainder.
        player.globalTimeoutMs = millisUntilFinished;
      }

      public void onFinish() {
        player.logEvent("TIMEOUT_GLOBAL_TEST", (EventAttribute[]) null);
        player.setCappingReason(4);
        player.cancelTimeouts();
        player.releaseWithCode(4);
      }
    };
    player.globalTimer.start();
  }
}
