/*
 * Schedules tasks through Android's JobScheduler, with the task id as job id and
 * JobSchedulerService as the component that runs the job. The converted schedule data goes along
 * as transient extras and the job is not persisted, so it does not survive a reboot. cancel and
 * unschedule both drop the job by id.
 */
package app.ipc

import android.annotation.TargetApi
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.os.Build.VERSION_CODES
import android.os.Bundle
import app.sdk.core.common.ServiceLocator
import job.schedule.JobScheduleData
import core.mobile.sdk.domain.mapper.ReversibleConverter
import app.sdk.core.domain.scheduling.Scheduler
import app.scheduling.Task
import com.raltatia.sdk.data.task.JobSchedulerService

@TargetApi(VERSION_CODES.O)
internal class JobSchedulerTaskScheduler(
    private val context: Context,
    private val jobScheduler: JobScheduler,
    private val jobSchedulerTaskMapper: ReversibleConverter<JobScheduleData, Bundle>
) : Scheduler {

    override fun schedule(task: Task, priority: Int, immediate: Boolean) {
        val name = ComponentName(context, JobSchedulerService::class.java)
        val scheduleData = JobScheduleData(task.id, task.name, task.schedule)
        val data = jobSchedulerTaskMapper.convert(scheduleData)
        // Example: scheduled 5_000, now 2_000 gives latency 3_000 and deadline 6_000; a past time
        // is clamped to 0, so no latency and deadline 3_000.
        var time = task.schedule.scheduledTime - ServiceLocator.dateTimeRepository().now()

        if (time < 0) time = 0

        // Scheduling again with the same id replaces the pending job.
        val builder = JobInfo.Builder(task.id.toInt(), name)

        if (time > 0) {
            builder.setMinimumLatency(time)
        }

        val extraTolerance = 3000
        builder.setOverrideDeadline(time + extraTolerance)
        builder.setPersisted(false)
        // Transient extras are only allowed on non-persisted jobs, so setPersisted(false) has to
        // stay.
        builder.setTransientExtras(data)

        jobScheduler.schedule(builder.build())
    }

    override fun unschedule(task: Task) {
        jobScheduler.cancel(task.id.toInt())
    }

    override fun cancel(task: Task) {
        jobScheduler.cancel(task.id.toInt())
    }
}
