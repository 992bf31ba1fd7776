/*
 * An interface with a single getter; implementations decide how the database is opened.
 */
package app.storage;

import android.database.sqlite.SQLiteDatabase;

/**
 * Hands out an open database.
 */
public interface DatabaseProvider {
    SQLiteDatabase getDatabase();
}
