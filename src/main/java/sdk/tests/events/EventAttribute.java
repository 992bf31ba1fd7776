package sdk.tests.events;

/** An attribute that an event is logged with; the players log their events without any. */
public class EventAttribute {
}
