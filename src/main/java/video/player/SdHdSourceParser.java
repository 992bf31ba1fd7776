package video.player;

import android.text.TextUtils;

import sdk.util.SourceSettings;
import sdk.util.UrlUtils;

/**
 * Finds the SD or HD source url in a page. The url follows the quality's prefix
 * and ends at the next quote.
 */
public class SdHdSourceParser extends BaseSourceParser{
    public Quality quality;

    // "SD" selects SD quality, anything else HD.
    public SdHdSourceParser(SourceSettings settings, String quality) {
        super(settings);
        switch (quality) {
            case "SD":
                this.quality = Quality.SD;
                break;
            case "HD":
                this.quality = Quality.HD;
                break;
            default:
                this.quality = Quality.HD;
        }
    }

    // Requested stream quality
    // SD or HD.
    // The prefix for the tokens differ for these quality options.
    public enum Quality {
        SD("sd_src:\""), HD("hd_src:\"");
        public String prefix;

        Quality(String prefix) {
            this.prefix = prefix;
        }
    }

    @Override
    public VideoResource parseUrl(String source) {
        VideoResource videoResource = new SingleResource();
        if (TextUtils.isEmpty(source)) return videoResource;

        if (source.contains(quality.prefix)) {
            String[] parts = source.split(quality.prefix);
            if (parts.length > 1) {
                if (parts[1] != null) {
                    String[] urlParts = parts[1].split("\"");

                    if (urlParts.length > 0 && urlParts[0] != null) {
                        String url = urlParts[0];
                        if (UrlUtils.isValid(UrlUtils.parse(url))) {
                            videoResource.url = url; // VIDEO URL -> match
                        }
                    }
                }
            }
        }
        return videoResource;
    }
}
