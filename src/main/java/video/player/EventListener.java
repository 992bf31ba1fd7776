/*
 * Routes engine callbacks into BasePlayer's buffering timer, event log, timeouts and state.
 */
package video.player;

import java.io.Serializable;

import sdk.tests.errors.DefaultErrorHandler;

/**
 * Passes the engine's states and errors to the player: buffering runs the buffering timeout,
 * the end is logged and ends the test, an error is reported and releases with code 3.
 */
public class EventListener implements c.d.a.a.c0.Listener, Serializable {
    public final BasePlayer player;

    public EventListener(BasePlayer player) {
        this.player = player;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int state) {
        // Only state 2 counts as buffering; every other state pauses the buffering countdown.
        player.onBuffering(state == 2);
        if (state == 4) {
            player.logEvent("VIDEO_ENDED");
            // Timeouts are cancelled before ENDED is reported, so none fires after the test thread
            // wakes.
            player.cancelTimeouts();
            player.updateState(PlayerStateMachine.State.ENDED);
        }
    }

    @Override
    public void onPlayerError(Exception error) {
        ((DefaultErrorHandler) player.errorHandler).onError(error, player.elapsedTime());
        player.releaseWithCode(3);
    }
}
