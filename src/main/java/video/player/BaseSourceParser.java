/*
 * Base of the parsers that turn downloaded source text, which is null when no url is set, into a
 * VideoResource.
 */
package video.player;

import sdk.util.SourceSettings;

/** Finds the video in a source's text. */
public abstract class BaseSourceParser {
    public final SourceSettings settings;

    public BaseSourceParser(SourceSettings settings) {
        this.settings = settings;
    }

    public abstract VideoResource parseUrl(String source);
}
