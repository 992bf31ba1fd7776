/*
 * The found video as one URL; it is complete only when the URL is non-empty, and it is never
 * split.
 */
package video.player;

import android.text.TextUtils;

import java.io.Serializable;

/** The video a source parser found: its URL. */
public class VideoResource implements Serializable {
    public String url;

    public boolean isSplit() {
        return false;
    }

    public boolean isComplete() {
        return !TextUtils.isEmpty(url);
    }
}
