/*
 * Receives a playback position; PlayerStateMachine forwards it to its listener.
 */
package video.player;

public interface ProgressListener {
    void onProgress(long position);
}
