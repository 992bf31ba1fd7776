/*
 * The engine is transient, so it survives in-process bundle passing but not serialization.
 */
package video.player;

import java.io.Serializable;

/** Carries an engine in a bundle. */
public class PlayerWrapper implements Serializable {
    public final transient c.d.a.a.c0 player;

    public PlayerWrapper(c.d.a.a.c0 player) {
        this.player = player;
    }
}
