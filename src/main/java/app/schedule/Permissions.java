package app.schedule;

/**
 * Marks the senders of the events that name their routine (the timed receivers): such an event
 * runs that routine's measurements.
 */
public interface Permissions {
}
