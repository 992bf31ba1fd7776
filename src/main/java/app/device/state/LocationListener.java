/*
 * Callback for LocationData fixes, separate from the platform's LocationListener of the same name.
 */
package app.device.state;

/**
 * Receives the location fixes of a {@link LocationTask}.
 */
public interface LocationListener {
    void onLocationChanged(LocationData location);
}
