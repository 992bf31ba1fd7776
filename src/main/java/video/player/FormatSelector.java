/*
 * Chooses the stream format for a quality key and picks the matching url out of an encoded list of
 * streams. The constructor fixes primaryFormat and, only when merging is requested for a key other
 * than "SD" or "HD", also audioFormat. parseUrl decodes the input, splits it into one piece per
 * stream, rebuilds each url and keeps those whose itag matches and that parse as valid; with
 * audioFormat set it fills a MergedVideoResource with separate video and audio urls.
 */
package video.player;

import android.text.TextUtils;

import sdk.util.VideoTestUtils;
import sdk.util.SourceSettings;
import sdk.util.UrlUtils;

public class FormatSelector extends BaseSourceParser{
    public Format primaryFormat;
    public Format audioFormat;

    public FormatSelector(SourceSettings settings, String qualityKey, boolean mergeFormats) {
        super(settings);
        // A null or empty key gives the combined 720p audio-video format with no audio format.
        if (TextUtils.isEmpty(qualityKey)) {
            primaryFormat = Format.HD720_AUDIOVIDEO_MP4;
            return;
        }

        switch (qualityKey) {
            case "SD":
                primaryFormat = Format.SD360_AUDIOVIDEO_MP4;
                break;
            case "HD":
                primaryFormat = Format.HD720_AUDIOVIDEO_MP4;
                break;
            default:
                primaryFormat = Format.HD720_AUDIOVIDEO_MP4;
        }

        if (qualityKey.equals("SD") || qualityKey.equals("HD")) {
            return;
        }

        // Without merging, other keys such as "HD_1080" keep the combined 720p format set by the
        // default above.
        if (!mergeFormats) { // no merging involved - just request the audio&video format
            return;
        }

        switch (qualityKey) {
            case "SD_144":
                primaryFormat = Format.SD144_VIDEO_MP4;
                break;
            case "SD_240":
                primaryFormat = Format.SD240_VIDEO_MP4;
                break;
            case "SD_360":
                primaryFormat = Format.SD360_VIDEO_MP4;
                break;
            case "SD_480":
                primaryFormat = Format.SD480_VIDEO_MP4;
                break;
            case "HD_720":
                primaryFormat = Format.HD720_VIDEO_MP4;
                break;
            case "HD_1080":
                primaryFormat = Format.HD1080_VIDEO_MP4;
                break;
            case "HD_1440":
                primaryFormat = Format.HD1440_VIDEO_MP4;
                break;
            case "HD_2160":
                primaryFormat = Format.HD4K_VIDEO_WEBM;
                break;
            case "HD_4320":
                primaryFormat = Format.HD8K_VIDEO_WEBM;
                break;
            // An unknown key falls back to 720p video-only, still paired with the audio format.
            default:
                primaryFormat = Format.HD720_VIDEO_MP4;
        }

        // audio format to be added to video format
        audioFormat = Format.AUDIO_MP4;
    }

    @Override
    public VideoResource parseUrl(String signatureCipher) {
        VideoResource videoResource = new SingleResource();
        if (TextUtils.isEmpty(signatureCipher)) return videoResource;

        String unescaped = VideoTestUtils.urlDecode(signatureCipher, "UTF-8", 3);
        // Splitting on the prefix removes it from each piece; buildUrl adds it back, and a leading
        // empty piece appears when the text starts with it.
        String[] mediaStreams = unescaped.split("https://r");

        if (isMPRequested()) {
            int videoItag = primaryFormat.itag;
            int audioItag = audioFormat.itag;

            videoResource = new MergedVideoResource();
            // Empty pieces are not skipped here; buildUrl turns them into "" and matchesItag
            // rejects "".
            for (String mediaStream : mediaStreams) {
                String url = buildUrl(mediaStream);

                // A later match overwrites an earlier url until the resource reports complete.
                if (matchesItag(url, videoItag) && isPlayable(url)) {
                    videoResource.url = url;
                } else if (matchesItag(url, audioItag) && isPlayable(url)) {
                    ((MergedVideoResource)videoResource).audioUrl = url;
                }

                if (((MergedVideoResource)videoResource).isComplete()) {
                    break;
                }
            }
        } else {
            int videoItag = primaryFormat.itag;
            videoResource = new SingleResource();
            for (String mediaStream : mediaStreams) {
                if (TextUtils.isEmpty(mediaStream)) continue;

                String url = buildUrl(mediaStream);

                if (matchesItag(url, videoItag) && isPlayable(url)) {
                    videoResource.url = url;
                }
                if (videoResource.isComplete()) {
                    break;
                }
            }
        }

        // When nothing matches, the resource comes back without a url assigned by this method.
        return videoResource;
    }

    private boolean isMPRequested () {
        return audioFormat != null;
    }

    public final String buildUrl(String mediaStream) {
        String result = "";
        if (!TextUtils.isEmpty(mediaStream)) {
            // Keeps only the text before the first ';' and restores the split-off prefix.
            String[] parts = mediaStream.split(";");
            String resultPrefix = "https://r";
            result = resultPrefix.concat(parts[0]);
        }

        return result;
    }

    public boolean isPlayable(String url) {
        return UrlUtils.isValid(UrlUtils.parse(url));
    }

    public final boolean matchesItag(String url, int itag) {
        if (TextUtils.isEmpty(url)) return false;
        int urlItag = -1;
        if (!TextUtils.isEmpty(url) && url.contains("itag")) {
            try {
                // Takes the digits after the first "itag=" up to the next '&': "x?itag=140&y=1"
                // gives 140, while "itags" without '=' or a non-number leaves -1.
                urlItag = Integer.parseInt(url.split("itag=")[1].split("&")[0]);
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignored) {
                // ignored
            }
        }

        return urlItag == itag;
    }
}
