/*
 * eventName must be a ConnectionState name, because Connectivity passes it to valueOf.
 */
package app.schedule;

/**
 * A schedule of a routine: the event that starts it, by name.
 */
public class Schedule {
    public final String eventName;

    public Schedule(String eventName) {
        this.eventName = eventName;
    }
}
