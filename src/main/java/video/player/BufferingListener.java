/*
 * Every method has an empty default, so implementers override only what they use.
 */
package video.player;

/** Takes the buffered percentages that HandlerVideoPlayer receives. */
public interface BufferingListener {
    default void onBufferedPercentage(int percentage) {}
}
