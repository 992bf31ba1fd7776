package video.player;

/** Identifies the player that a state or position comes from. */
public class PlayerRef {
}
