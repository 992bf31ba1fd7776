/*
 * Describes one column through three getters; the type is returned as a raw Class.
 */
package app.storage;

/**
 * A column of a table: its name, its value type and the schema version that added it.
 */
public interface FieldKey {
    int getSchemaVersion();

    String getName();

    Class getType();
}
