/*
 * Drives the task scheduler through ServiceLocator. Tasks are built from the task factory, stored
 * as rows in the scheduled_tasks table of tasks.db, and run as jobs whose SEND_RESULTS step posts
 * the stored job results to a local HTTP server. The /results handler records every body in posts
 * and replies with httpStatus. The /slow handler blocks until release is counted down, which holds
 * a task mid-run so the tests can interrupt, stop or queue behind it. Tests read the rows directly
 * to check retry count, state and next time. They check JobScheduler pending jobs or AlarmManager
 * alarms, depending on the use_job_scheduler flag that tearDown removes.
 */
package app.scheduling

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.os.BatteryManager
import android.os.Looper
import android.telephony.TelephonyManager
import app.config.Config
import app.datasource.*
import app.events.JobBundleConverter21
import app.events.ReceiverTypeMapper
import app.ipc.TaskLauncher
import app.job.JobResult
import app.schedule.JobSchedule
import app.sdk.core.common.ServiceLocator
import app.trigger.*
import com.raltatia.sdk.data.task.TaskSdkService
import com.sun.net.httpserver.HttpServer
import core.mobile.sdk.app.receiver.ReceiverType
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sdk.core.app.AppContext
import server.SpeedTestServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
class TaskSchedulerTest {
    private lateinit var app: Application
    private lateinit var server: HttpServer
    /**
     * The body of each POST to /results, in arrival order. The tests poll it with a timeout to
     * wait for a send.
     */
    private val posts = LinkedBlockingQueue<String>()
    /**
     * Read on the server thread, hence volatile. Setting it to 500 makes the send fail.
     */
    @Volatile private var httpStatus = 200
    private val hour = 3_600_000L
    /**
     * Replaced on each pass of the alarm test while the server thread reads them, hence volatile.
     */
    @Volatile private var slowRequest = CountDownLatch(1)
    @Volatile private var release = CountDownLatch(1)
    /**
     * Counted down only after /slow has sent its reply, so a test can wait for a stopped job's
     * request to finish.
     */
    private val responded = CountDownLatch(1)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        AppContext.context = app
        // Port 0 takes any free port, which task() reads back from server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/results") { exchange ->
                posts.add(exchange.requestBody.readBytes().decodeToString())
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(httpStatus, -1)
                exchange.close()
            }
            createContext("/slow") { exchange ->
                slowRequest.countDown()
                // The wait is capped at 10 s so an unreleased request cannot hold the server
                // forever.
                release.await(10, SECONDS)
                exchange.sendResponseHeaders(200, -1)
                exchange.close()
                responded.countDown()
            }
            start()
        }
    }

    @After
    fun tearDown() {
        // Releasing first lets any blocked /slow handler return, so stop does not leave it
        // waiting.
        release.countDown()
        server.stop(0)
        Config.getInstance().configData.flags.json.remove("use_job_scheduler")
    }

    private fun task(id: Long, name: String, schedule: JobSchedule, vararg events: ReceiverEvent) = Task(id, name,
            dataEndpoint = "http://127.0.0.1:${server.address.port}/results",
            executeTriggers = events.flatMap { ServiceLocator.taskFactory().createTriggers(it) },
            schedule = schedule.copy(privacyIndependent = true),
            jobs = listOfNotNull(ServiceLocator.taskFactory().jobFactory.create("SEND_RESULTS")),
            jobResultRepository = ServiceLocator.jobResultRepository())

    private fun schedule(task: Task): CountDownLatch = CountDownLatch(1).also { latch ->
        ServiceLocator.taskScheduler().scheduleTask(task, TaskCallback { latch.countDown() })
    }

    /** The stored row of a scheduled task: its data JSON with retry_count and state. */
    private fun row(name: String): JSONObject? =
            tasksDb().use { db ->
                db.rawQuery("SELECT retry_count, state, data FROM scheduled_tasks WHERE name = ?", arrayOf(name)).use {
                    // The data JSON is extended with the retry_count and state columns. A missing
                    // row gives null, which shows the task was never stored or was removed.
                    if (it.moveToFirst()) JSONObject(it.getString(2)).put("retry_count", it.getInt(0)).put("state", it.getString(1)) else null
                }
            }

    /**
     * The pending job's id is the task's id.
     */
    private fun pendingJob(id: Int) = (app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).getPendingJob(id)

    /**
     * Allows 5 s of slack for the time that passes between scheduling and the assertion.
     */
    private fun assertNear(expected: Long, actual: Long) = assertTrue("$actual is not near $expected", abs(expected - actual) < 5_000)

    @Test
    fun taskRunsSendsResultsAndIsRescheduledThroughJobScheduler() {
        val speedServer = SpeedTestServer(0)
        Config.getInstance().settings.apply { speedTestServer = speedServer.url(); uploadBytes = 300_000 }
        // A result already in the repository must be sent along with the new measurement.
        ServiceLocator.jobResultRepository().addResult(JobResult("WIFI_ON_OFF", "{\"rssi\":-50}"))
        val periodic = task(1, "periodic", JobSchedule(retries = -1, repeatPeriod = hour))
        val speed = ServiceLocator.taskFactory().jobFactory.create("SPEED")!!
        // The SPEED job is placed before SEND_RESULTS, so its result exists by the time the
        // results are posted.
        assertTrue(schedule(periodic.copy(jobs = listOf(speed) + periodic.jobs)).await(10, SECONDS))
        speedServer.stop()

        val results = JSONObject(posts.single()).getJSONArray("results")
        assertTrue(results.toString().contains("rssi"))
        val measured = JSONObject((0 until results.length()).map(results::getJSONObject).single { it.getString("job") == "SPEED" }.getString("data"))
        assertTrue(measured.getDouble("SPEED_DOWNLOAD_MBPS") > 0 && measured.getDouble("SPEED_UPLOAD_MBPS") > 0)
        assertEquals(300_000, speedServer.uploaded)
        // A successful send empties the result repository.
        assertTrue(ServiceLocator.jobResultRepository().getResults().isEmpty())
        val stored = row("periodic")!!
        // A single run leaves retry_count at 1 and moves the scheduled time one period ahead.
        assertEquals(1, stored.getInt("retry_count"))
        val next = stored.getJSONObject("schedule").getLong("scheduledTime")
        assertNear(System.currentTimeMillis() + hour, next)
        val job = pendingJob(1)!!
        assertNear(hour, job.minLatencyMillis)
        // The job's transient extras convert back into the task, so the job can rebuild what it is
        // to run.
        assertEquals("periodic", JobBundleConverter21().reverse(job.transientExtras).name)
    }

    @Test
    fun taskWaitsForItsTriggerAndRunsWhenTheBroadcastChangesIt() {
        val onPower = task(2, "on-power", JobSchedule(), ReceiverEvent.POWER_CONNECTED)
        val manual = task(3, "manual", JobSchedule(manual = true))
        // The pre-configured path stores the trigger-bound task but not the manual one.
        ServiceLocator.taskScheduler().schedulePreConfiguredTasks(listOf(onPower, manual))

        assertEquals("WAITING_FOR_TRIGGERS", row("on-power")!!.getString("state"))
        assertNull(row("manual"))
        ServiceLocator.jobResultRepository().addResult(JobResult("SPEED", "{\"download\":12}"))
        // While the trigger is unmet nothing is posted, even though a result is waiting.
        assertNull(posts.poll(300, MILLISECONDS))

        app.sendBroadcast(Intent(Intent.ACTION_POWER_CONNECTED))
        // Idling the main looper delivers the power broadcast, the trigger becomes satisfied and
        // the task runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(posts.poll(10, SECONDS)!!.contains("download"))
    }

    @Test
    fun runningTaskStopsWhenItsInterruptionTriggerHolds() {
        ServiceLocator.jobResultRepository().addResult(JobResult("SPEED", "{}"))
        val interruptible = task(8, "interruptible", JobSchedule()).copy(dataEndpoint = "http://127.0.0.1:${server.address.port}/slow",
                interruptionTriggers = ServiceLocator.taskFactory().createTriggers(ReceiverEvent.SCREEN_OFF))
        val callbacks = AtomicInteger()
        ServiceLocator.taskScheduler().scheduleTask(interruptible, TaskCallback { callbacks.incrementAndGet() })
        // Once the handler has been reached, SEND_RESULTS is blocked mid-request and the task is
        // listed in running_tasks.
        assertTrue(slowRequest.await(10, SECONDS))
        assertEquals(1L, running())

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        // The interruption calls the callback once, removes the running entry and puts the task
        // back to waiting for its triggers.
        assertEquals(1, callbacks.get())
        assertEquals(0L, running())
        assertEquals("WAITING_FOR_TRIGGERS", row("interruptible")!!.getString("state"))

        // The stopped job's request now succeeds: it must neither drop the results nor complete.
        release.countDown()
        assertTrue(responded.await(10, SECONDS))
        // Gives the stopped job time to act on the late response before the counts are checked.
        Thread.sleep(300)
        assertEquals(1, ServiceLocator.jobResultRepository().getResults().size)
        assertEquals(1, callbacks.get())
    }

    /**
     * Opens tasks.db directly at the application's database path. It is read-only unless flags say
     * otherwise, and callers close it with use.
     */
    private fun tasksDb(flags: Int = SQLiteDatabase.OPEN_READONLY) =
            SQLiteDatabase.openDatabase(app.getDatabasePath("tasks.db").path, null, flags)

    private fun running() = tasksDb().use { DatabaseUtils.queryNumEntries(it, "running_tasks") }

    @Test
    fun failedTaskIsRetriedAndRunOnceTaskWaitsForTriggers() {
        ServiceLocator.jobResultRepository().addResult(JobResult("SPEED", "{}"))
        httpStatus = 500
        // A 500 reply fails the send. With retries left, the task is rescheduled delayMs ahead and
        // its job stays pending.
        assertTrue(schedule(task(4, "failing", JobSchedule(retries = 3, delayMs = 60_000))).await(10, SECONDS))
        val failed = row("failing")!!
        assertEquals(1, failed.getInt("retry_count"))
        assertNear(System.currentTimeMillis() + 60_000, failed.getJSONObject("schedule").getLong("scheduledTime"))
        assertNotNull(pendingJob(4))
        // The failed send keeps the result for the next attempt.
        assertEquals(1, ServiceLocator.jobResultRepository().getResults().size)
        // A job's error while the task is STARTED stops the task's other jobs as well.
        val jobs = listOf("SPEED", "SEND_RESULTS").mapNotNull(ServiceLocator.taskFactory().jobFactory::create)
        // A task copy built in STARTED reports an error from its SPEED job, and every job of that
        // task ends STOPPED.
        task(4, "failing", JobSchedule()).copy(jobs = jobs, initialState = JobStatus.STARTED).onError("SPEED", "No probe")
        assertEquals(listOf("STOPPED", "STOPPED"), jobs.map { it.status.name })

        httpStatus = 200
        // runOnce overrides the repeat period: after its run the task waits for triggers and gets
        // no pending job.
        ServiceLocator.taskScheduler().scheduleTask(task(5, "once", JobSchedule(runOnce = true, repeatPeriod = hour)))
        assertNotNull(posts.poll(10, SECONDS))
        val deadline = System.currentTimeMillis() + 5_000
        var state = row("once")?.getString("state")
        // The row is rewritten asynchronously, so the state is polled for up to 5 s.
        while (state != "WAITING_FOR_TRIGGERS" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            state = row("once")?.getString("state") // null while the scheduler rewrites the row
        }
        assertEquals("WAITING_FOR_TRIGGERS", state)
        assertNull(pendingJob(5))
    }

    @Test
    fun alarmWakeUpRunsTheTaskAndDisableCommandUnschedulesTasks() {
        // With JobScheduler off, timed tasks are armed as AlarmManager alarms instead.
        Config.getInstance().configData.flags.json.put("use_job_scheduler", false)
        // A stored network-intensive task runs again once a command has stopped the one running.
        val commands = listOf({ TaskLauncher.setExecutorEnabled(app, false) } to { TaskLauncher.setExecutorEnabled(app, true) },
                { TaskLauncher.stopExecutor(app) } to { TaskLauncher.startExecutor(app) })
        commands.forEachIndexed { i, (stop, start) ->
            slowRequest = CountDownLatch(1)
            release = CountDownLatch(1)
            ServiceLocator.jobResultRepository().addResult(JobResult("SPEED", "{}"))
            ServiceLocator.taskScheduler().scheduleTask(task(10L + i, "running$i", JobSchedule(manual = true))
                    .copy(isNetworkIntensive = true, dataEndpoint = "http://127.0.0.1:${server.address.port}/slow"))
            assertTrue(slowRequest.await(10, SECONDS))
            // This task is also network-intensive, so it waits behind the blocked one until the
            // command stops that one.
            val stored = schedule(task(20L + i, "custom-stored$i", JobSchedule()).copy(isNetworkIntensive = true))
            command(stop)
            // The stopped manual task stays stored, and a finished task would run it again: drop it.
            tasksDb(SQLiteDatabase.OPEN_READWRITE).use { it.delete("scheduled_tasks", "name = ?", arrayOf("running$i")) }
            release.countDown()
            command(start)
            assertTrue(stored.await(10, SECONDS))
            // The post contains the task's name, which shows that the stored task, not the dropped
            // one, did the run.
            assertTrue(posts.poll(10, SECONDS)!!.contains("custom-stored$i"))
        }

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The task is due 300 ms from now and is armed as the only alarm.
        val ran = schedule(task(6, "alarm", JobSchedule(scheduledTime = System.currentTimeMillis() + 300)))
        val alarm = alarms.scheduledAlarms.single()
        // Sleeping past the due time means the task is due when the alarm fires.
        Thread.sleep(400)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran.await(10, SECONDS))

        ServiceLocator.taskScheduler().scheduleTask(task(7, "later", JobSchedule(scheduledTime = System.currentTimeMillis() + hour)))
        // Only the new alarm is scheduled, because the fired one is gone.
        assertEquals(1, alarms.scheduledAlarms.size)
        assertTrue(row("later")!!.getBoolean("isScheduledInPipeline"))
        command { TaskLauncher.setExecutorEnabled(app, false) }
        // Disabling the executor cancels the alarm and clears the task's isScheduledInPipeline
        // flag.
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(row("later")!!.getBoolean("isScheduledInPipeline"))
    }

    /** Sends an executor command and lets TaskSdkService run it. */
    private fun command(send: () -> Unit) {
        // The command starts TaskSdkService, and Robolectric records the intent without running
        // the service.
        send()
        // The last started intent is handed to a service built by hand, which is created and then
        // given the command with flags 0 and start id 1.
        Robolectric.buildService(TaskSdkService::class.java, shadowOf(app).allStartedServices.last()).create().startCommand(0, 1)
    }

    @Test
    fun triggersFollowTheirDataSourcesAndEventsMapToReceivers() {
        val power = PowerDataSource(app)
        val connected = PowerConnectedTrigger(PowerConnectedTriggerType.CONNECTED, power)
        assertFalse(connected.isSatisfied())
        // The trigger reads the data source's current state, so changing the source flips the
        // trigger.
        power.setPowerConnected(true)
        assertTrue(connected.isSatisfied())

        // The battery level is sent as a sticky broadcast before the data source is built: level
        // 10 of scale 100 counts as LOW.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100))
        val battery = BatteryDataSource(app)
        assertTrue(BatteryStateTrigger(BatteryStateTriggerType.LOW, battery).isSatisfied())
        assertFalse(BatteryStateTrigger(BatteryStateTriggerType.OK, battery).isSatisfied())
        // OK holds only after the last action becomes ACTION_BATTERY_OKAY, even though the level
        // has not changed.
        battery.setLastAction(Intent.ACTION_BATTERY_OKAY)
        assertTrue(BatteryStateTrigger(BatteryStateTriggerType.OK, battery).isSatisfied())

        // An off-hook call state satisfies ON_CALL and fails NOT_ON_CALL.
        val call = CallDataSource().apply { setState(TelephonyManager.EXTRA_STATE_OFFHOOK) }
        assertTrue(CallStateTrigger(CallStateTriggerType.ON_CALL, call).isSatisfied())
        assertFalse(CallStateTrigger(CallStateTriggerType.NOT_ON_CALL, call).isSatisfied())

        val screen = ScreenDataSource(app).apply { setScreenOn(false) }
        assertTrue(ScreenStateTrigger(ScreenStateTriggerType.SCREEN_OFF, screen).isSatisfied())

        val visibility = AppVisibilityRepository()
        val lifecycle = AppLifecycleTrigger(AppVisibilityTrigger(visibility))
        assertFalse(lifecycle.isSatisfied())
        // A started activity makes the app visible, which satisfies the lifecycle trigger.
        visibility.onActivityStarted(Activity())
        assertTrue(lifecycle.isSatisfied())

        val factory = ServiceLocator.taskFactory()
        assertTrue(factory.createTriggers(ReceiverEvent.LOCATION_EXPIRED).single().isSatisfied())
        assertFalse(factory.createTriggers(ReceiverEvent.LOCATION_HAS_IMPROVED).single().isSatisfied())
        assertTrue(factory.createTriggers(ReceiverEvent.DEVICE_BOOT).single().isSatisfied())
        // WIFI_ON produces no triggers at all.
        assertTrue(factory.createTriggers(ReceiverEvent.WIFI_ON).isEmpty())
        assertEquals(ReceiverType.POWER_STATE, ReceiverTypeMapper().convert(ReceiverEvent.POWER_DISCONNECTED))
        // APP_LIFECYCLE has no receiver type.
        assertNull(ReceiverTypeMapper().convert(ReceiverEvent.APP_LIFECYCLE))
    }
}
