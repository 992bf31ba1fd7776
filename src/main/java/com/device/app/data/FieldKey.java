/*
 * Exposes a column's type code, name and value class to the code that reads readings.
 */
package com.device.app.data;

/**
 * A column of a reading: its name, its value type and the version that added it.
 */
public interface FieldKey {
    int getTypeCode();

    String getName();

    Class getType();
}
