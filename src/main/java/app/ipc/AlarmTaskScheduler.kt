/*
 * Schedules tasks as one-shot broadcast alarms at the schedule's wall-clock time. The task's id,
 * name and schedule travel as a converted Bundle inside a broadcast limited to this app's package.
 * schedule, cancel and unschedule all build their PendingIntent through createPendingIntent, so
 * each of them gets the same request code from the task name and reaches the alarm set earlier.
 */
package app.ipc

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.sdk.core.common.DeviceVersionInfo
import job.schedule.JobScheduleData
import core.mobile.sdk.domain.mapper.ReversibleConverter
import app.sdk.core.domain.scheduling.Scheduler
import app.scheduling.Task

internal class AlarmTaskScheduler(
    private val context: Context,
    private val deviceSdk: DeviceVersionInfo,
    private val alarmManager: AlarmManager,
    private val alarmManagerJobDataMapper: ReversibleConverter<JobScheduleData, Bundle>
) : Scheduler {

    override fun cancel(task: Task) {
        // FLAG_CANCEL_CURRENT replaces any matching PendingIntent, and that one is cancelled and
        // then removed from AlarmManager, which matches alarms by intent filter and request code,
        // not by extras.
        val pendingIntent = createPendingIntent(task, cancelCurrent = true)
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }

    override fun unschedule(task: Task) {
        // Does exactly the same steps as cancel.
        val pendingIntent = createPendingIntent(task, cancelCurrent = true)
        pendingIntent.cancel()
        alarmManager.cancel(pendingIntent)
    }

    @SuppressLint("NewApi")
    override fun schedule(task: Task, priority: Int, immediate: Boolean) {
        val pendingIntent = createPendingIntent(task, cancelCurrent = false)

        val scheduleTime = task.schedule.scheduledTime
        // On Oreo or later the alarm is exact; otherwise set lets the system defer it. RTC does
        // not wake a sleeping device.
        if (deviceSdk.isOreoOrLater()) {
            alarmManager.setExact(AlarmManager.RTC, scheduleTime, pendingIntent)
        } else {
            alarmManager.set(AlarmManager.RTC, scheduleTime, pendingIntent)
        }
    }

    fun createPendingIntent(task: Task, cancelCurrent: Boolean): PendingIntent {
        val scheduleData = JobScheduleData(task.id, task.name, task.schedule)

        val intent = Intent("com.raltatia.sdk.data.receiver.ALARM_PIPELINE").apply {
            setPackage(context.packageName)
            putExtra("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_DATA", alarmManagerJobDataMapper.convert(scheduleData))
        }

        // the task name identifies the pending intent of a task
        var mask = if (cancelCurrent) PendingIntent.FLAG_CANCEL_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        // Immutable, so whoever receives the PendingIntent cannot change its extras.
        mask = mask or PendingIntent.FLAG_IMMUTABLE
        // Tasks with equal names share one request code, so scheduling one replaces the other's
        // alarm.
        return PendingIntent.getBroadcast(context, scheduleData.name.hashCode(), intent, mask)
    }
}
