// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.i0;

/** Stand-in for the video engine's extractors factory: the stand-in player extracts nothing. */
public class e_2 {
}
