/*
 * Merges all readings of a bundle into one set of values at construction, in bundle order, so a
 * later reading overwrites an earlier key of the same name.
 */
package sdk.core.app.service.ui;

import android.content.ContentValues;

import sdk.core.app.measurement.MeasurementBundle;
import sdk.core.app.measurement.probe.ValuesProvider;

/**
 * Turns the readings of a bundle into the named fields that the UI shows.
 */
public class UiFieldsBuilder {
    public final ContentValues values = new ContentValues();

    public UiFieldsBuilder(MeasurementBundle bundle) {
        for (ValuesProvider reading : bundle.readings) {
            reading.fillValues(values);
        }
    }
}
