/*
 * The source field is transient, so it survives being passed in-process in a bundle, but
 * serializing drops it.
 */
package video.player;

import java.io.Serializable;

/** Carries a media source in a bundle. */
public class MediaSourceWrapper implements Serializable {
    public final transient c.d.a.a.l0.l source;

    public MediaSourceWrapper(c.d.a.a.l0.l source) {
        this.source = source;
    }
}
