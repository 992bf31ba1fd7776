/*
 * A resource that needs two URLs: isSplit is always true, and it is complete only when both the
 * video and the audio URL are non-empty.
 */
package video.player;

import android.text.TextUtils;

/** A video stream and a separate audio stream, which the players merge. */
public class MergedVideoResource extends VideoResource {
    public String audioUrl;

    @Override
    public boolean isSplit() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return super.isComplete() && !TextUtils.isEmpty(audioUrl);
    }
}
