/*
 * Lists a speed test's phases, ping then download then upload. Each constant is one shared
 * instance, so hasError is shared by every reference to that phase.
 */
package app.service.engine;

/**
 * The phases of a speed test, as the measurement reports them to the screen.
 */
public enum TestOutcome {
    NOT_STARTED,
    JUST_COMPLETED,
    ALREADY_COMPLETED,
    PRE_TEST_RUNNING,
    PING_RUNNING,
    DL_PREPARING,
    DL_STARTED,
    DL_RUNNING,
    UL_PREPARING,
    UL_STARTED,
    UL_RUNNING;

    /** Set by the measurement when this phase fails; cleared when a new test starts. */
    public boolean hasError;
}
