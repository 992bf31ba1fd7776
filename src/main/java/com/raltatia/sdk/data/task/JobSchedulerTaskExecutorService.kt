/*
 * Sends executor commands through JobScheduler. The companion schedules an immediate job that
 * carries the command's ordinal, and onStartJob maps the ordinal back to a TaskCommand and runs
 * it. The ordinal is the only link between sender and runner, so TaskCommand's order must be the
 * same when scheduling and when running.
 */
package com.raltatia.sdk.data.task

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle
import app.ipc.TaskCommand
import app.sdk.SdkBootstrap
import app.sdk.core.common.ServiceLocator

/** Runs the executor commands as JobScheduler jobs, one job id per command. */
class JobSchedulerTaskExecutorService : JobService() {

    override fun onCreate() {
        super.onCreate()
        SdkBootstrap.init(this)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        // Reads the persisted extras that send writes, not transient extras.
        ServiceLocator.runCommand(TaskCommand.values()[params.extras.getInt(TaskSdkService.EXTRA_COMMAND)])
        return false
    }

    override fun onStopJob(params: JobParameters) = false

    companion object {
        /**
         * Each job id is this base plus the command ordinal, so every command has its own id; for
         * example, ordinal 2 gives the base plus 2.
         */
        private const val JOB_ID = 0x7A5C0000

        fun start(context: Context) = send(context, TaskCommand.START_MONITORING)

        fun setEnabled(context: Context, isEnabled: Boolean) =
                send(context, if (isEnabled) TaskCommand.ENABLE_SDK else TaskCommand.DISABLE_SDK)

        fun stop(context: Context) = send(context, TaskCommand.STOP_MONITORING)

        private fun send(context: Context, command: TaskCommand) {
            val extras = PersistableBundle().apply { putInt(TaskSdkService.EXTRA_COMMAND, command.ordinal) }
            // A zero override deadline lets the job run as soon as possible. Scheduling an id that
            // is still pending replaces that job, so repeats of one command collapse while
            // different commands queue separately.
            val job = JobInfo.Builder(JOB_ID + command.ordinal, ComponentName(context, JobSchedulerTaskExecutorService::class.java))
                    .setOverrideDeadline(0)
                    .setExtras(extras)
                    .build()
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job)
        }
    }
}
