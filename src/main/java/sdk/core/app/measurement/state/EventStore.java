/*
 * Keeps events in one SQLite table behind a lazily made singleton: addEvent appends, getEvents
 * reads every row in id order, and deleteUpTo removes what a sync sent. Ids come from
 * AUTOINCREMENT, so they only grow and are never reused, which lets a sync delete by the last id
 * it sent.
 */
package sdk.core.app.measurement.state;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import sdk.core.app.AppContext;

/**
 * The recorded events, each a JSON text, kept until a sync sends them.
 */
public class EventStore extends SQLiteOpenHelper {
    private static EventStore instance;

    private EventStore(Context context) {
        super(context, "sdk_events.db", null, 1);
    }

    /**
     * Synchronized so that only one helper is ever made; AppContext.context must be set before the
     * first call.
     */
    public static synchronized EventStore getInstance() {
        if (instance == null) {
            instance = new EventStore(AppContext.context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void addEvent(String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        getWritableDatabase().insert("events", null, values);
    }

    /** Every recorded event, oldest first, with its _id and data. */
    public List<ContentValues> getEvents() {
        List<ContentValues> results = new ArrayList<>();
        // Ordered by _id, so the last row read holds the highest id, the one to pass to
        // deleteUpTo; an empty table gives an empty list.
        Cursor cursor = getReadableDatabase().query("events", null, null, null, null, null, "_id");
        try {
            while (cursor.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, row);
                results.add(row);
            }
        } finally {
            cursor.close();
        }
        return results;
    }

    /** Drops the events up to and including the given id, once they were sent. */
    public void deleteUpTo(long id) {
        // Rows added while a sync ran get larger ids and stay: after sending ids 1 to 5,
        // deleteUpTo(5) keeps a new row 6.
        getWritableDatabase().delete("events", "_id <= ?", new String[]{String.valueOf(id)});
    }
}
