/*
 * Holds one object graph of the task SDK per application context and hands out its schedulers,
 * repositories and factories. The graph is rebuilt whenever AppContext.context yields a different
 * application context, so SdkBootstrap.start has to set that context before any accessor runs.
 * Executor commands arrive through runCommand and system wake-ups through runScheduledTask; both
 * act on the current graph. The telephony, SIM and download helpers are built fresh on each call.
 */
package app.sdk.core.common

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.job.JobScheduler
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import app.constraint.Constraint
import app.core.data.NetworkTrafficRepository
import app.core.preferences.impl.SharedPreferencesStore
import app.data.table.JobResultTable
import app.data.table.TaskTable
import app.data.table.TriggerTable
import app.database.mapping.TriggerMapper
import app.datasource.AppVisibilityRepository
import app.datasource.DataSources
import app.events.JobBundleConverter
import app.events.JobBundleConverter21
import app.events.ReceiverTypeMapper
import app.ipc.AlarmTaskScheduler
import app.ipc.ExecutorTaskScheduler
import app.ipc.JobSchedulerTaskScheduler
import app.ipc.TaskCommand
import app.ipc.TaskFactory
import app.job.JobResultProcessor
import app.location.LocationValidator
import app.logging.CrashReporter
import app.logging.Log
import app.network.metrics.UdpSpeedOperatorMapper
import app.network.metrics.UploadSpeedOperatorMapper
import app.network.metrics.VideoSpeedOperatorMapper
import app.schedule.ScheduleMechanisms
import app.schedule.ScheduleMonitor
import app.scheduling.ExecutionChecker
import app.scheduling.ExecutionPipeline
import app.scheduling.Task
import app.scheduling.TaskExecutor
import app.scheduling.TaskScheduler
import app.sdk.core.data.job.JobFactory
import app.sdk.core.data.trigger.TriggerFactory
import app.sdk.core.domain.repository.ConfigRepository
import app.storage.sqlite.SqlDatabase
import app.telephony.ServiceStateMonitor
import app.telephony.TelephonyInfoProvider
import app.telephony.TelephonyListenerFactory
import app.task.mapper.TaskMapper
import app.task.store.BootTimeTracker
import app.task.store.DatabaseTaskRepository
import app.task.store.JobResultRepository
import app.task.store.PrivacyRepository
import app.trigger.TriggerStore
import app.triggering.TriggerChecker
import app.triggering.TriggerMonitor
import app.triggering.TriggerRegistry
import core.mobile.sdk.app.data.network.NetworkStatsRecord
import core.mobile.sdk.app.permission.PhoneStateChecker
import core.mobile.sdk.app.receiver.TriggerReceiver
import core.mobile.sdk.domain.mapper.Converter
import core.mobile.sdk.domain.network.SimInfoProvider
import core.mobile.sdk.domain.network.ThreadStatsTagger
import job.schedule.JobScheduleData
import network.download.HttpDownloader
import network.download.SimInfoSnapshot
import network.download.SimSubscriptionProvider
import network.download.TrafficStatTaggerHolder
import sdk.core.app.AppContext
import sdk.core.app.prefs.SdkPreferences
import java.util.concurrent.Executors

/**
 * The task SDK's start: creates its parts once per application context (AppContext.context) and
 * joins them. The SDK bootstrap, the task services and the alarm receiver reach the SDK here.
 */
object ServiceLocator {
    /**
     * The graph built last. The current getter replaces it when the application context changes;
     * it is never edited in place.
     */
    private var parts: Parts? = null

    private val current: Parts
        /**
         * Synchronized, so threads that ask at the same moment build at most one Parts. The cached
         * graph is kept only while its context is the very same object (===) as today's
         * application context. Any other context gets a new Parts, which takes the old one's place
         * here.
         */
        @Synchronized get() {
            val context = AppContext.context.applicationContext
            return parts?.takeIf { it.context === context } ?: Parts(context).also { parts = it }
        }

    /**
     * Every accessor reads current, so a call may first build a new graph when the application
     * context has changed.
     */
    fun dateTimeRepository(): BootTimeTracker = current.bootTimeTracker

    fun schedulerConfig(): ConfigRepository = current.configRepository

    fun taskScheduler(): TaskScheduler = current.taskScheduler

    /** Builds the jobs (jobFactory) and the triggers (createTriggers) of the tasks to schedule. */
    fun taskFactory(): TaskFactory = current.taskFactory

    fun jobResultRepository(): JobResultRepository = current.jobResultRepository

    /** A JobScheduler or alarm wake-up: the stored task of the bundle is scheduled again, now due. */
    fun runScheduledTask(data: JobScheduleData) {
        // Only scheduled tasks are searched, matched by id; the bundle's name is used only in the
        // log line. With no match nothing is scheduled. With duplicate ids, the first in
        // repository order is used.
        val task = current.taskRepository.getScheduledTasks().firstOrNull { it.id == data.id }
        if (task == null) Log.i("No stored task ${data.name}:${data.id}") else taskScheduler().scheduleTask(task)
    }

    /** Start and enable schedule the stored tasks; stop and disable take every task out of the pipelines. */
    internal fun runCommand(command: TaskCommand) {
        Log.i("Executor command $command")
        // Read once, so every step of this command acts on the same graph.
        val parts = current
        // Only ENABLE_SDK and DISABLE_SDK write the enabled flag, as true and false.
        // START_MONITORING and STOP_MONITORING leave it unchanged, so DISABLE_SDK stores false and
        // clears the pipelines, while STOP_MONITORING only clears them.
        if (command == TaskCommand.ENABLE_SDK || command == TaskCommand.DISABLE_SDK) {
            parts.prefs.edit().putBoolean(ExecutionChecker.KEY_EXECUTOR_ENABLED, command == TaskCommand.ENABLE_SDK).apply()
        }
        when (command) {
            TaskCommand.START_MONITORING, TaskCommand.ENABLE_SDK -> parts.taskScheduler.scheduleStoredTasks()
            TaskCommand.STOP_MONITORING, TaskCommand.DISABLE_SDK -> {
                // Each running task is stopped and then dropped from the running list. A
                // network-intensive task also sets the shared intensiveWork flag back to false.
                parts.taskRepository.getCurrentlyRunningTasks().forEach {
                    parts.taskExecutor.stop(it)
                    parts.taskRepository.deleteCurrentlyRunning(it)
                    if (it.isNetworkIntensive) parts.networkTrafficRepository.intensiveWork.set(false)
                }
                // Scheduled tasks are only taken out of the pipeline; they stay stored in the
                // repository.
                parts.taskRepository.getScheduledTasks().forEach { parts.executionPipeline.unschedule(it) }
            }
            else -> {}
        }
    }

    /**
     * Eager vals run in declaration order, so prefs exists before bootTimeTracker and
     * privacyRepository take it. Anything touching the database, the data sources or system
     * services is lazy and is built on first use.
     */
    private class Parts(val context: Context) {
        val prefs = SdkPreferences.Holder.instance.prefs
        val bootTimeTracker = BootTimeTracker(SharedPreferencesStore(prefs))
        val configRepository = ConfigRepository(DeviceVersionInfo(context))
        /**
         * by lazy is synchronized by default, so each lazy part is built once and shared, even
         * when several threads reach it first together.
         */
        val database by lazy { SqlDatabase(context) }
        val jobResultRepository by lazy {
            JobResultRepository(database, JobResultTable().also(database::createTable))
        }
        val dataSources by lazy {
            // When the context is not an Application, no lifecycle callbacks are registered and
            // only the starting count below is set.
            val appVisibilityRepository = AppVisibilityRepository()
            (context as? Application)?.registerActivityLifecycleCallbacks(appVisibilityRepository)
            // Registered after the launcher activity may have started: count it if the app is in front.
            val process = ActivityManager.RunningAppProcessInfo().also(ActivityManager::getMyMemoryState)
            // Any importance other than FOREGROUND starts the count at 0; for example, a process
            // woken in the background starts at 0.
            appVisibilityRepository.activityCount = if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) 1 else 0
            DataSources(context, appVisibilityRepository)
        }
        val triggerFactory by lazy { TriggerFactory(dataSources, LocationValidator(bootTimeTracker)) }
        val jobFactory by lazy { JobFactory(jobResultRepository) }
        val taskRepository by lazy {
            DatabaseTaskRepository(database, TaskMapper(triggerFactory, jobFactory, jobResultRepository),
                    TaskTable("running_tasks"), TaskTable("scheduled_tasks").also(database::createTable))
        }
        /**
         * One instance per graph, shared by the execution checker, the pipeline, the scheduler and
         * runCommand, so they all see the same intensiveWork flag.
         */
        val networkTrafficRepository = NetworkTrafficRepository()
        val privacyRepository = PrivacyRepository(prefs)
        val triggerChecker = TriggerChecker()
        val executionChecker by lazy {
            ExecutionChecker(taskRepository, privacyRepository, networkTrafficRepository, triggerChecker, bootTimeTracker, prefs)
        }
        val executionPipeline by lazy {
            // The pipeline pairs an in-process scheduler on a cached thread pool with a system
            // one. The system one is JobScheduler when useJobScheduler holds and AlarmManager
            // otherwise, each with its own bundle converter.
            val longPipeline = if (configRepository.useJobScheduler()) {
                JobSchedulerTaskScheduler(context, context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler, JobBundleConverter21())
            } else {
                AlarmTaskScheduler(context, DeviceVersionInfo(context), context.getSystemService(Context.ALARM_SERVICE) as AlarmManager, JobBundleConverter())
            }
            ExecutionPipeline(ExecutorTaskScheduler(Executors.newCachedThreadPool(), bootTimeTracker), longPipeline,
                    executionChecker, taskRepository, networkTrafficRepository)
        }
        val taskExecutor by lazy { TaskExecutor(executionPipeline) }
        val taskFactory by lazy {
            // The task a trigger starts: the first stored task that waits for it.
            val taskOfTrigger = object : Converter<Constraint, Task> {
                // first throws NoSuchElementException when no scheduled task lists this trigger in
                // executeTriggers. When several tasks list it, the first in getScheduledTasks
                // order is returned.
                override fun convert(input: Constraint) = taskRepository.getScheduledTasks().first { input in it.executeTriggers }
            }
            TaskFactory(triggerFactory, jobFactory, jobResultRepository, bootTimeTracker, configRepository, taskOfTrigger, CrashReporter())
        }
        val taskScheduler by lazy {
            // The first taskScheduler() call builds nearly every lazy part: the database with its
            // trigger, task and result tables, the data sources and the pipeline.
            val triggerRegistry = TriggerRegistry(TriggerStore(database, TriggerMapper(triggerFactory), TriggerTable().also(database::createTable)),
                    taskRepository, ReceiverTypeMapper(), TriggerReceiver(context, dataSources))
            TaskScheduler(taskExecutor, taskRepository, executionChecker, triggerChecker, triggerRegistry,
                    TriggerMonitor(dataSources.all), ScheduleMonitor(), JobResultProcessor(), taskFactory,
                    bootTimeTracker, privacyRepository, ScheduleMechanisms(bootTimeTracker), networkTrafficRepository)
        }
    }

    /**
     * Made once for the locator, not per graph, so every downloader shares one tagger across
     * context changes.
     */
    private val trafficStatTaggerHolder = TrafficStatTaggerHolder(ThreadStatsTagger(0xD0))

    fun telephonyInfoProvider(): TelephonyInfoProvider {
        // Each call builds a new provider and a new service state monitor, the monitor with a
        // handler on the main looper. A null telephony manager is passed on as null.
        val context = current.context
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
        val monitor = ServiceStateMonitor(TelephonyListenerFactory(telephonyManager), Handler(Looper.getMainLooper()))
        return TelephonyInfoProvider(DeviceVersionInfo(context), telephonyManager, PhoneStateChecker(context),
                simInfoProvider(), CrashReporter(), monitor)
    }

    /** The default subscription's SIM facts; an empty snapshot where there is no SubscriptionManager. */
    fun simInfoProvider(): SimInfoProvider {
        val context = current.context
        // Before Android 5.1 no SubscriptionManager is requested, and a null manager returns an
        // empty snapshot.
        val manager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager? else null
        manager ?: return SimInfoSnapshot()
        // From Android 7.0 the default, default data and default voice subscription ids are read.
        // Before it all three are null and the fourth argument falls back to Int.MAX_VALUE; e.g.
        // API 23 passes null, Int.MAX_VALUE, null, null.
        val ids = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) listOf(SubscriptionManager.getDefaultSubscriptionId(),
                SubscriptionManager.getDefaultDataSubscriptionId(), SubscriptionManager.getDefaultVoiceSubscriptionId()) else listOf(null, null, null)
        return SimSubscriptionProvider(DeviceVersionInfo(context), PhoneStateChecker(context), manager, ids[0], ids[0] ?: Int.MAX_VALUE, ids[1], ids[2])
    }

    fun downloader(): HttpDownloader = HttpDownloader(trafficStatTaggerHolder.trafficStatTagger)

    /** The UDP, upload and video speeds per network operator, as maps. */
    fun speedOperatorMappers(): List<Converter<NetworkStatsRecord, MutableMap<String, Any>>> =
            listOf(UdpSpeedOperatorMapper(), UploadSpeedOperatorMapper(), VideoSpeedOperatorMapper())
}
