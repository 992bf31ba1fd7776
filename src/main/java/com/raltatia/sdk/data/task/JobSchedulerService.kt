/*
 * A JobService that boots the SDK when it is created. For each job, it rebuilds the task from the
 * job's transient extras and runs it.
 */
package com.raltatia.sdk.data.task

import android.app.job.JobParameters
import android.app.job.JobService
import app.events.JobBundleConverter21
import app.sdk.SdkBootstrap
import app.sdk.core.common.ServiceLocator

/** A JobScheduler wake-up of the long pipeline: runs the task whose bundle the job carries. */
class JobSchedulerService : JobService() {

    override fun onCreate() {
        super.onCreate()
        SdkBootstrap.init(this)
    }

    override fun onStartJob(params: JobParameters): Boolean {
        ServiceLocator.runScheduledTask(JobBundleConverter21().reverse(params.transientExtras))
        // Returning false tells JobScheduler that the job ended on return, so its wakelock may be
        // released once runScheduledTask comes back.
        return false
    }

    /**
     * Returning false means a stopped job is not rescheduled.
     */
    override fun onStopJob(params: JobParameters) = false
}
