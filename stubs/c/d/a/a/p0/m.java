package c.d.a.a.p0;

/** Stand-in for the video engine's bandwidth meter: measures nothing. */
public class m {
}
