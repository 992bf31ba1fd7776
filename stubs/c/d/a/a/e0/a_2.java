// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.e0;

/** Stand-in for the video engine's analytics collector; a_3 is its factory. Collects nothing. */
public class a_2 {
    public static class a_3 {
    }
}
