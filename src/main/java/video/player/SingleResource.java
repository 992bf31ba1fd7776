package video.player;

/** A video with its audio in one stream. */
public class SingleResource extends VideoResource {
}
