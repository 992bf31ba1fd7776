// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.n0;

/** Stand-in for the video engine's track selector: the stand-in player has a single track. */
public class c_2 {
    public c_2(a_2.a_3 trackSelectionFactory) {
    }
}
