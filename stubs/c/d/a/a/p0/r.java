// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.p0;

/** Stand-in for the video engine's load error policy: the stand-in player does not retry. */
public class r {
}
