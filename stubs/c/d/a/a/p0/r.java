package c.d.a.a.p0;

/** Stand-in for the video engine's load error policy: the stand-in player does not retry. */
public class r {
}
