/*
 * Names each stream format that a FormatSelector can pick, together with its fixed itag number.
 * Finding a format by its number means scanning values().
 */
package video.player;

/** The stream formats a FormatSelector picks, by their itag. */
public enum Format {
    HD720_AUDIOVIDEO_MP4(22),
    SD360_AUDIOVIDEO_MP4(18),
    SD144_VIDEO_MP4(160),
    SD240_VIDEO_MP4(133),
    SD360_VIDEO_MP4(134),
    SD480_VIDEO_MP4(135),
    HD720_VIDEO_MP4(136),
    HD1080_VIDEO_MP4(137),
    HD1440_VIDEO_MP4(264),
    HD4K_VIDEO_WEBM(313),
    HD8K_VIDEO_WEBM(272),
    AUDIO_MP4(140);

    public final int itag;

    Format(int itag) {
        this.itag = itag;
    }
}
