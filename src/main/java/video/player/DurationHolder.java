/*
 * Receives a player's duration; VideoTest counts it as one of its two awaited replies.
 */
package video.player;

public interface DurationHolder {
    void durationReceived(long duration);
}
