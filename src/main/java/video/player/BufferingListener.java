package video.player;

/** Marks that HandlerVideoPlayer takes buffered percentages. */
public interface BufferingListener {
}
