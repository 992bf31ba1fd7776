/*
 * Keeps listeners in a CopyOnWriteArraySet, so each listener is held once. deliver iterates a
 * snapshot, so a listener may stop itself or start another during delivery without error.
 */
package app.device.state;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A source of location fixes: it hands each fix to the listeners started on it.
 */
public abstract class LocationTask {
    public final Set<LocationListener> listeners = new CopyOnWriteArraySet<>();

    public void start(LocationListener listener) {
        listeners.add(listener);
    }

    public void stop(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Runs each listener on the caller's thread.
     */
    public void deliver(LocationData location) {
        for (LocationListener listener : listeners) {
            listener.onLocationChanged(location);
        }
    }
}
