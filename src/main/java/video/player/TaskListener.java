/*
 * Logs the first-frame event on each call, so the events map keeps the time of the last first
 * frame reported.
 */
package video.player;

import java.io.Serializable;

/** Logs when the engine shows the first frame. */
public class TaskListener implements c.d.a.a.c0.VideoListener, Serializable {
    public final BasePlayer player;

    public TaskListener(BasePlayer player) {
        this.player = player;
    }

    @Override
    public void onRenderedFirstFrame() {
        player.logEvent("VIDEO_FIRST_FRAME");
    }
}
