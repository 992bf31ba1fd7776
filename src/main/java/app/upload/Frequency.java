/*
 * Holds upload periods with their length in ms; DAILY is 24 × 60 × 60 × 1000 = 86,400,000.
 */
package app.upload;

/**
 * How often recorded data is uploaded.
 */
public class Frequency {

    public enum Period {
        DAILY(24 * 60 * 60 * 1000L);

        public final long ms;

        Period(long ms) {
            this.ms = ms;
        }
    }
}
