/*
 * Checks by identity when it runs, so a task posted for an engine that has since been replaced
 * does nothing.
 */
package video.player;

/** Tells the player its engine is built, unless it has moved on to another engine meanwhile. */
public class PrepareTask implements Runnable {
    public final ExoVideoPlayer player;
    public final c.d.a.a.c0 engine;

    public PrepareTask(ExoVideoPlayer player, c.d.a.a.c0 engine) {
        this.player = player;
        this.engine = engine;
    }

    @Override
    public void run() {
        if (player.exoPlayer == engine) player.onPlayerBuilt();
    }
}
