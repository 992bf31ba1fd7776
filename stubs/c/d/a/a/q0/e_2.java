// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.q0;

/** Stand-in for the video engine's clock; a is the default one (the stand-in uses SystemClock). */
public class e_2 {
    public static final e_2 a = new e_2();
}
