/*
 * Exercises the routine scheduler end to end. Routines are stored as several rows in the routines
 * table, events are raised through performTasksForEvent, alarms are armed for periodic and
 * one-shot schedules, and the connectivity listener turns broadcasts into events. The tests also
 * cover interrupters that pause and restore routines, the duplicate-check strategies taken from
 * remote settings, removal and reset, SDK startup and the due upload. The scheduler, the database,
 * the Connectivity statics, both receivers' routine sets, MonitorSet.registered and the remote
 * settings are all process-wide. setUp clears each of them so that counts and lookups only see
 * what the current test stored. Routines measure by running the Wi-Fi probe, so the shadowed
 * network and the location permission decide what gets recorded.
 */
package app.schedule;

import static app.schedule.Connectivity.ConnectionState.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.config.Config;
import app.config.ConfigData;
import app.config.SdkSettings;
import app.device.state.WifiOnOffAction;
import app.interrupt.Interrupter;
import app.measurement.continuous.ContinuousMonitor;
import app.measurement.group.MonitorSet;
import app.routine.Routine;
import app.routine.RoutineDatabase;
import app.routine.RoutineScheduler;
import app.schedule.Connectivity.ConnectionState;
import app.sdk.SdkBootstrap;
import app.upload.UploadStarter;
import app.upload.Uploads;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.Instruction;
import sdk.core.app.measurement.InstructionType;
import sdk.core.app.measurement.state.EventStore;
import sdk.core.app.prefs.SdkPreferences;
import server.SpeedTestServer;

@RunWith(RobolectricTestRunner.class)
public class RoutinesTest {
    /**
     * One hour in milliseconds. It is the period of every periodic routine here, and LAST_RUN
     * values are shifted back by multiples of it.
     */
    private static final long HOUR = 3_600_000L;
    private Application app;
    private RoutineScheduler s;
    private RoutineDatabase db;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppContext.context = app;
        // The static instance is nulled before getInstance, so the database object from an earlier
        // test is not reused against this test's application.
        RoutineDatabase.instance = null;
        db = RoutineDatabase.getInstance();
        s = RoutineScheduler.Holder.instance;
        // The scheduler is a singleton and keeps its database reference, its caches and its
        // configuration status across tests, so all three are replaced or cleared here.
        s.routineDatabase = db;
        s.clearCaches();
        s.routineConfigurationStatus.clear();
        // The listened states, the receiver, the last state and the receivers' routine sets are
        // static, and assertions such as contains or alarm counts would otherwise see earlier
        // tests' registrations.
        Connectivity.listened.clear();
        Connectivity.receiver = null;
        Connectivity.last = null;
        PeriodicReceiver.getInstance().routines.clear();
        OneShotReceiver.getInstance().routines.clear();
        MonitorSet.registered.clear();
        // An empty settings object gives the default strategy. duplicateCheckStrategies relies on
        // that default being method 0, which always runs.
        strategy("{}");
    }

    private void strategy(String json) throws Exception {
        // Replaces the whole remote settings object, so a later call drops any key it does not
        // repeat.
        Config.getInstance().configData.remoteSettings = new ConfigData.RemoteSettings(new JSONObject(json));
    }

    private static List<ConnectionState> of(ConnectionState... states) {
        return Arrays.asList(states);
    }

    private Routine periodic(String name, List<ConnectionState> waiting, Interrupter... interrupters) {
        // The routine starts on DEVICE_BOOT with HOUR as its period, which is read back as
        // periodMs. waiting lists the states it must wait for, read back through
        // getEventsToWaitFor. Its save flag is off.
        return new Routine(name, InstructionType.WIFI_ON_OFF, new PeriodicTask(DEVICE_BOOT, 60000, HOUR, waiting), false, Arrays.asList(interrupters));
    }

    private Routine multi(String name, List<ConnectionState> states, boolean save, Interrupter... interrupters) {
        // The routine runs on every listed state. The save flag is set by the caller.
        return new Routine(name, InstructionType.WIFI_ON_OFF, new MultiSchedule(states), save, Arrays.asList(interrupters));
    }

    private long q(String sql) {
        // Runs a one-value query against the routine database and returns the first column of the
        // first row as a long.
        return DatabaseUtils.longForQuery(db.getDatabase(), sql, null);
    }

    private long lastRun(String name) {
        // Takes the maximum because one routine spans several rows (schedule, wait and
        // measurement), and only some of them carry a LAST_RUN.
        return q("select max(LAST_RUN) from routines where NAME='" + name + "'");
    }

    private int alarms() {
        // Each periodic or one-shot routine that has been loaded holds exactly one alarm, so this
        // count shows how many time-based schedules are armed.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
    }

    /** Location allowed (the Wi-Fi probe reads the network), on Wi-Fi or on mobile data. */
    private void network(boolean wifi) {
        // With fine location granted, the Wi-Fi probe reads the network instead of skipping and
        // reporting EMPTY.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int type = wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Live threads of executors made with the default thread names. */
    private static long poolThreads() {
        // Executors' default thread factory names its threads "pool-N-thread-M", so this counts
        // the live threads of such executors. A rise in the count means a new pool was started.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    /** Waits up to 15 s for other threads (slow runners), then asserts. */
    private static void assertSoon(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms until the condition holds or 15 s pass. The final assertTrue turns a
        // timeout into a failure with no extra branch.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void storeRoutineWritesRowsAndRefreshResumesSchedules() {
        // The routine is periodic and waits for WIFI_CONNECTED, which adds a wait row on top of
        // its schedule and measurement rows.
        s.storeRoutine(periodic("p", of(WIFI_CONNECTED)));
        for (long delay : new long[]{1000, 5000}) // the second registration replaces the first
            s.storeRoutine(new Routine("o", InstructionType.WIFI_ON_OFF, new OneShotTask(DEVICE_BOOT, delay, of()), true, Collections.emptyList()));
        s.storeRoutine(multi("m", of(WIFI_CONNECTED, WIFI_DISCONNECTED), false));

        // schedule + wait + measurement rows; schedule + measurement; two states x (schedule + measurement)
        assertEquals(3, q("select count(*) from routines where NAME='p'"));
        assertEquals(2, q("select count(*) from routines where NAME='o'"));
        assertEquals(4, q("select count(*) from routines where NAME='m'"));
        // The schedule row is read back as a TimedRoutine that keeps the one-hour period.
        assertEquals(HOUR, ((TimedRoutine) db.getSchedulesForRoutine("p").get(0)).periodMs);
        // The stored delay is 5000, from the second registration, which confirms that the first
        // one was replaced rather than kept alongside it.
        assertEquals(5000, ((DelayRoutine) db.getSchedulesForRoutine("o").get(0)).delayMs);
        assertEquals(of(WIFI_CONNECTED), db.getEventsToWaitFor("p"));
        // Only "m" runs on WIFI_DISCONNECTED; the WIFI_CONNECTED wait of "p" is not an event
        // routine.
        assertEquals(1, db.getRoutinesForEvent(WIFI_DISCONNECTED).size());

        // The refresh re-arms what was stored: one alarm each for "p" and "o", their names in the
        // matching receivers, and "m"'s two states in the connectivity listener.
        s.performTasksForEvent(REFRESH_BASE_ROUTINES, null);
        assertEquals(2, alarms());
        assertTrue(PeriodicReceiver.getInstance().routines.contains("p"));
        assertTrue(OneShotReceiver.getInstance().routines.contains("o"));
        assertTrue(Connectivity.listened.containsAll(of(WIFI_CONNECTED, WIFI_DISCONNECTED)));
    }

    @Test
    public void eventRunsItsRoutinesAndWaitingRoutinesRunWhenTheirEventComes() throws Exception {
        // On mobile data the Wi-Fi probe reports NETWORK_CONNECTION_TYPE 0, which is TYPE_MOBILE.
        network(false);
        s.storeRoutine(multi("m", of(WIFI_DISCONNECTED), true));
        s.storeRoutine(multi("off", of(WIFI_DISCONNECTED), true));
        // A false entry under the routine's name in routine_settings disables that routine.
        app.getSharedPreferences("routine_settings", 0).edit().putBoolean("off", false).commit();
        s.storeRoutine(periodic("w", of(WIFI_CONNECTED)));

        s.performTasksForEvent(WIFI_DISCONNECTED, null);
        assertTrue(lastRun("m") > 0);
        assertNull("a disabled routine does not run", lastEvent("off"));
        List<ContentValues> events = EventStore.getInstance().getEvents();
        // Because "m" was stored with save on, its run adds an event whose data JSON names the
        // routine and holds the probe's values.
        String event = events.get(events.size() - 1).getAsString("data");
        assertTrue(event, event.contains("\"routine\":\"m\"") && event.contains("\"NETWORK_CONNECTION_TYPE\":0"));
        s.removeRoutine("m");
        s.performTasksForEvent(WIFI_DISCONNECTED, null);
        // The event list is unchanged, so the event after removal recorded nothing for "m".
        assertEquals("a removed routine does not run", events.size(), EventStore.getInstance().getEvents().size());

        // "w" waits for WIFI_CONNECTED while the device is on mobile data, so its PERIODIC run
        // leaves LAST_RUN at 0 and only sets IS_WAITING.
        s.performTasksForEvent(PERIODIC, "w");
        assertEquals(0, lastRun("w"));
        assertEquals(1, q("select max(IS_WAITING) from routines where NAME='w'"));
        // An unknown routine name is ignored and no row is created for it.
        s.performTasksForEvent(PERIODIC, "missing");
        assertEquals(0, q("select count(*) from routines where NAME='missing'"));

        // The triggered event comes through the connectivity listener.
        network(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the connectivity receiver, which raises
        // WIFI_CONNECTED. The waiting routine then runs on another thread, which is why assertSoon
        // is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertSoon(() -> lastRun("w") > 0);
        assertEquals(0, q("select max(IS_WAITING) from routines where NAME='w'"));

        // A second wait runs on the same thread, none is added.
        db.setLastRun("w", 0);
        // Resetting LAST_RUN and the waiting flag directly rebuilds the waiting state without
        // raising another PERIODIC event.
        db.setRoutineWaitingState("w", WIFI_CONNECTED, true);
        // Taken before the event so the comparison only counts threads that this run might start.
        long threads = poolThreads();
        s.performTasksForEvent(WIFI_CONNECTED, null);
        assertSoon(() -> lastRun("w") > 0);
        assertEquals(threads, poolThreads());
    }

    /** The newest recorded event of a routine. */
    private static JSONObject lastEvent(String routine) throws Exception {
        List<ContentValues> events = EventStore.getInstance().getEvents();
        for (int i = events.size() - 1; i >= 0; i--) {
            JSONObject event = new JSONObject(events.get(i).getAsString("data"));
            if (routine.equals(event.optString("routine"))) return event;
        }
        return null;
    }

    @Test
    public void speedAndDeviceReportRoutinesRecordWhatTheyMeasure() throws Exception {
        // Port 0 lets the server take any free port, and url() gives the address the speed routine
        // uses.
        SpeedTestServer server = new SpeedTestServer(0);
        SdkSettings settings = Config.getInstance().settings;
        settings.speedTestServer = server.url();
        // The upload size is the byte count the server is expected to have received.
        settings.uploadBytes = 300_000;
        network(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Operator");
        for (String name : new String[]{"SPEED", "CORE_X_REPORT"})
            s.storeRoutine(new Routine(name, InstructionType.valueOf(name), new MultiSchedule(of(WIFI_CONNECTED)), true, Collections.emptyList()));

        s.performTasksForEvent(WIFI_CONNECTED, null);
        // The server is stopped before its uploaded count is read, after the event has finished
        // measuring.
        server.stop();
        assertEquals(300_000, server.uploaded);
        JSONObject speed = lastEvent("SPEED");
        assertTrue(speed.getDouble("SPEED_PING_MS") > 0 && speed.getDouble("SPEED_DOWNLOAD_MBPS") > 0 && speed.getDouble("SPEED_UPLOAD_MBPS") > 0);
        JSONObject report = lastEvent("CORE_X_REPORT");
        assertTrue(report.getBoolean("NETWORK_CONNECTED"));
        // The operator name set on the shadow TelephonyManager comes back in the device report.
        assertEquals("Operator", report.getString("CELL_OPERATOR"));
    }

    @Test
    public void refreshInterruptsRetriggersWaitsAndRunsOverdueRoutines() {
        network(false);
        // "i" runs on WIFI_CONNECTED and has an interrupter raised by WIFI_DISCONNECTED, the state
        // the device is in right now.
        s.storeRoutine(multi("i", of(WIFI_CONNECTED), false, new Interrupter(WIFI_DISCONNECTED, of(WIFI_CONNECTED))));
        s.storeRoutine(periodic("late", of(WIFI_DISCONNECTED)));
        // With a one-hour period, a LAST_RUN two hours back makes "late" overdue by an hour. Its
        // WIFI_DISCONNECTED wait already holds on mobile data.
        db.setLastRun("late", System.currentTimeMillis() - 2 * HOUR);
        s.storeRoutine(new Routine("w", InstructionType.WIFI_ON_OFF, new OneShotTask(DEVICE_BOOT, 60000, of(WIFI_CONNECTED)), false, Collections.emptyList()));
        db.setRoutineWaitingState("w", WIFI_CONNECTED, true);

        // A single refresh checks interrupters against the current state, runs overdue routines
        // and re-registers waits.
        s.performTasksForEvent(REFRESH_BASE_ROUTINES, null);
        assertEquals(1, q("select max(INTERRUPTED) from routines where NAME='i'"));
        // The refresh marks "i" as interrupted and takes it out of the WIFI_CONNECTED event
        // routines.
        assertTrue(db.getRoutinesForEvent(WIFI_CONNECTED).isEmpty());
        // "late" ran during the refresh, within the last minute.
        assertTrue(lastRun("late") > System.currentTimeMillis() - 60000);
        // "w" still waits for WIFI_CONNECTED, so it does not run, but the listener is armed for
        // that state again.
        assertEquals(0, lastRun("w"));
        assertTrue(Connectivity.listened.contains(WIFI_CONNECTED));
    }

    @Test
    public void interrupterPausesTheRoutineAndUninterrupterRestoresIt() {
        // The interrupter pauses on WIFI_DISCONNECTED and waits for WIFI_CONNECTED to restore.
        Interrupter wifiOff = new Interrupter(WIFI_DISCONNECTED, of(WIFI_CONNECTED));
        Instruction probe = new Instruction("", InstructionType.WIFI_ON_OFF, false);
        // A Wi-Fi probe with a 60000 ms delay becomes the step of a continuous monitor that runs
        // until it is stopped.
        probe.monitorSet = new WifiOnOffAction() { @Override public int getDelay() { return 60000; } };
        ContinuousMonitor monitor = new ContinuousMonitor(probe);
        s.storeRoutine(new Routine("cm", new MonitorSet(InstructionType.SPEED, Collections.singletonList(monitor)),
                new MultiSchedule(of(DEVICE_BOOT)), false, Arrays.asList(wifiOff)));
        s.storeRoutine(periodic("pi", of(), wifiOff));
        // Loading DEVICE_BOOT arms the periodic alarm of "pi". "cm" only runs on the event and
        // holds no alarm.
        s.loadEventRoutines(DEVICE_BOOT);
        assertEquals(1, alarms());
        s.performTasksForEvent(REFRESH_BASE_ROUTINES, null);
        // After the refresh the monitor of "cm" is running.
        assertTrue(monitor.running.get());

        // WIFI_DISCONNECTED stops the monitor, cancels the alarm of "pi", drops it from the
        // periodic receiver and marks its rows interrupted.
        s.performTasksForEvent(WIFI_DISCONNECTED, null);
        assertFalse(monitor.running.get());
        assertEquals(0, alarms());
        assertFalse(PeriodicReceiver.getInstance().routines.contains("pi"));
        // Taking the minimum over the rows with a null or 1 INTERRUPTER shows that every one of
        // them is marked interrupted.
        assertEquals(1, q("select min(INTERRUPTED) from routines where NAME='pi' and (INTERRUPTER is null or INTERRUPTER=1)"));
        assertTrue(Connectivity.listened.contains(WIFI_CONNECTED));

        // WIFI_CONNECTED clears the interrupted flag, but the alarm comes back only with the next
        // refresh.
        s.performTasksForEvent(WIFI_CONNECTED, null);
        assertEquals(0, q("select max(INTERRUPTED) from routines where NAME='pi'"));
        s.performTasksForEvent(REFRESH_BASE_ROUTINES, null);
        assertTrue(PeriodicReceiver.getInstance().routines.contains("pi"));
        // Stops the monitor so it does not keep running after the test.
        monitor.stop();
    }

    @Test
    public void duplicateCheckStrategies() throws Exception {
        s.storeRoutine(periodic("d", of()));
        // A LAST_RUN of 1 lets any later run be told apart by a larger value.
        db.setLastRun("d", 1);
        s.performTasksForEvent(PERIODIC, "d");
        assertTrue("0 always runs", lastRun("d") > 1);

        strategy("{\"duplicate_check_method\":1,\"duplicate_threshold_ms\":600000}");
        // A second measurement row gives "d" a CORE_X_REPORT instruction with save on, so its run
        // leaves an event.
        db.getDatabase().execSQL("insert into routines (NAME, EVENT, MEASUREMENT, SAVE) values ('d', 'PERIODIC', 'CORE_X_REPORT', 1)");
        // Clearing the caches makes the scheduler read the new row and the new settings.
        s.clearCaches();
        s.performTasksForEvent(PERIODIC, "d");
        assertTrue("1 runs each instruction of the routine", lastEvent("d") != null);
        // LAST_RUN is 1 here, far older than the 600000 ms threshold, yet the run is skipped, so
        // method 1 does not measure the threshold from LAST_RUN.
        db.setLastRun("d", 1);
        s.performTasksForEvent(PERIODIC, "d");
        assertEquals("1 skips a run within the threshold", 1, lastRun("d"));

        strategy("{\"duplicate_check_method\":2,\"duplicate_threshold_ms\":600000}");
        // Method 2 compares against LAST_RUN. One second ago falls within the threshold, so the
        // run is skipped and LAST_RUN is unchanged.
        long recent = System.currentTimeMillis() - 1000;
        db.setLastRun("d", recent);
        s.performTasksForEvent(PERIODIC, "d");
        assertEquals("2 skips a run after a recent LAST_RUN", recent, lastRun("d"));
        // 700000 ms before the recent time is past the 600000 ms threshold, so the routine runs
        // and LAST_RUN moves forward.
        db.setLastRun("d", recent - 700000);
        s.performTasksForEvent(PERIODIC, "d");
        assertTrue("2 runs once the threshold passed", lastRun("d") >= recent);
    }

    @Test
    public void removeResetAndStopJobs() throws Exception {
        s.storeRoutine(periodic("a", of()));
        s.storeRoutine(new Routine("b", InstructionType.WIFI_ON_OFF, new OneShotTask(DEVICE_BOOT, 1000, of()), false, Collections.emptyList()));
        s.storeRoutine(multi("c", of(WIFI_CONNECTED), false));
        s.loadEventRoutines(DEVICE_BOOT);
        // "a" and "b" hold one alarm each, while the event-only "c" holds none.
        assertEquals(2, alarms());
        // stopReceivers cancels the alarms but leaves the rows, so a reload re-arms them.
        s.stopReceivers();
        assertEquals(0, alarms());

        s.loadEventRoutines(DEVICE_BOOT);
        s.removeRoutine("a");
        assertEquals(1, alarms());
        // The unknown name is skipped and "b" is still removed.
        s.removeRoutines(Arrays.asList("b", "missing"));
        assertEquals(0, alarms());
        assertEquals(0, q("select count(*) from routines where NAME in ('a','b')"));
        // "c" keeps its schedule and measurement rows until resetRoutines empties the whole table.
        assertEquals(2, q("select count(*) from routines where NAME='c'"));
        s.resetRoutines();
        assertEquals(0, q("select count(*) from routines"));

        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The job belongs to an unrelated component, and removeAllJobs still cancels it along with
        // every other pending job.
        jobs.schedule(new JobInfo.Builder(7, new ComponentName(app, "x.Job")).setMinimumLatency(1000).build());
        s.removeAllJobs();
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }

    @Test
    public void sdkStartRefreshesAndAlarmRunsTheRoutine() throws Exception {
        s.storeRoutine(periodic("boot", of()));
        // Startup refreshes the stored routine on another thread, so the receiver registration is
        // awaited.
        SdkBootstrap.start(app);
        assertSoon(() -> PeriodicReceiver.getInstance().routines.contains("boot"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the only alarm and idling the main looper delivers the broadcast to
        // PeriodicReceiver, and the routine then runs asynchronously.
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertSoon(() -> lastRun("boot") > 0);
    }

    @Test
    public void dueUploadRunsAndRecordsItsTime() throws Exception {
        // A LAST_UPLOAD two days back makes the upload due.
        long old = System.currentTimeMillis() - 2 * 24 * HOUR;
        SdkPreferences.Holder.instance.getPrefs().edit().putLong(Uploads.LAST_UPLOAD, old).commit();
        // Marking the upload starter as started lets the EMPTY event go on to its due-upload
        // check, which records a newer upload time when it finishes.
        UploadStarter.Status.started = true;
        s.performTasksForEvent(EMPTY, null);
        assertSoon(() -> SdkPreferences.Holder.instance.getPrefs().getLong(Uploads.LAST_UPLOAD, 0) > old);
    }
}
