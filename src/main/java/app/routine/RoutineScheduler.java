/*
 * Schedules and runs measurement routines that are stored in the SQLite "routines" table, reacting
 * to connectivity, permission and time events. performTasksForEvent is the central entry point: it
 * starts due uploads, sends permission-triggered routines through runTimeBasedMeasurement and
 * applies interrupt state by stopping or restarting continuous monitors and pausing schedules. It
 * then queues waiting routines on a delayed executor, runs event-triggered instructions through
 * runIfThresholdReached, and finally re-registers the event's schedules through loadEventRoutines.
 * Several maps cache database lookups per event or per routine, and they are refreshed only by
 * clearCaches, storeRoutine and removeRoutine. Duplicate runs are suppressed by strategy 1, which
 * keeps in-memory timestamps per instruction, or strategy 2, which reads the LAST_RUN column; the
 * strategy comes from remote settings.
 */
package app.routine;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;


import sdk.core.app.AppContext;
import app.config.Config;
import app.config.ConfigData;
import sdk.core.app.measurement.Instruction;
import app.measurement.continuous.ContinuousMonitor;
import app.measurement.continuous.MonitorTask;
import app.measurement.group.MonitorSet;
import app.routine.RoutineDatabase.InterruptFilter;
import app.routine.RoutineDatabase.InterruptResult;
import app.routine.RoutineDatabase.RoutineColumn;
import app.runner.InstructionRunner;
import app.schedule.Connectivity;
import app.schedule.Measurement;
import app.schedule.Permissions;
import app.schedule.Schedule;
import app.schedule.TimedRoutine;
import app.schedule.settings.Settings;
import app.sync.SyncIds;
import app.upload.Frequency;
import app.upload.UploadChecker;
import app.upload.UploadJob;
import app.upload.UploadManager;
import app.upload.UploadRunnable;
import app.upload.UploadStarter;
import app.upload.Uploads;
import app.util.Monitoring;
import sdk.core.app.prefs.SdkPreferences;

import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The constructor is private, so Holder.instance is the only instance; it is handed to
 * MeasurementsRunnable and acts as the TaskListener for routine events.
 */
public class RoutineScheduler implements TaskListener {

    public RoutineDatabase routineDatabase;
    public Settings settings;
    public Connectivity connectivity;
    /**
     * Supplies the remote duplicate settings read by runTimeBasedMeasurement and by the event
     * instruction loop in performTasksForEvent.
     */
    public final Config config;

    /**
     * Schedules loaded per event by loadEventRoutines; a missing key means not loaded yet, and an
     * empty list is cached too, so the table is not queried again until the map is cleared.
     */
    public final Map<Connectivity.ConnectionState, List<Schedule>> eventRoutineMap = new HashMap<>();
    /**
     * For each routine, the events that runTimeBasedMeasurement requires to be available, in the
     * order they are checked.
     */
    public final Map<String, List<Connectivity.ConnectionState>> routineEventMap = new HashMap<>();
    /**
     * Whether an event has interrupters, filled on the first lookup in performTasksForEvent and
     * kept until clearCaches.
     */
    public final Map<Connectivity.ConnectionState, Boolean> eventInterruptStateMap = new HashMap<>();
    /**
     * Instructions triggered directly by an event; the Instruction objects are reused on every
     * later occurrence of that event.
     */
    public final Map<Connectivity.ConnectionState, List<Instruction>> eventInstructionsMap = new HashMap<>();
    /**
     * Instructions of each routine; an empty cached list counts as a miss at the lookup in
     * runTimeBasedMeasurement, so it is read again from the database.
     */
    public final Map<String, List<Instruction>> routineInstructionsMap = new HashMap<>();
    /**
     * Whether any routine may be waiting for an event, filled on the first lookup and emptied only
     * by clearCaches.
     */
    public final Map<Connectivity.ConnectionState, Boolean> eventWaitingStateMap = new HashMap<>();
    /**
     * Enabled flag per routine, copied from settings on first use by runInstruction; clearCaches
     * does not empty this map, so a flag stays for the life of the instance.
     */
    public final Map<String, Boolean> routineConfigurationStatus = new HashMap<>();
    /**
     * Last start time per "routineName/instructionType" key, read and written only by duplicate
     * strategy 1.
     */
    public final Map<String, Long> lastRoutineRunTimesInEpochMs = new ConcurrentHashMap<>();
    /** Runs the routines that waited for an event, one event's routines after another. */
    private final ScheduledExecutorService waitingRoutinesExecutor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Gathers the shared database, settings and config singletons, and creates a Connectivity
     * owned by this scheduler.
     */
    private RoutineScheduler() {
        this.routineDatabase = RoutineDatabase.getInstance();
        this.settings = Settings.getInstance();
        this.connectivity = new Connectivity();
        this.config = Config.getInstance();
    }

    /**
     * Load into memory the routines with a particular event
     * trigger and add connectivity listeners for them.
     */
    public void loadEventRoutines(Connectivity.ConnectionState eventName) {
        // Start the continuous monitors that are not interrupted
        if (eventName == Connectivity.ConnectionState.REFRESH_BASE_ROUTINES) {
            // A refresh first starts the continuous monitors that are not interrupted; the
            // compareAndSet in startStopMonitors keeps a repeated refresh from starting a running
            // monitor twice.
            startStopMonitors(routineDatabase, InterruptFilter.NOT_INTERRUPTED);
        }

        // On a cache hit both queries are skipped, but the listeners below are still resumed on
        // every call.
        List<Schedule> routines = eventRoutineMap.get(eventName);

        if (routines == null) {
            SQLiteDatabase database = routineDatabase.getDatabase();
            routines = new ArrayList<>();

            // Selects the event-style schedules of routines on this event that are not interrupted
            // (INTERRUPTED NULL or not 1), each one once because of "group by 1". PERIODIC and
            // ONE_SHOT are left out here because they need a delay and a period, which the second
            // query reads.
            String sql = "select " + RoutineColumn.SCHEDULE + " from " + "routines" + " where "
                    + RoutineColumn.EVENT + " = '" + eventName + "' and "
                    + RoutineColumn.SCHEDULE + " is not null  and (" + RoutineColumn.INTERRUPTED
                    + " <> 1 or " + RoutineColumn.INTERRUPTED + " is null ) and " + RoutineColumn.SCHEDULE
                    + " <> '" + Connectivity.ConnectionState.PERIODIC + "' and " + RoutineColumn.SCHEDULE
                    + " <> '" + Connectivity.ConnectionState.ONE_SHOT + "' group by 1 ;";
            Cursor schedulesCursor = database.rawQuery(sql, null);
            if (schedulesCursor.moveToFirst()) {
                do {
                    // Each distinct schedule string becomes one Schedule.
                    routines.add(new Schedule(schedulesCursor.getString(0)));
                } while (schedulesCursor.moveToNext());
            }
            schedulesCursor.close();

            // Reads the name, delay and period of the timed routines on this event; readSchedules
            // appends what it builds from these rows to the same list.
            sql = "select " + RoutineColumn.NAME + ", " + RoutineColumn.PDC_DELAY + ", "
                    + RoutineColumn.PDC_PERIOD + "  from " + "routines" + " where "
                    + RoutineColumn.EVENT + " = '" + eventName + "' and ("
                    + RoutineColumn.SCHEDULE + " = '" + Connectivity.ConnectionState.PERIODIC
                    + "' OR " + RoutineColumn.SCHEDULE + " = '" + Connectivity.ConnectionState.ONE_SHOT
                    + "' )  and (" + RoutineColumn.INTERRUPTED + " <> 1 or " + RoutineColumn.INTERRUPTED
                    + " is null );";
            Cursor timedCursor = database.rawQuery(sql, null);
            routineDatabase.readSchedules(routines, timedCursor);
            timedCursor.close();

            // Stored even when empty, so an event with no routines is not queried again until the
            // cache is cleared.
            eventRoutineMap.put(eventName, routines);
        }

        // Add a connectivity listener for these routines
        for (Schedule routine : routines) {
            // Registers a listener for each schedule; this also runs on cache hits.
            connectivity.resume(routine);
        }
    }

    /**
     * Apply the settings to the routines of the given schedule type.
     */
    public final void scheduleRoutineEvents(String scheduleType) {
        // The names are looked up by the event value passed in; resetRoutines passes the PERIODIC
        // and ONE_SHOT names.
        List<String> routineNames = routineDatabase.getRoutineNamesForEvent(scheduleType);

        settings.applySettings(routineNames);
    }

    /**
     * Decides whether a time or permission triggered routine runs now, waits for an event first,
     * or is skipped as a duplicate under strategy 2.
     */
    public void runTimeBasedMeasurement(Connectivity.ConnectionState timeEvent,
                                         String routineName) {
        String tag = "runTimeBasedMeasurement() called with: event = [" + timeEvent + "], routineName = [" + routineName + "]";
        JSONObject duplicateSettings = config.configData.remoteSettings.json;
        int duplicateCheckStrategy = 0;
        try {
            // Any exception, such as a missing key, leaves strategy 0, under which
            // runIfThresholdReached runs every instruction without a check.
            duplicateCheckStrategy = duplicateSettings.getInt("duplicate_check_method");
        } catch (Exception e) {
            // keep the default
        }
        // The default threshold is 600000 ms, that is ten minutes.
        long duplicateThresholdInMs = 600000L;
        try {
            duplicateThresholdInMs = duplicateSettings.getLong("duplicate_threshold_ms");
        } catch (Exception e) {
            // keep the default
        }

        // Strategy 2 checks the whole routine once against the LAST_RUN column; strategy 1 is
        // applied later, per instruction, inside runIfThresholdReached.
        if (duplicateCheckStrategy == 2) {
            long currentTime = System.currentTimeMillis();
            tag = "shouldRunUsingDatabaseAsDuplicationMethod() called with: currentTimeMillis = [" + currentTime + "], routineDatabase = [" + routineDatabase + "], routineName = [" + routineName + "]";
            // The period only decides whether the threshold applies at all; see exceedsOneMinute.
            long measurementPeriodMs = routineDatabase.getPeriod(routineName);

            // The routine name is escaped by sqlEscapeString; String.valueOf turns a null name
            // into the text "null".
            String sqlQuery = "select "
                    + RoutineColumn.LAST_RUN.name()
                    + " FROM " + "routines"
                    + " WHERE " + RoutineColumn.NAME.name()
                    + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(routineName))
                    + " AND " + RoutineColumn.LAST_RUN.name()
                    + " IS NOT NULL";

            Cursor cursor = routineDatabase.getDatabase().rawQuery(sqlQuery, null);

            // With no stored run the value stays -1, so currentTime minus -1 exceeds any threshold
            // and the routine runs.
            long lastRunEpochMillis = -1;
            if (cursor.moveToFirst()) {
                lastRunEpochMillis = cursor.getLong(0);
            }
            cursor.close();

            // Example: period 900000 ms (15 min) is over a minute, so the threshold is 600000; a
            // last run 240000 ms ago gives 240000 < 600000 and the routine is skipped. A 30 s
            // period gives threshold 0, which skips only if the clock went backwards.
            boolean shouldIgnoreMeasurement = isThresholdReached(currentTime,
                    exceedsOneMinute(measurementPeriodMs) ? duplicateThresholdInMs : 0L,
                    lastRunEpochMillis);

            if (shouldIgnoreMeasurement) {
                tag = "Will not run routine = [" + routineName + "], threshold = [" + duplicateThresholdInMs + "] not respected";
            } else {
                tag = "Will run routine= [" + routineName + "]";
            }
            // Returning here comes before the event wait, so a skipped routine is neither marked
            // as waiting nor triggers any event.
            if (shouldIgnoreMeasurement) {
                tag = "runTimeBasedMeasurement: " + routineName + " won't run because is too early";
                return;
            }
        }

        tag = "getEventsToWaitFor() called with: routineName = [" + routineName + "]";
        // The wait list is cached per routine after the first database read.
        List<Connectivity.ConnectionState> eventsList = routineEventMap.get(routineName);
        if (eventsList == null) {
            eventsList = routineDatabase.getEventsToWaitFor(routineName);
            routineEventMap.put(routineName, eventsList);
        }
        // Stops at the first event that is not available. It marks the routine as waiting for that
        // event, triggers it and returns. The measurements run later when that event is handled in
        // performTasksForEvent.
        for (Connectivity.ConnectionState waitEvent : eventsList) {
            if (!connectivity.isAvailable(waitEvent)) {
                routineDatabase.setRoutineWaitingState(routineName, waitEvent, true);
                waitEvent.trigger();
                return;
            }
        }

        // The instruction list is cached per routine, keyed by name.
        List<Instruction> instructionsList = routineInstructionsMap.get(routineName);
        tag = "measurements from cache " + instructionsList;
        if (instructionsList == null || instructionsList.isEmpty()) {
            instructionsList = routineDatabase.getMeasurementsForRoutine(routineName);
            routineInstructionsMap.put(routineName, instructionsList);
        }
        tag = "Number of measurements to run " + instructionsList.size();
        // Under strategy 2, runIfThresholdReached falls to its last branch and runs each
        // instruction directly, because the routine check was already done above.
        for (Instruction instruction : instructionsList) {
            runIfThresholdReached(instruction, duplicateCheckStrategy, duplicateThresholdInMs);
        }
    }

    /**
     * Switch on or switch off Continuous Monitors based on whether or not they have been interrupted
     */
    public void startStopMonitors(RoutineDatabase routineDatabase, InterruptFilter interruptStatus) {
        String tag = "startStopContinuousMonitors() called with: routineDatabase = [" + routineDatabase + "], status = [" + interruptStatus + "]";
        // The parameter shadows the field of the same name; every call in this class passes the
        // field.
        List<Instruction> instructions = routineDatabase.getListenerMeasurementsFor(interruptStatus);

        for (Instruction instruction : instructions) {

            // Assumes monitorSet is a MonitorSet. Anything else throws ClassCastException.
            for (ContinuousMonitor continuousMonitor : ((MonitorSet) instruction.monitorSet).getMonitors()) {

                if (interruptStatus == InterruptFilter.NOT_INTERRUPTED) {
                    // compareAndSet from false to true lets only one caller start the monitor; a
                    // monitor already marked running goes to handleAlreadyRunning instead.
                    if (continuousMonitor.running.compareAndSet(false, true)) {
                        // The monitoring object is set before the task is posted, so the task sees
                        // it.
                        continuousMonitor.monitoring = Monitoring.instance.forContext(AppContext.context);
                        // Posting needs a looper, so the handler thread is created first when it
                        // has none.
                        if (continuousMonitor.handlerThread.getLooper() == null) {
                            continuousMonitor.createHandlerThread();
                        }
                        // The MonitorTask runs on the monitor's own handler thread, not on the
                        // caller's thread.
                        new Handler(continuousMonitor.handlerThread.getLooper()).post(new MonitorTask(continuousMonitor));
                    } else {
                        continuousMonitor.handleAlreadyRunning();
                        tag = "start() called but Already Running";
                    }
                } else if (interruptStatus == InterruptFilter.INTERRUPTED) {
                    continuousMonitor.stop();
                } else {
                    // This is thrown only once an instruction with at least one monitor is
                    // reached, so another filter with no matching monitors returns quietly.
                    throw new IllegalStateException("Status must be NOT_INTERRUPTED or INTERRUPTED for starting/stopping ContinuousMonitors");
                }
            }
        }
    }

    /**
     * Handles an event: starts the due uploads, runs the time based measurements,
     * applies interruptions and runs the measurements waiting for or triggered by the event.
     */
    @Override
    public void performTasksForEvent(Connectivity.ConnectionState connectionEvent,
                                     String routineName) {

        final Config config = Config.getInstance();
        final ConfigData configData = config.configData;

        final UploadManager uploadManager = UploadManager.InstanceHolder.instance;
        // The current config is set before isReady and before any upload, so both use it.
        uploadManager.configData = configData;

        if (uploadManager.isReady()) {
            // The started flag keeps UploadStarter from being started again on later events.
            if (!UploadStarter.Status.started) {
                UploadStarter.start();
            }
        }
        // When a daily upload is due, a new thread runs it, so the caller does not wait for the
        // network.
        if (UploadChecker.shouldUpload(configData, Uploads.getNowAsCalendar())) {
            final SyncIds syncIds = SyncIds.forPreferences(SdkPreferences.Holder.instance);
            final UploadJob uploadJob = new UploadJob(syncIds, configData);
            final Uploads.Request request = new Uploads.Request();
            request.frequency = Frequency.Period.DAILY;
            UploadRunnable runnable = new UploadRunnable(uploadJob, request);
            final Thread thread = new Thread(runnable);
            thread.start();
        }

        // EMPTY events only drive the upload checks above; no routine work follows.
        if (connectionEvent == Connectivity.ConnectionState.EMPTY) {
            return;
        }

        // Events whose class is a Permissions subtype go through runTimeBasedMeasurement; the
        // non-permission branch below skips them.
        if (Permissions.class.isAssignableFrom(connectionEvent.eventClass)) {
            runTimeBasedMeasurement(connectionEvent, routineName);
        }

        // A refresh applies interrupters that are available now, resets every measurement event
        // and retriggers events that routines are still waiting for.
        if(connectionEvent == Connectivity.ConnectionState.REFRESH_BASE_ROUTINES) {
            List<String> interruptingEvents = routineDatabase.getInterrupterEvents();

            for(String interruptingEvent : interruptingEvents) {
                if (connectivity.isEventAvailable(interruptingEvent)) {
                    routineDatabase.updateInterruptState(interruptingEvent);
                }
            }

            // A set collects every constant whose non-null event class is a Measurement subtype,
            // and each one is reset.
            Set<Connectivity.ConnectionState> measurementEvents = new HashSet<>();

            for (Connectivity.ConnectionState event : Connectivity.ConnectionState.values()) {
                Class eventClass = event.eventClass;
                if (eventClass != null && Measurement.class.isAssignableFrom(eventClass)) {
                    measurementEvents.add(event);
                }
            }

            for (Connectivity.ConnectionState measurementEvent : measurementEvents) {
                measurementEvent.reset();
            }

            // Events recorded in the database as awaited are triggered again so the waiting
            // routines can proceed.
            List<Connectivity.ConnectionState> eventsToTrigger = routineDatabase.getWaitingEvents();

            for (Connectivity.ConnectionState toBeTriggered : eventsToTrigger) {
                toBeTriggered.trigger();
            }
        }


        // A null value means a cache miss; the database answer is stored as a Boolean for later
        // events.
        Boolean eventInterrupters = eventInterruptStateMap.get(connectionEvent);
        if (eventInterrupters == null) {
            eventInterrupters = routineDatabase.eventHasInterrupters(connectionEvent);
            eventInterruptStateMap.put(connectionEvent, eventInterrupters);
        }

        if (eventInterrupters) {
            // Look for interrupters or interrupted routines  making use of data returned by this event
            InterruptResult interruptResult = routineDatabase.updateInterruptState(connectionEvent);

            boolean interrupted = interruptResult.interrupted;
            boolean restored = interruptResult.restored;

            // Newly interrupted routines get their monitors stopped and their schedules paused.
            if (interrupted) {
                // Stop Continuous Monitors that have been interrupted
                startStopMonitors(routineDatabase, InterruptFilter.INTERRUPTED);

                SQLiteDatabase database = routineDatabase.getDatabase();
                List<Schedule> interruptedRoutines = new ArrayList<>();
                // Unregister schedules for routines that have been interrupted
                String sql = "select " + RoutineColumn.SCHEDULE + " from " + "routines"
                        + " where " + RoutineColumn.SCHEDULE + " is not null  and " + RoutineColumn.SCHEDULE
                        + " <>'" + Connectivity.ConnectionState.PERIODIC.name() +"' group by "
                        + RoutineColumn.SCHEDULE + " having min(" + RoutineColumn.INTERRUPTED + ") = 1 ;";

                Cursor schedulesCursor = database.rawQuery(sql, null);
                if (schedulesCursor.moveToFirst()) {
                    do {
                        interruptedRoutines.add(new Schedule(schedulesCursor.getString(0)));
                    } while (schedulesCursor.moveToNext());
                }
                schedulesCursor.close();

                // Interrupted periodic routines are listed individually with delay and period, so
                // each timer is paused as its own TimedRoutine.
                sql = "select " + RoutineColumn.NAME + ", " + RoutineColumn.PDC_DELAY + ", "
                        + RoutineColumn.PDC_PERIOD + "  from " + "routines"
                        + " where " + RoutineColumn.SCHEDULE + " is not null  and "
                        + RoutineColumn.SCHEDULE + " ='" + Connectivity.ConnectionState.PERIODIC.name()
                        + "' and " + RoutineColumn.INTERRUPTED + " = 1 ;";

                Cursor cursor = database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        interruptedRoutines.add(new TimedRoutine(cursor.getString(0),
                                cursor.getLong(1),
                                cursor.getLong(2)));
                    } while (cursor.moveToNext());
                }
                cursor.close();

                for (Schedule routine : interruptedRoutines) {
                    connectivity.pause(routine);
                }

                // These schedules are resumed after the pauses, so a schedule that appears in both
                // lists ends up resumed.
                List<Schedule> uninterrupterEvents = routineDatabase.getUninterrupterEvents();
                for (Schedule uninterrupterEvent : uninterrupterEvents) {
                    connectivity.resume(uninterrupterEvent);
                }
            }

            // When both flags are set, monitors are first stopped and then restarted here;
            // compareAndSet skips those still running.
            if (restored) {
                startStopMonitors(routineDatabase, InterruptFilter.NOT_INTERRUPTED);
            }
        }

        // Delayed events that are available now get their interrupt state updated and their
        // routines loaded.
        if(connectionEvent == Connectivity.ConnectionState.REFRESH_BASE_ROUTINES) {
            List<String> delayedEvents = routineDatabase.getDelayedEvents();

            for (String delayedEvent : delayedEvents) {
                if (connectivity.isEventAvailable(delayedEvent)) {
                    routineDatabase.updateInterruptState(delayedEvent);
                    // valueOf throws IllegalArgumentException for a string that names no
                    // ConnectionState constant.
                    loadEventRoutines(Connectivity.ConnectionState.valueOf(delayedEvent));
                }
            }

            // Overdue periodic routines go through runTimeBasedMeasurement, so the strategy 2
            // check and the wait for events apply to them too.
            List<Instruction> instructions = RoutineDatabase.getInstance().getOverduePeriodicMeasurements();

            for (Instruction instruction : instructions) {
                // Only the routine name is used, so a routine with several overdue instructions
                // calls runTimeBasedMeasurement once per instruction; under strategy 2 the
                // LAST_RUN written by the first run can skip the later calls.
                String name = instruction.routineName;
                runTimeBasedMeasurement(Connectivity.ConnectionState.PERIODIC, name);
            }
        }

        // Permission events were already handled through runTimeBasedMeasurement above.
        if (!Permissions.class.isAssignableFrom(connectionEvent.eventClass)) {
            //Run instructions that are waiting for this event

            Boolean isWaitingFor = eventWaitingStateMap.get(connectionEvent);
            // A null value means a cache miss; the answer is cached per event.
            if (isWaitingFor == null) {
                isWaitingFor = routineDatabase.isRoutinePossiblyWaitingFor(connectionEvent);
                eventWaitingStateMap.put(connectionEvent, isWaitingFor);
            }

            // Determine if there any measurements waiting for this event (which isn't also a permission trigger)
            if (isWaitingFor) {
                // Work out which routines are waiting for this event
                List<String> routinesWaiting = routineDatabase.getRoutinesWaitingForEvent(connectionEvent);
                // Waiting flags are cleared now, before the delayed run is scheduled.
                for (String routine : routinesWaiting) {
                    routineDatabase.setRoutineWaitingState(routine, connectionEvent, false);
                }

                // The runnable receives this scheduler, the waiting routine names and the event.
                MeasurementsRunnable task = new MeasurementsRunnable(this, routinesWaiting, connectionEvent);
                // The waiting routines run on the kept executor two seconds after this call.
                waitingRoutinesExecutor.schedule(task, 2, TimeUnit.SECONDS);
            }

            // The list comes from the cache, so the same Instruction objects are reused across
            // events.
            List<Instruction> instructions = eventInstructionsMap.get(connectionEvent);
            if (instructions == null) {
                instructions = routineDatabase.getRoutinesForEvent(connectionEvent);
                eventInstructionsMap.put(connectionEvent, instructions);
            }

            // The same keys and defaults as in runTimeBasedMeasurement are read again on every
            // event.
            JSONObject duplicateSettings = this.config.configData.remoteSettings.json;

            int duplicateCheckStrategy = 0;
            try {
                duplicateCheckStrategy = duplicateSettings.getInt("duplicate_check_method");
            } catch (Exception e) {
                // keep the default
            }
            long duplicateThreshold = 600000L;
            try {
                duplicateThreshold = duplicateSettings.getLong("duplicate_threshold_ms");
            } catch (Exception e) {
                // keep the default
            }

            for (Instruction instruction : instructions) {
                // The timestamp is reset to -1 before each run because the cached Instruction is
                // reused on every occurrence of the event.
                instruction.timestamp = -1;
                runIfThresholdReached(instruction, duplicateCheckStrategy, duplicateThreshold);
            }
        }

        // Load the routines scheduled on this event
        loadEventRoutines(connectionEvent);
    }

    @Override
    public void resetRoutines() {
        // Monitors are stopped before the rows are deleted, while their instructions can still be
        // looked up.
        List<Instruction> instructions = routineDatabase.getListenerMeasurements("");
        for (Instruction instruction : instructions) {
            for (ContinuousMonitor monitor : ((MonitorSet) instruction.monitorSet).getMonitors()) {
                monitor.stop();
            }
        }
        SQLiteDatabase database = routineDatabase.getDatabase();
        // Every routine row is deleted, and VACUUM then rebuilds the database file to reclaim the
        // freed space.
        database.execSQL("delete from routines");
        database.execSQL("vacuum;");
        // Caches are cleared so that no lookup returns data from the deleted rows.
        clearCaches();

        scheduleRoutineEvents(Connectivity.ConnectionState.PERIODIC.name());
        scheduleRoutineEvents(Connectivity.ConnectionState.ONE_SHOT.name());
    }

    @Override
    public void stopReceivers() {
        // Cancels the one-shot and periodic timers only; the routine rows are left as they are.
        OneShotReceiver.getInstance().cancelAll();
        PeriodicReceiver.getInstance().cancelAll();
    }

    /**
     * This method flushes the state of all caches being used.
     */
    public void clearCaches() {
        routineInstructionsMap.clear();
        eventWaitingStateMap.clear();
        eventInstructionsMap.clear();
        eventRoutineMap.clear();
        eventInterruptStateMap.clear();
        routineEventMap.clear();
        // Emptying the run times means strategy 1 runs the next instruction of each key without a
        // check.
        lastRoutineRunTimesInEpochMs.clear();
    }

    @Override
    public void removeRoutine(String name) {

        // The routine's schedules are paused first, before its rows are deleted.
        for (Schedule routine : routineDatabase.getSchedulesForRoutine(name)) {
            connectivity.pause(routine);
        }

        final SQLiteDatabase database = routineDatabase.getDatabase();
        String sql = "delete from " + "routines" + " where "
                + RoutineColumn.NAME + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(name));
        database.execSQL(sql);

        // Caches keyed by routine name drop only this routine's entries.
        routineInstructionsMap.remove(name);
        routineEventMap.remove(name);
        // The whole event caches are cleared, because the removed routine's schedules and
        // instructions may be listed under any event.
        eventRoutineMap.clear();
        eventInstructionsMap.clear();
    }

    @Override
    public void removeRoutines(List<String> routineNames) {
        // Each name goes through removeRoutine, so the event caches are cleared once per name.
        for (String name : routineNames) {
            removeRoutine(name);
        }
    }

    @Override
    public void removeAllJobs() {

        // Jobs are cancelled only on API 26 (O) and above; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            JobScheduler jobScheduler = AppContext.context.getSystemService(JobScheduler.class);
            // getAllPendingJobs returns the app's own pending jobs, and every one of them is
            // cancelled.
            List<JobInfo> jobInfoList = jobScheduler.getAllPendingJobs();
            for (JobInfo jobInfo : jobInfoList) {
                jobScheduler.cancel(jobInfo.getId());
            }
        }

    }

    @Override
    public void initialiseSdk(int dataCollectionMethod) {

        // Delegates to the shared SdkInitializer with the given collection method.
        SdkInitializer initialiser = SdkInitializer.InstanceHolder.instance;

        initialiser.initialise(dataCollectionMethod);
    }

    /**
     * Register a routine and flush the caches.
     */
    @Override
    public void storeRoutine(Routine routine) {
        routineDatabase.registerRoutine(routine);
        // Caches are cleared so the new routine's schedules, events and instructions are read on
        // the next lookups.
        clearCaches();
    }

    /**
     * Run a provided instruction
     */
    public void runInstruction(Instruction instruction) {

        String routine = instruction.routineName;
        boolean routineEnabled;

        // The enabled flag is read from settings once per routine, and later calls use the stored
        // value.
        if (routineConfigurationStatus != null && routineConfigurationStatus.containsKey(routine)) {
            routineEnabled = routineConfigurationStatus.get(routine);
        } else {
            routineEnabled = settings.isRoutineEnabled(routine);
            routineConfigurationStatus.put(routine, routineEnabled);
        }

        // Only enabled routines store the last-run time that strategy 2 reads and run the
        // instruction.
        if (routineEnabled) {
            routineDatabase.setLastRun(routine, System.currentTimeMillis());
            // The instruction runs synchronously on the calling thread.
            InstructionRunner runner = new InstructionRunner(instruction);
            runner.run();
        }
    }

    /**
     * Dispatches on the strategy: 0, and any value other than 1, run the instruction at once,
     * while 1 first checks the in-memory time of the last start of the same instruction.
     */
    public void runIfThresholdReached(final Instruction instruction,
                                      int duplicateCheckStrategy,
                                      long duplicateThreshold) {

        String tag = "run() called with: instruction = [" + instruction + "]" +
                " From thread: " +
                " isMainThread [" + (Looper.myLooper() == Looper.getMainLooper()) + "]";

        // A null instruction or a null monitor set is dropped without running.
        if (instruction != null && instruction.monitorSet != null) {
            if (duplicateCheckStrategy == 0) {
                runInstruction(instruction);
            } else if (duplicateCheckStrategy == 1) {
                long currentTime = System.currentTimeMillis();

                String routineName = instruction.routineName;

                long routinePeriodInMs = 0;

                // The period of the first timed schedule of the routine
                for(Schedule routine : routineDatabase.getSchedulesForRoutine(routineName)) {
                    if(routine instanceof TimedRoutine) {
                        // Without a timed schedule the period stays 0, which gives a threshold of
                        // 0.
                        routinePeriodInMs = ((TimedRoutine) routine).periodMs;
                        break;
                    }
                }

                // The check is strictly greater, so a period of exactly 60000 ms gets threshold 0.
                boolean isDurationSignificant = exceedsOneMinute(routinePeriodInMs);
                boolean shouldIgnoreMeasurement = false;
                // Keys join the routine name and the instruction type, so different types of one
                // routine are tracked separately, while the same type shares one entry.
                String instructionKey = routineName + "/" + instruction.type;
                Long lastTimeMeasured = lastRoutineRunTimesInEpochMs.get(instructionKey);
                // The first run for a key has no stored time and is never skipped.
                if (lastTimeMeasured != null) {
                    long thresholdDuration = 0;
                    if (isDurationSignificant) {
                        thresholdDuration = duplicateThreshold;
                    }
                    // Example: period 900000 ms, threshold 600000, last start 180000 ms ago gives
                    // 180000 < 600000, so the run is skipped.
                    shouldIgnoreMeasurement = isThresholdReached(currentTime, thresholdDuration, lastTimeMeasured);
                    if (shouldIgnoreMeasurement) {
                        tag = "Routine = [" + instruction.routineName + " with threshold = [" + duplicateThreshold + "] ==> not reached";
                    }
                }
                if (!shouldIgnoreMeasurement) {
                    // The time is stored per instruction of the routine before the run, so a
                    // second call for the same instruction during the run already falls within
                    // the threshold.
                    lastRoutineRunTimesInEpochMs.put(instructionKey, currentTime);
                    runInstruction(instruction);
                } else {
                    tag = "Will not run instruction = [" + instruction + "] ==> threshold not reached";
                }

            } else {
                // Strategy 2 and unknown values end here; strategy 2 was already checked per
                // routine in runTimeBasedMeasurement.
                runInstruction(instruction);
            }
        } else {
            tag = "Will not run instruction = [" + instruction + "] ==> Invalid instruction";
        }
    }

    public boolean exceedsOneMinute(long periodInMs) {
        // DateUtils.MINUTE_IN_MILLIS is 60000, so 60001 ms and above count as exceeding.
        return periodInMs > DateUtils.MINUTE_IN_MILLIS;
    }

    public final boolean isThresholdReached(long currentTimeInEpochMs,
                                            long thresholdTimeInMs,
                                            long lastRoutineRunTimeInEpochMs) {
        // Returns true when the run is too soon, meaning the elapsed time is below the threshold;
        // for example 1000 - 400 = 600 < 700 gives true. With threshold 0 it is true only when the
        // current time is before the last run.
        return currentTimeInEpochMs - lastRoutineRunTimeInEpochMs < thresholdTimeInMs;
    }


    // Holds the lazily created singleton


    public static class Holder {
        /**
         * The JVM creates the instance when Holder is first initialised, and class initialisation
         * is thread-safe, so every caller gets the same object.
         */
        public static final RoutineScheduler instance = new RoutineScheduler();
    }
}
