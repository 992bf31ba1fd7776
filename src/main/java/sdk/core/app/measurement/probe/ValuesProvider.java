/*
 * One reading that copies its fields into the caller's content values; the implementations here
 * return that same object.
 */
package sdk.core.app.measurement.probe;

import android.content.ContentValues;

import app.schedule.Connectivity.ConnectionState;

/**
 * A reading that writes its fields into content values.
 */
public interface ValuesProvider {
    ContentValues fillValues(ContentValues values);

    ConnectionState getConnectionState();
}
