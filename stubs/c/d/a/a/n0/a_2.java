// Stand-in for a part of the video engine (outside code, not rebuilt); the class comment says which.
package c.d.a.a.n0;

/** Stand-in for the video engine's adaptive track selection; a_3 is its factory. */
public class a_2 {
    public static class a_3 {
        /**
         * Every argument is ignored, whereas the engine's factory tunes quality switching from
         * them.
         */
        public a_3(c.d.a.a.p0.m bandwidthMeter, int minDurationForQualityIncreaseMs,
                int maxDurationForQualityDecreaseMs, int minDurationToRetainAfterDiscardMs,
                float bandwidthFraction, float bufferedFractionToLiveEdge,
                long minTimeBetweenBufferReevaluationMs, c.d.a.a.q0.e_2 clock) {
        }
    }
}
