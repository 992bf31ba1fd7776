/*
 * Reads a video test's source settings from JSON once. A null object counts as empty, which gives
 * no url, quality "HD" and both flags false.
 */
package sdk.util;

import org.json.JSONObject;

/**
 * A video test's source settings: the source URL (a page or stream list, or the video itself),
 * the quality key, whether to merge separate video and audio streams, and whether to play with
 * the message-driven player.
 */
public class SourceSettings {
    public final String url;
    public final String quality;
    public final boolean mergeFormats;
    public final boolean handlerPlayer;

    public SourceSettings(JSONObject json) {
        if (json == null) json = new JSONObject();
        // Null when the key is absent; the default path in VideoTest then finds no video.
        url = json.optString("url", null);
        quality = json.optString("quality", "HD");
        mergeFormats = json.optBoolean("merge_formats");
        handlerPlayer = json.optBoolean("handler_player");
    }
}
