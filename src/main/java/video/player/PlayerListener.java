/*
 * Receives a player's position updates and state changes, each tagged with that player.
 */
package video.player;

public interface PlayerListener {
  void onPosition(PlayerRef player, long position);

  void onState(PlayerRef player, PlayerStateMachine.State state);
}
