/*
 * Keeps scheduled routines in one SQLite table, "routines", where each routine is spread over
 * several rows that share its NAME. Each row links the routine to one thing: a trigger event, a
 * schedule, a measurement, an interrupter or uninterrupter, or an event it waits for.
 * registerRoutine writes these rows from a Routine. The query methods read them back as routine
 * names, Schedule objects, Instruction lists or event lists, and the update methods change the
 * IS_WAITING, INTERRUPTED and LAST_RUN values in place. Nearly every method reaches the data
 * through getDatabase on the single instance returned by getInstance, whose helper builds and
 * upgrades the table from the RoutineColumn list.
 */
package app.routine;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.format.DateUtils;

import sdk.util.SdkUtils;

import sdk.core.app.AppContext;
import app.config.Config;
import app.config.MeasurementSettings;
import app.interrupt.Interrupter;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.PeriodicInstruction;
import sdk.core.app.measurement.device.DeviceInfoProvider;
import app.measurement.group.Monitor;
import app.measurement.group.MonitorSet;
import app.schedule.Connectivity.ConnectionState;
import app.schedule.DelayRoutine;
import app.schedule.MultiSchedule;
import app.schedule.OneShotTask;
import app.schedule.PeriodicTask;
import app.schedule.Schedule;
import app.schedule.TaskState;
import app.schedule.TimedRoutine;
import app.schedule.settings.Settings;
import app.storage.DatabaseProvider;
import app.storage.FieldKey;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * This database persists routines, enabling them to be run on a fixed schedule.
 */

public class RoutineDatabase implements DatabaseProvider {
  /**
   * Returns the helper's writable database. If opening throws SQLiteException, it closes the
   * helper and tries once more, so a second failure reaches the caller. Methods call this for each
   * statement instead of keeping a handle.
   */
  @Override
  public SQLiteDatabase getDatabase() {
    try {
      return dbHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      dbHelper.close();
      return dbHelper.getWritableDatabase();
    }
  }

  /**
   * Built in the constructor and shared by every getDatabase call on this instance.
   */
  public RoutineDbHelper dbHelper;

  /**
   * Created lazily by getInstance. Because the field is public and not final, other code can also
   * assign it directly.
   */
  public static RoutineDatabase instance;

  /**
   * The null check and the construction happen while holding the class lock, so threads that race
   * here still create only one instance. The field is read again after the lock is released.
   */
  public static RoutineDatabase getInstance() {
    synchronized (RoutineDatabase.class) {
      if (instance == null) {
        instance = new RoutineDatabase();
      }
    }
    return instance;
  }

  /**
   * The helper is given the static AppContext.context, so that value is read once, when the
   * instance is first built.
   */
  public RoutineDatabase() {
    this.dbHelper = new RoutineDbHelper(AppContext.context);
  }

  /**
   * Each constant is one column of the routines table. It carries the column's Java type and the
   * schema version that added it. The values() array is passed to SdkUtils both to build the
   * create statement and to produce upgrade statements.
   */
  public enum RoutineColumn implements FieldKey {
    NAME(String.class, 4000),
    VERSION(Integer.class, 4000),
    EVENT(String.class, 4000),
    PDC_DELAY(Integer.class, 4000),
    PDC_PERIOD(Integer.class, 4000),
    PDC_WAKE(Integer.class, 4000),
    SCHEDULE(String.class, 4000),
    INTERRUPTER(Integer.class, 4000),
    /**
     * insertWaitingEvents creates these rows with 0, and setRoutineWaitingState switches them
     * between 0 and 1. Every other row leaves the value null, so the ">=0" filters used elsewhere
     * select only waiting-event rows, because a comparison with NULL is never true in SQL.
     */
    IS_WAITING(Integer.class, 4024), // If null or 0, not waiting. If >0 then waiting.
    MEASUREMENT(String.class, 4000),
    /**
     * Written from a Java boolean. Readers treat it as set when getInt returns 1.
     */
    SAVE(Boolean.class, 4023),
    /**
     * insertRoutineEvent stores 1 or 0 here, and getListenerMeasurements reads only the rows that
     * hold 1.
     */
    LISTENER_REQD(Integer.class, 4002), // Set when the measurement is a MonitorSet.
    /**
     * Null until updateInterruptState first touches the routine. After that it is 1 or 0, written
     * across most or all of the routine's rows in one update.
     */
    INTERRUPTED(Integer.class, 4000),
    /**
     * Written by setLastRun. When the database is upgraded from before schema version 4025,
     * restoreLastRun also fills it in.
     */
    LAST_RUN(Integer.class, 4025),
    ;

    public final Class type;
    public final int schemaVersion;

    RoutineColumn(Class type, int schemaVersion) {
      this.type = type;
      this.schemaVersion = schemaVersion;
    }

    @Override
    public int getSchemaVersion() {
      return schemaVersion;
    }

    @Override
    public String getName() {
      return name();
    }

    @Override
    public Class getType() {
      return type;
    }
  }

  /**
   * Selects which HAVING clause getListenerMeasurementsFor builds.
   */
  public enum InterruptFilter {
    INTERRUPTED,
    NOT_INTERRUPTED;
  }

  /**
   * An inner, non-static class, so each helper holds a reference to the RoutineDatabase that
   * created it.
   */
  public class RoutineDbHelper extends SQLiteOpenHelper {

    public RoutineDbHelper(Context context) {
      // Version 4025 is the same as LAST_RUN's schemaVersion. SQLiteOpenHelper calls onUpgrade or
      // onDowngrade only when the stored version differs from this number, so a new column reaches
      // existing databases only if this value is raised too.
      super(context, "routines", null, 4025);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      // A new database gets every column at once, so the upgrade path is not used for it.
      db.execSQL(createTableStatement());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // SdkUtils derives the statements from the column list and both versions, and they run in
      // the order returned. restoreLastRun runs after them, and only when the stored database is
      // older than LAST_RUN's schema version.
      List<String> upgradeStatements = SdkUtils.upgradeStatements(newVersion, oldVersion, "routines", RoutineColumn.values());
      for (String statement : upgradeStatements) {
        db.execSQL(statement);
      }
      if (oldVersion < RoutineColumn.LAST_RUN.schemaVersion) {
        restoreLastRun(db);
      }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // newVersion is always 4025 here, because that is what the helper passes. A downgrade
      // therefore has oldVersion above 4025, so the restoreLastRun branch in onUpgrade never runs
      // on this path.
      onUpgrade(db, oldVersion, newVersion);
    }
  }

  public static String createTableStatement() {
    // An autoincrement _id comes first, followed by the definitions SdkUtils builds from the
    // columns.
    return new StringBuilder("create table routines (_id INTEGER PRIMARY KEY AUTOINCREMENT,").append(SdkUtils.columnDefinitions(RoutineColumn.values())).append(" )").toString();
  }

  // Quotes a value as an SQL string literal, escaping any quotes it contains.
  private static String sqlLiteral(final String value) {
    // DatabaseUtils.sqlEscapeString wraps the text in single quotes and doubles any quote inside
    // it, so a'b becomes 'a''b'. String.valueOf turns a null value into the text null before
    // quoting.
    return DatabaseUtils.sqlEscapeString(String.valueOf(value));
  }

  // Put routine in DB, replace any existing entries with this name.
  public void registerRoutine(final Routine routine) {
    final String logMessage = "registerOrUpdateRoutine() called with: routine = [" + routine + "]";
    // Counts every row with this name, whatever its kind, so a routine that has only waiting or
    // interrupter rows still counts as existing.
    final String checkRoutineExistsSql = new StringBuilder("select count(*) ")
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.NAME.name())
            .append(" = ")
            .append(sqlLiteral(routine.name))
            .append(";")
            .toString();
    SQLiteStatement checkRoutineExistsStatement = getDatabase().compileStatement(checkRoutineExistsSql);
    boolean exists = checkRoutineExistsStatement.simpleQueryForLong() > 0;
    checkRoutineExistsStatement.close();
    // For an existing routine with a PeriodicTask schedule, the rows are edited in place.
    // Waiting-event rows are replaced, and the new delay and period go only onto the schedule row.
    // Event, measurement and interrupter rows keep their old contents. Every other case deletes
    // all rows for the name and inserts them again.
    if (exists && routine.schedule instanceof PeriodicTask) { // Update an existing routine instead of deleting and re-inserting.
      if (routine.schedule instanceof PeriodicTask) {
        PeriodicTask pdc = (PeriodicTask) routine.schedule;
        // Removes only the rows whose IS_WAITING is set, so any waiting state already stored is
        // discarded. insertWaitingEvents then recreates those rows with 0.
        deleteEventToWaitFor(routine);
        final ContentValues contentValues = new ContentValues();
        contentValues.put(RoutineColumn.PDC_DELAY.name(), pdc.delay);
        contentValues.put(RoutineColumn.PDC_PERIOD.name(), pdc.period);
        // Only a row with a positive PDC_PERIOD matches. If the stored routine had a one-shot
        // schedule, whose period is null, no row is updated.
        getDatabase().update("routines", contentValues, RoutineColumn.NAME.name() + "=" + sqlLiteral(routine.name) + " AND " + RoutineColumn.PDC_PERIOD +">0", null);
        // The waiting rows are rebuilt from NAME and SAVE only, so they take the SAVE value of the
        // routine passed in.
        final ContentValues content = routineToValues(routine);
        insertWaitingEvents(pdc.waitingEvents, content);
      } else {
        final String warning = "We're trying to update a periodic routine, but have not been supplied one!";
      }
    } else {
      final SQLiteDatabase db = getDatabase();
      // getDatabase returns the helper's open database, so the delete and every insert below,
      // including those made through helper methods, belong to this transaction. They become
      // visible only when endTransaction runs after setTransactionSuccessful.
      db.beginTransaction();
      // Removing every row for the name first makes re-registration a replacement rather than an
      // addition of duplicate rows.
      deleteRoutineEntries(routine);
      final ContentValues content = routineToValues(routine);
      // Each state produces two rows: a refresh row, with EVENT set to REFRESH_BASE_ROUTINES and
      // SCHEDULE set to the state, and a measurement row whose EVENT is the state. For example,
      // two states give four rows. The measurement row is built from the base values, so its
      // SCHEDULE is null.
      if (routine.schedule instanceof MultiSchedule) {
        for (final ConnectionState connectionState : ((MultiSchedule) routine.schedule).states) {
          final ContentValues finalContent = new ContentValues(content);
          finalContent.put(RoutineColumn.EVENT.name(), ConnectionState.REFRESH_BASE_ROUTINES.name());
          finalContent.put(RoutineColumn.SCHEDULE.name(), connectionState.name());
          getDatabase().insert("routines", null, finalContent);
          insertRoutineEvent(routine, content, connectionState.name());
        }
      } else if (routine.schedule instanceof TaskState) {
        // Writes one schedule row holding the task's event, delay, the kind ONE_SHOT or PERIODIC,
        // and the period when periodic. It then writes the waiting rows and a measurement row
        // whose EVENT is that kind, which is how getMeasurementsForRoutine finds it.
        final TaskState singleSchedule = (TaskState) routine.schedule;
        ContentValues finalContent = new ContentValues(content);
        finalContent.put(RoutineColumn.EVENT.name(), singleSchedule.event.name());
        finalContent.put(RoutineColumn.PDC_DELAY.name(), singleSchedule.delay);
        final boolean isOneShot = singleSchedule instanceof OneShotTask;
        final String scheduleColVal = (isOneShot ? ConnectionState.ONE_SHOT : ConnectionState.PERIODIC).name();
        finalContent.put(RoutineColumn.SCHEDULE.name(), scheduleColVal);
        // Every TaskState that is not a OneShotTask is cast to PeriodicTask, so any other subclass
        // throws ClassCastException at this point.
        if (!isOneShot) {
          PeriodicTask pdc = (PeriodicTask) singleSchedule;
          finalContent.put(RoutineColumn.PDC_PERIOD.name(), pdc.period);
        }
        getDatabase().insert("routines", null, finalContent);
        insertWaitingEvents(singleSchedule.waitingEvents, content);
        insertRoutineEvent(routine, content, scheduleColVal);
      }
      // These rows are added for every schedule type, including one that is neither MultiSchedule
      // nor TaskState. Each interrupter adds 2 rows, and each of its uninterrupters adds 3 more,
      // so one interrupter with two uninterrupters gives 8 rows.
      for (final Interrupter interrupter : routine.interrupters) {
        ContentValues finalContent = new ContentValues(content);
        finalContent.put(RoutineColumn.EVENT.name(), interrupter.event.name());
        // The boolean true is stored as 1. updateInterruptState and getInterrupterEvents look for
        // exactly that value.
        finalContent.put(RoutineColumn.INTERRUPTER.name(), true);
        db.insert("routines", null, finalContent);
        finalContent = new ContentValues(content);
        finalContent.put(RoutineColumn.EVENT.name(), ConnectionState.REFRESH_BASE_ROUTINES.name());
        finalContent.put(RoutineColumn.SCHEDULE.name(), interrupter.event.name());
        db.insert("routines", null, finalContent);
        for (final ConnectionState uninterrupter : interrupter.uninterrupters) {
          finalContent = new ContentValues(content);
          finalContent.put(RoutineColumn.EVENT.name(), uninterrupter.name());
          finalContent.put(RoutineColumn.SCHEDULE.name(), interrupter.event.name());
          db.insert("routines", null, finalContent);
          finalContent = new ContentValues(content);
          finalContent.put(RoutineColumn.EVENT.name(), uninterrupter.name());
          // The boolean false is stored as 0. This is what the restore update in
          // updateInterruptState and getUninterrupterEvents select on.
          finalContent.put(RoutineColumn.INTERRUPTER.name(), false);
          db.insert("routines", null, finalContent);
          finalContent = new ContentValues(content);
          finalContent.put(RoutineColumn.EVENT.name(), ConnectionState.REFRESH_BASE_ROUTINES.name());
          finalContent.put(RoutineColumn.SCHEDULE.name(), uninterrupter.name());
          db.insert("routines", null, finalContent);
        }
      }
      db.setTransactionSuccessful();
      db.endTransaction();
    }
  }

  private void deleteRoutineEntries(final Routine routine) {
    // Deletes rows of every kind for the name, including waiting, interrupter and refresh rows.
    final String deleteStatement = "delete from " + "routines" + " where " + RoutineColumn.NAME + " = " + sqlLiteral(routine.name) + ";";
    getDatabase().execSQL(deleteStatement);
  }

  private void deleteEventToWaitFor(final Routine routine) {
    // The IS_WAITING >= 0 condition restricts the delete to the rows made by insertWaitingEvents,
    // because every other row has a null value there.
    final String deleteStatement = "delete from " + "routines" + " where " + RoutineColumn.NAME + " = " + sqlLiteral(routine.name) + " AND " + RoutineColumn.IS_WAITING + " >= 0 ";
    getDatabase().execSQL(deleteStatement);
  }

  /**
   * Every row of a routine starts as a copy of these two values, NAME and SAVE, and the callers
   * add the columns that row needs.
   */
  public final ContentValues routineToValues(final Routine routine) {
    final ContentValues contentValues = new ContentValues();
    contentValues.put(RoutineColumn.NAME.name(), routine.name);
    contentValues.put(RoutineColumn.SAVE.name(), routine.save);
    return contentValues;
  }

  public final void insertRoutineEvent(final Routine routine, final ContentValues content, final String schedule) {
    final ContentValues finalContent = new ContentValues(content);
    finalContent.put(RoutineColumn.EVENT.name(), schedule);
    // When the measurement is an InstructionType, init() is called and the type of its monitor is
    // stored. Otherwise the measurement's own type is stored. parseMeasurement later reads this
    // name back and yields null for any name that is not an InstructionType constant.
    finalContent.put(RoutineColumn.MEASUREMENT.name(), (routine.measurement instanceof InstructionType ? ((InstructionType) routine.measurement).init().monitor : routine.measurement).getType().name());
    // Set to 1 when the same object is a MonitorSet, which makes the row visible to
    // getListenerMeasurements. init() is called a second time for this check.
    finalContent.put(RoutineColumn.LISTENER_REQD.name(), ((routine.measurement instanceof InstructionType
            ? ((InstructionType) routine.measurement).init().monitor
            : routine
            .measurement)
            instanceof MonitorSet)
            ? 1 : 0);
    getDatabase().insert("routines", null, finalContent);
  }

  public final void insertWaitingEvents(final List<ConnectionState> events, final ContentValues content) {
    final SQLiteDatabase db = getDatabase();
    // Inserts one row per event, starting in the not-waiting state 0. An empty list inserts
    // nothing, and repeated events produce repeated rows.
    for (final ConnectionState event : events) {
      final ContentValues finalContent = new ContentValues(content);
      finalContent.put(RoutineColumn.EVENT.name(), event.name());
      finalContent.put(RoutineColumn.IS_WAITING.name(), 0);
      db.insert("routines", null, finalContent);
    }
  }

  public List<String> getRoutinesWaitingForEvent(final ConnectionState event) {
    final List<String> waitingRoutines = new ArrayList<>();
    // PERIODIC returns an empty list without querying the database.
    if (event == ConnectionState.PERIODIC) {
      return waitingRoutines;
    }
    final SQLiteDatabase db = getDatabase();
    // Returns each routine name once, because of the group by, when that routine has a row for the
    // event with IS_WAITING equal to 1. The event is written into the quoted text through its
    // string form.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.NAME)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.EVENT)
            .append(" = '")
            .append(event)
            .append("' and ")
            .append(RoutineColumn.IS_WAITING)
            .append(" = 1  group by 1;")
            .toString();
    final Cursor cursor = db.rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        waitingRoutines.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return waitingRoutines;
  }

  public List<String> getRoutineNamesForEvent(final String event) {
    final List<String> matchingRoutines = new ArrayList<>();
    // Matches rows of any kind whose EVENT equals the text, including measurement, schedule,
    // waiting and interrupter rows, and returns each name once. A null argument is compared as the
    // text null.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.NAME)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.EVENT)
            .append(" is not null  AND ")
            .append(RoutineColumn.EVENT)
            .append("=")
            .append(sqlLiteral(event))
            .append(" group by 1;")
            .toString();
    final Cursor cursor = getDatabase().rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        matchingRoutines.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return matchingRoutines;
  }

  public List<String> getDelayedEvents() {
    final List<String> matchingDelayedEvents = new ArrayList<>();
    // PDC_DELAY is set only on the TaskState schedule rows written by registerRoutine, so this
    // returns each distinct trigger event of those schedules once.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.EVENT)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.PDC_DELAY)
            .append(" is not null  group by 1 ;")
            .toString();
    final Cursor cursor = getDatabase().rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        matchingDelayedEvents.add(cursor.getString(0));
      } while (cursor.moveToNext());
    }
    cursor.close();
    return matchingDelayedEvents;
  }

  public List<Schedule> getSchedulesForRoutine(final String routineName) {
    final List<Schedule> allSchedules = new ArrayList<>();
    final SQLiteDatabase db = getDatabase();
    // Only the TaskState schedule row has SCHEDULE equal to PERIODIC or ONE_SHOT. Grouping by the
    // single requested name also limits the result to at most one Schedule.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.NAME)
            .append(", ")
            .append(RoutineColumn.PDC_DELAY)
            .append(", ")
            .append(RoutineColumn.PDC_PERIOD)
            .append(" ")
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.NAME)
            .append(" = ")
            .append(sqlLiteral(routineName))
            .append(" and ")
            .append(RoutineColumn.SCHEDULE)
            .append(" is not null ")
            .append(" and (")
            .append(RoutineColumn.SCHEDULE)
            .append(" = '")
            .append(ConnectionState.PERIODIC)
            .append("' ")
            .append(" or ")
            .append(RoutineColumn.SCHEDULE)
            .append(" = '")
            .append(ConnectionState.ONE_SHOT)
            .append("') ")
            .append(" group by 1 ;")
            .toString();
    final Cursor cursor = db.rawQuery(selectSql, null);
    readSchedules(allSchedules, cursor);
    cursor.close();
    return allSchedules;
  }

  /**
   * Expects the columns name, delay, period in that order, appends to the list given and returns
   * that same list. A null period reads as 0 from getLong, so a one-shot row becomes a
   * DelayRoutine. A positive period, for example 600000, becomes a TimedRoutine.
   */
  public final List<Schedule> readSchedules(final List<Schedule> allSchedules, final Cursor cursor) {
    if (cursor.moveToFirst()) {
      do {
        final long period = cursor.getLong(2);
        if (period > 0) {
          final TimedRoutine timedRoutine = new TimedRoutine(cursor.getString(0), cursor.getLong(1), period);
          allSchedules.add(timedRoutine);
        } else {
          final DelayRoutine delayRoutine = new DelayRoutine(cursor.getString(0), cursor.getLong(1));
          allSchedules.add(delayRoutine);
        }
      } while (cursor.moveToNext());
    }
    return allSchedules;
  }

  public boolean eventHasInterrupters(final ConnectionState event) {
    // max() ignores nulls, so the result is null only when no row for the event has INTERRUPTER
    // set. It is 1 or 0 when an interrupter row or an uninterrupter row exists. For example, an
    // event that only restores routines still gives 0, and the method returns true.
    final String sql = "select max(interrupter) from routines where event ='" + event + "'";
    SQLiteStatement statement = getDatabase().compileStatement(sql);
    final String result = statement.simpleQueryForString();
    statement.close();
    if (result == null) {
      return false;
    }
    return (result.equals("1") || result.equals("0"));
  }

  // Selects listener measurements whose rows are all interrupted, or none of them.
  public List<Instruction> getListenerMeasurementsFor(final InterruptFilter filter) {
    final StringBuilder builder;
    final String suffix;
    // min() and max() skip nulls. INTERRUPTED keeps a measurement whose non-null values are all 1,
    // and at least one such value must exist. NOT_INTERRUPTED keeps one with no 1 among its
    // values. For example, values {1, null} pass INTERRUPTED, {0, null} pass NOT_INTERRUPTED, and
    // {0, 1} pass neither.
    if (filter == InterruptFilter.INTERRUPTED) {
      builder = new StringBuilder(" having (min(");
      builder.append(RoutineColumn.INTERRUPTED);
      builder.append(")=1 and min(");
      builder.append(RoutineColumn.INTERRUPTED);
      suffix = ") is not null) ";
    } else {
      builder = new StringBuilder(" having (max(");
      builder.append(RoutineColumn.INTERRUPTED);
      builder.append(")=0 or max(");
      builder.append(RoutineColumn.INTERRUPTED);
      suffix = ") is  null) ";
    }
    // The finished text starts with " having", which is what getListenerMeasurements appends after
    // its group by.
    return getListenerMeasurements(builder.append(suffix).toString());
  }

  /**
   * havingClause is appended after "group by 1", so it must be a HAVING clause or empty. Results
   * are grouped per MEASUREMENT across all routines, and only MonitorSet rows are listed.
   */
  public final List<Instruction> getListenerMeasurements(final String havingClause) {
    final List<Instruction> listenerMeasurements = new ArrayList<>();
    final String sql = new StringBuilder("select ")
            .append(RoutineColumn.MEASUREMENT)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.MEASUREMENT)
            .append(" is not null  and ")
            .append(RoutineColumn.LISTENER_REQD)
            .append(" = 1  and ")
            .append(RoutineColumn.LISTENER_REQD)
            .append(" is not null  group by 1 ")
            .append(havingClause)
            .append(";")
            .toString();
    final SQLiteDatabase db = getDatabase();
    final Cursor cursor = db.rawQuery(sql, null);
    if ((cursor.moveToFirst())) {
      do {
        // Names that are not InstructionType constants are skipped. Because grouping merges
        // routines, each Instruction gets an empty name and save set to false.
        final InstructionType instructionType = parseMeasurement(cursor.getString(0));
        if (instructionType != null) {
          listenerMeasurements.add(new Instruction("", instructionType, false));
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return listenerMeasurements;
  }

  public List<Instruction> getMeasurementsForRoutine(final String routineName) {
    final List<Instruction> routineInstructions = new ArrayList<>();
    // Selects this routine's measurement rows registered with a TaskState schedule, whose EVENT is
    // PERIODIC or ONE_SHOT, and drops interrupted rows. The separate null test is needed because
    // NULL <> 1 is not true in SQL.
    final String sql = new StringBuilder("select ")
            .append(RoutineColumn.NAME)
            .append(", ")
            .append(RoutineColumn.MEASUREMENT)
            .append(", ")
            .append(RoutineColumn.SAVE)
            .append(" from ")
            .append("routines")
            .append(" where (")
            .append(RoutineColumn.EVENT)
            .append(" = '")
            .append(ConnectionState.PERIODIC)
            .append("' or ")
            .append(RoutineColumn.EVENT)
            .append(" = '")
            .append(ConnectionState.ONE_SHOT)
            .append("') and ")
            .append(RoutineColumn.NAME)
            .append(" = ")
            .append(sqlLiteral(routineName))
            .append("  and ")
            .append(RoutineColumn.MEASUREMENT)
            .append(" is not null")
            .append(" ")
            .append(" and (")
            .append(RoutineColumn.INTERRUPTED)
            .append(" <> 1 or ")
            .append(RoutineColumn.INTERRUPTED)
            .append(" is null );")
            .toString();
    final SQLiteDatabase db = getDatabase();
    final Cursor cursor = db.rawQuery(sql, null);
    if ((cursor.moveToFirst())) {
      do {
        final InstructionType instructionType = parseMeasurement(cursor.getString(1));
        // SAVE is stored from a boolean, so 1 means the result should be saved.
        final boolean save = cursor.getInt(2) == 1;
        // The four video test types become a PeriodicInstruction that carries Config settings and
        // the routine name. EnumSet.contains returns false for null, so an unknown measurement
        // falls through to the else branch, where it is skipped.
        if (videoTestTypes.contains(instructionType)) {
          final MeasurementSettings measurementSettings = Config.getInstance().getSettings(instructionType);
          final Monitor monitor = instructionType.init().monitor;
          final PeriodicInstruction measurement = new PeriodicInstruction(monitor, save, measurementSettings);
          measurement.routineName = routineName;
          routineInstructions.add(measurement);
        } else {
          if (instructionType != null) {
            final String name = cursor.getString(0);
            routineInstructions.add(new Instruction(name, instructionType, save));
          }
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return routineInstructions;
  }

  /**
   * Returns null for any name that is not an InstructionType constant. A null name makes valueOf
   * throw NullPointerException, which this catch does not handle.
   */
  public final InstructionType parseMeasurement(final String measurement) {
    InstructionType instructionType;
    try {
      instructionType = InstructionType.valueOf(measurement);
    } catch (IllegalArgumentException e) {
      instructionType = null;
    }
    return instructionType;
  }

  public boolean isRoutinePossiblyWaitingFor(final ConnectionState event) {
    // count(*)>0 evaluates to 1 or 0, hence the comparison with 1. It counts waiting-event rows
    // for this event whose value is 0 or 1, so a routine that is not yet waiting still makes this
    // return true.
    final String sql = new StringBuilder("select count(*)>0")
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.IS_WAITING)
            .append(" is not null AND ")
            .append(RoutineColumn.IS_WAITING)
            .append("<>'' AND ")
            .append(RoutineColumn.EVENT)
            .append("='")
            .append(event)
            .append("'")
            .toString();
    // try-with-resources closes the compiled statement even when the query throws.
    try (SQLiteStatement singleValueResponseQuery = getDatabase().compileStatement(sql)) {
      return singleValueResponseQuery.simpleQueryForLong() == 1;
    }
  }

  public List<ConnectionState> getEventsToWaitFor(final String routineName) {
    final List<ConnectionState> eventsToWaitFor = new ArrayList<>();
    final SQLiteDatabase db = getDatabase();
    // Returns the events of all of this routine's waiting rows, whether or not they are waiting
    // now. A stored name that is not a ConnectionState constant makes valueOf throw
    // IllegalArgumentException.
    final String sql = new StringBuilder("select ")
            .append(RoutineColumn.EVENT)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.NAME)
            .append("=")
            .append(sqlLiteral(routineName))
            .append(" and ")
            .append(RoutineColumn.IS_WAITING)
            .append(">=0")
            .toString();
    final Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      do {
        final ConnectionState event = ConnectionState.valueOf(cursor.getString(0));
        eventsToWaitFor.add(event);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return eventsToWaitFor;
  }

  public List<Instruction> getOverduePeriodicMeasurements() {
    final List<Instruction> overdueInstructions = new ArrayList<>();
    // Joins each row (aaa) with per-routine aggregates (bbb): the highest IS_WAITING, MEASUREMENT
    // and SAVE values. It keeps DEVICE_BOOT rows whose period is at least one minute, 60000 ms.
    // Because NULL != 1 is not true in SQL, a routine is kept only when it has waiting rows and
    // none of them is set to 1.
    final String sql =
            new StringBuilder().append("select aaa.")
                    .append(RoutineColumn.NAME.name())
                    .append(", ")
                    .append(RoutineColumn.PDC_DELAY.name())
                    .append(", ")
                    .append(RoutineColumn.PDC_PERIOD.name())
                    .append(", ")
                    .append(RoutineColumn.LAST_RUN.name())
                    .append(", ")
                    .append("periodic_measurement")
                    .append(", ")
                    .append("should_save")
                    .append(" from ")
                    .append("routines")
                    .append(" aaa ")
                    .append(" inner join ")
                    .append("   (select ")
                    .append(RoutineColumn.NAME.name())
                    .append("    , max(")
                    .append(RoutineColumn.IS_WAITING.name())
                    .append(") as ")
                    .append("waiting")
                    .append("    , max(")
                    .append(RoutineColumn.MEASUREMENT.name())
                    .append(") as ")
                    .append("periodic_measurement")
                    .append("    , max(")
                    .append(RoutineColumn.SAVE.name())
                    .append(") as ")
                    .append("should_save")
                    .append("    ")
                    .append(" from ")
                    .append("routines")
                    .append(" group by 1) bbb ")
                    .append(" on bbb.")
                    .append(RoutineColumn.NAME.name())
                    .append(" = aaa.")
                    .append(RoutineColumn.NAME.name())
                    .append("  where ")
                    .append(RoutineColumn.EVENT)
                    .append("= '")
                    .append(ConnectionState.DEVICE_BOOT)
                    .append("'")
                    .append(" AND ")
                    .append(RoutineColumn.PDC_PERIOD)
                    .append(" >= ")
                    .append(DateUtils.MINUTE_IN_MILLIS)
                    .append(" AND ")
                    .append("waiting")
                    .append(" != 1;")
                    .toString();
    final SQLiteDatabase db = getDatabase();
    final Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      do {
        final long lastRun = cursor.getLong(cursor.getColumnIndex(RoutineColumn.LAST_RUN.name()));
        final long period = cursor.getLong(cursor.getColumnIndex(RoutineColumn.PDC_PERIOD.name()));
        final long delay = cursor.getLong(cursor.getColumnIndex(RoutineColumn.PDC_DELAY.name()));
        // max(MEASUREMENT) across the routine's rows picks the measurement name stored on its
        // measurement row or rows.
        final String periodicMeasurement = cursor.getString(cursor.getColumnIndex("periodic_measurement"));
        final String routineName = cursor.getString(cursor.getColumnIndex(RoutineColumn.NAME.name()));
        final boolean shouldSave = cursor.getInt(cursor.getColumnIndex("should_save")) == 1;
        InstructionType measurement = parseMeasurement(periodicMeasurement);
        boolean overdue = isRoutineOverdue(lastRun, delay, period);
        if (overdue) {
          if (measurement != null) {
            overdueInstructions.add(new Instruction(routineName, measurement, shouldSave));
          }
        }

      } while (cursor.moveToNext());
    }
    cursor.close();
    return overdueInstructions;
  }

  /**
   * With no recorded run, the time since boot is compared with 1.5 times the delay. Otherwise the
   * time since the last run is compared with 1.5 times the period. For example, with a period of
   * 3600000 the routine is overdue once now minus lastRun exceeds 5400000.
   */
  private boolean isRoutineOverdue(long lastRunTime, long delay, long period) {
    final long now = System.currentTimeMillis();
    boolean overdue;
    if (lastRunTime == 0) {
      long bootTimeStamp;
      final String bootStampString = DeviceInfoProvider.getInstance().getBootTimestamp();
      // The first 13 characters of the boot timestamp are read as milliseconds. A shorter or
      // non-numeric string gives 0, and the time since boot then equals now.
      if (bootStampString.length() >= 13) {
        try {
          bootTimeStamp = Long.parseLong(bootStampString.substring(0, 13));
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
          bootTimeStamp = 0;
        }
      } else {
        bootTimeStamp = 0;
      }
      overdue = now - bootTimeStamp > 1.5f * delay;
    } else {
      overdue = now - lastRunTime > 1.5f * period;
    }
    return overdue;
  }

  public void setLastRun(String name, long lastRun) {
    final ContentValues values = new ContentValues();
    values.put(RoutineColumn.LAST_RUN.name(), lastRun);
    // Updates every row carrying the name, so any row can supply the value to the join in
    // getOverduePeriodicMeasurements. An unknown name changes no rows.
    getDatabase().update("routines", values, RoutineColumn.NAME + " = " + sqlLiteral(name), null);
  }

  /**
   * Receives the database handed to onUpgrade instead of calling getDatabase, because
   * SQLiteOpenHelper does not allow the database to be opened again from inside its own upgrade
   * callback.
   */
  public final void restoreLastRun(SQLiteDatabase db) {
    final Map<String, Long> lastRuns = Settings.getInstance().getLastRuns();
    for (final String routineName : lastRuns.keySet()) {
      final long lastRun = lastRuns.get(routineName);
      Long period = null;
      // If no row has a positive period, simpleQueryForLong throws SQLiteDoneException, a subclass
      // of SQLiteException. period then stays null and the routine is skipped.
      try (SQLiteStatement statement = db.compileStatement("select " + RoutineColumn.PDC_PERIOD.name() + " from " + "routines" + " where " + RoutineColumn.NAME + "=" + sqlLiteral(routineName) + " AND " + RoutineColumn.PDC_PERIOD + ">0")) {
        period = statement.simpleQueryForLong();
      } catch (SQLiteException e) {
        // No periodic entry for this routine; it is skipped.
      }
      if (period != null) {
        final ContentValues values = new ContentValues(1);
        // Stores the saved run time minus one period. For example, 1000000 with a period of 600000
        // becomes 400000.
        values.put(RoutineColumn.LAST_RUN.name(), lastRun - period);
        db.update("routines", values, RoutineColumn.NAME + " = " + sqlLiteral(routineName), null);
      }
    }
  }

  public void setRoutineWaitingState(final String routineName, final ConnectionState eventToWaitFor, final boolean waiting) {
    final ContentValues values = new ContentValues();
    values.put(RoutineColumn.IS_WAITING.name(), waiting ? 1 : 0);
    // Only waiting rows are touched. Setting waiting to true marks only the row for eventToWaitFor
    // as 1. Setting it to false resets all of the routine's waiting rows to 0 and ignores
    // eventToWaitFor. For example, with rows for A and B, setting A to waiting gives A=1 and B=0.
    getDatabase().update("routines", values, RoutineColumn.NAME + "=" + sqlLiteral(routineName) + " AND " + RoutineColumn.IS_WAITING + ">=0 " + (waiting ? new StringBuilder("AND ").append(RoutineColumn.EVENT).append("='").append(eventToWaitFor).append("'").toString() : ""), null);
  }

  public InterruptResult updateInterruptState(final ConnectionState event) {
    return updateInterruptState(event.name());
  }

  public InterruptResult updateInterruptState(final String eventName) {
    final SQLiteDatabase db = getDatabase();
    ContentValues interrupted = new ContentValues();
    interrupted.put(RoutineColumn.INTERRUPTED.name(), 1);
    // Sets INTERRUPTED to 1 on every row of the routines that have an interrupter row for this
    // event, except their uninterrupter rows, whose INTERRUPTER is 0. update returns the number of
    // rows it matched, so applying the same event again still counts those rows.
    int interruptedCount = db.update("routines", interrupted, RoutineColumn.NAME + " in (select " + RoutineColumn.NAME + " from " + "routines" + " where " + RoutineColumn.EVENT + " = " + sqlLiteral(eventName) + " AND " + RoutineColumn.INTERRUPTER + " = 1) AND " + "(" + RoutineColumn.INTERRUPTER + " <> 0 or " + RoutineColumn.INTERRUPTER + " is null)", null);
    ContentValues restored = new ContentValues();
    restored.put(RoutineColumn.INTERRUPTED.name(), 0);
    // Sets INTERRUPTED back to 0 on all rows, uninterrupter rows included, of the routines that
    // list this event as an uninterrupter. Because this runs second, it wins when one event both
    // interrupts and restores the same routine.
    int restoredCount = db.update("routines", restored, RoutineColumn.NAME + " in (select " + RoutineColumn.NAME + " from " + "routines" + " where " + RoutineColumn.EVENT + " = " + sqlLiteral(eventName) + " AND " + RoutineColumn.INTERRUPTER + " = 0) ", null);
    return new InterruptResult(interruptedCount > 0, restoredCount > 0);
  }

  /**
   * An inner, non-static class, so each instance is tied to a RoutineDatabase. Each flag is true
   * when its update matched at least one row.
   */
  public class InterruptResult {
    public final boolean interrupted;
    public final boolean restored;

    public InterruptResult(boolean interrupted, boolean restored) {
      this.interrupted = interrupted;
      this.restored = restored;
    }
  }

  public List<ConnectionState> getWaitingEvents() {
    List<ConnectionState> events = new ArrayList<>();
    final SQLiteDatabase db = getDatabase();
    // Not grouped, so an event that two routines are waiting for appears twice. A stored name that
    // is not a ConnectionState constant makes valueOf throw.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.EVENT)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.IS_WAITING).append("=1")
            .toString();
    final Cursor cursor = db.rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        final ConnectionState event = ConnectionState.valueOf(cursor.getString(0));
        events.add(event);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return events;
  }

  public List<String> getInterrupterEvents() {
    List<String> events = new ArrayList<>();
    final SQLiteDatabase db = getDatabase();
    // Returns each event that interrupts some routine once, as raw strings that are not parsed
    // into ConnectionState.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.EVENT).append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.INTERRUPTER)
            .append(" is not null ")
            .append(" and ")
            .append(RoutineColumn.INTERRUPTER)
            .append(" = 1 ")
            .append(" group by 1 ;")
            .toString();
    final Cursor cursor = db.rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        final String event = cursor.getString(0);
        events.add(event);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return events;
  }

  public List<Schedule> getUninterrupterEvents() {
    List<Schedule> events = new ArrayList<>();
    final SQLiteDatabase db = getDatabase();
    // Returns each event of the uninterrupter rows once, wrapped by the Schedule constructor that
    // takes a String.
    final String selectSql = new StringBuilder("select ")
            .append(RoutineColumn.EVENT).append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.INTERRUPTER).append(" = 0 ")
            .append(" group by 1 ;")
            .toString();
    final Cursor cursor = db.rawQuery(selectSql, null);
    if (cursor.moveToFirst()) {
      do {
        final Schedule schedule = new Schedule(cursor.getString(0));
        events.add(schedule);
      } while (cursor.moveToNext());
    }
    cursor.close();
    return events;
  }

  public List<Instruction> getRoutinesForEvent(final ConnectionState event) {
    final List<Instruction> matchingMeasurements = new ArrayList<>();
    // Returns one Instruction per matching measurement row that is not interrupted. Unlike
    // getMeasurementsForRoutine, it neither groups rows nor gives the video test types special
    // handling.
    final String sql = new StringBuilder("select ")
            .append(RoutineColumn.NAME)
            .append(", ")
            .append(RoutineColumn.MEASUREMENT)
            .append(", ")
            .append(RoutineColumn.SAVE)
            .append(" from ")
            .append("routines")
            .append(" where ")
            .append(RoutineColumn.EVENT)
            .append(" = '")
            .append(event)
            .append("' and ")
            .append(RoutineColumn.MEASUREMENT)
            .append(" is not null")
            .append(" ")
            .append(" and (")
            .append(RoutineColumn.INTERRUPTED)
            .append(" <> 1 or ")
            .append(RoutineColumn.INTERRUPTED)
            .append(" is null );").toString();
    final SQLiteDatabase db = getDatabase();
    final Cursor cursor = db.rawQuery(sql, null);
    if ((cursor.moveToFirst())) {
      do {
        final InstructionType instructionType = parseMeasurement(cursor.getString(cursor.getColumnIndex(RoutineColumn.MEASUREMENT.name())));
        if (instructionType != null) {
          final Instruction measurement = new Instruction(cursor.getString(cursor.getColumnIndex(RoutineColumn.NAME.name())),
                  instructionType,
                  cursor.getInt(cursor.getColumnIndex(RoutineColumn.SAVE.name())) == 1);
          matchingMeasurements.add(measurement);
        }
      } while (cursor.moveToNext());
    }
    cursor.close();
    return matchingMeasurements;
  }

  public long getPeriod(final String routineName) {
    // Returns the first non-null period found for the name, or -1 when there is none. A one-shot
    // routine's rows have a null period, so such a routine gives -1.
    final String sql = new StringBuilder("select ")
            .append(RoutineColumn.PDC_PERIOD.name()).append(" FROM ")
            .append("routines")
            .append(" WHERE ")
            .append(RoutineColumn.NAME.name()).append(" = ")
            .append(sqlLiteral(routineName))
            .append(" AND ")
            .append(RoutineColumn.PDC_PERIOD.name())
            .append(" IS NOT NULL LIMIT 1").toString();
    long period = -1;
    final SQLiteDatabase db = getDatabase();
    Cursor cursor = db.rawQuery(sql, null);
    if (cursor.moveToFirst()) {
      period = cursor.getLong(0);
    }
    cursor.close();
    return period;
  }

  /**
   * getMeasurementsForRoutine builds a PeriodicInstruction with Config settings for these types
   * instead of a plain Instruction.
   */
  public static EnumSet<InstructionType> videoTestTypes = EnumSet.of(
          InstructionType.CORE_X_YOUTUBE_EXOPLAYER_VIDEOTEST,
          InstructionType.CORE_X_RALTATIA_EXOPLAYER_VIDEOTEST,
          InstructionType.CORE_X_FACEBOOK_EXOPLAYER_VIDEOTEST,
          InstructionType.CORE_X_NETFLIX_EXOPLAYER_VIDEOTEST);
}
