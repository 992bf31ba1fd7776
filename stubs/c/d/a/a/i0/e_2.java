package c.d.a.a.i0;

/** Stand-in for the video engine's extractors factory: the stand-in player extracts nothing. */
public class e_2 {
}
