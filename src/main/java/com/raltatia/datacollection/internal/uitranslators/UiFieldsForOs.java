/*
 * Carries a ContentValues map across processes as a Parcelable. The public constructor takes the
 * builder's map, and the parcel form is just that map's own parcel.
 */
package com.raltatia.datacollection.internal.uitranslators;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import sdk.core.app.service.ui.UiFieldsBuilder;

/**
 * The live fields sent to a UI client, named as the probes name them.
 */
public class UiFieldsForOs implements Parcelable {
    public final ContentValues values;

    public UiFieldsForOs(UiFieldsBuilder builder) {
        // The builder's map is assigned by reference, so later changes made through the builder
        // show up here.
        values = builder.values;
    }

    private UiFieldsForOs(Parcel in) {
        // Reads exactly what writeToParcel writes, so the two must stay in step.
        values = ContentValues.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        values.writeToParcel(out, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this field, and the platform finds it by the name CREATOR when
     * unmarshalling.
     */
    public static final Creator<UiFieldsForOs> CREATOR = new Creator<UiFieldsForOs>() {
        @Override
        public UiFieldsForOs createFromParcel(Parcel in) {
            return new UiFieldsForOs(in);
        }

        @Override
        public UiFieldsForOs[] newArray(int size) {
            return new UiFieldsForOs[size];
        }
    };
}
