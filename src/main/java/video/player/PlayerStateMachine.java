/*
 * Records the latest state and forwards states and positions to one PlayerListener. VideoTest is
 * that listener and uses it to stop waiting.
 */
package video.player;

/** Keeps a player's state and passes states and positions on to its listener. */
public class PlayerStateMachine implements ProgressListener {
    public enum State { STARTED, ENDED, STOPPED }

    public final PlayerRef playerRef;
    public final PlayerListener listener;
    public volatile State state;

    public PlayerStateMachine(PlayerRef playerRef, PlayerListener listener) {
        this.playerRef = playerRef;
        this.listener = listener;
    }

    public void updateState(PlayerRef player, State state) {
        // The state is stored before the listener runs, and the reported player is the argument,
        // not playerRef.
        this.state = state;
        listener.onState(player, state);
    }

    @Override
    public void onProgress(long position) {
        listener.onPosition(playerRef, position);
    }
}
