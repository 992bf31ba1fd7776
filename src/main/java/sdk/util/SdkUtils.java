/*
 * Shared static helpers: putValue stores any value in content values, upgradeStatements and
 * columnDefinitions build SQL from FieldKey columns through one type mapping, and checkState
 * guards conditions.
 */
package sdk.util;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.List;

import app.storage.FieldKey;

/**
 * Static helpers of the SDK: SQL statements, content values, state checks.
 */
public final class SdkUtils {
    private SdkUtils() {
    }

    /** Puts a value of any type into content values; values of other types go in as text. */
    public static void putValue(ContentValues values, String key, Object value) {
        // A null value is stored as SQL null rather than left out.
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof String) {
            values.put(key, (String) value);
        } else if (value instanceof Integer) {
            values.put(key, (Integer) value);
        } else if (value instanceof Long) {
            values.put(key, (Long) value);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value);
        } else if (value instanceof Double) {
            values.put(key, (Double) value);
        } else if (value instanceof Float) {
            values.put(key, (Float) value);
        } else {
            // Types not matched above, such as Short or an enum, are stored as their toString
            // text.
            values.put(key, value.toString());
        }
    }

    /**
     * The statements that add the columns introduced after oldVersion, up to newVersion. None when
     * oldVersion is not below newVersion.
     */
    public static List<String> upgradeStatements(int newVersion, int oldVersion, String table, FieldKey[] columns) {
        List<String> statements = new ArrayList<>();
        for (FieldKey column : columns) {
            // Example: oldVersion 2 and newVersion 4 add the columns of schema versions 3 and 4,
            // and skip those of versions 2 and 5.
            if (column.getSchemaVersion() > oldVersion && column.getSchemaVersion() <= newVersion) {
                statements.add("ALTER TABLE " + table + " ADD COLUMN " + column.getName() + " " + sqlType(column.getType()));
            }
        }
        return statements;
    }

    /** The column definitions of a create statement, separated by commas. */
    public static String columnDefinitions(FieldKey[] columns) {
        StringBuilder definitions = new StringBuilder();
        for (FieldKey column : columns) {
            // The separator goes before every column but the first: Integer a and String b give "a
            // INTEGER, b TEXT", and no columns give an empty string.
            if (definitions.length() > 0) {
                definitions.append(", ");
            }
            definitions.append(column.getName()).append(' ').append(sqlType(column.getType()));
        }
        return definitions.toString();
    }

    private static String sqlType(Class type) {
        // Boolean maps to INTEGER; any other class, null included, maps to TEXT.
        if (type == Integer.class || type == Long.class || type == Boolean.class) {
            return "INTEGER";
        }
        if (type == Double.class || type == Float.class) {
            return "REAL";
        }
        return "TEXT";
    }

    /** Fails with IllegalStateException when the state does not hold. */
    public static void checkState(boolean state) {
        if (!state) {
            // The exception carries no message, so only the stack trace shows which check failed.
            throw new IllegalStateException();
        }
    }

    /** The bitmap-descriptor factory delegate of the map service. */
    public static c.d.a.c.g.f.f_2 bitmapDescriptorFactory() {
        return c.d.a.c.g.f.f_2.instance;
    }
}
