/*
 * Does the same job as JobBundleConverter: a job's id, name and optional schedule go into a
 * Bundle, and the same keys are read back into a JobScheduleData. It uses the same key strings
 * with the same Long and Int types, only in a different write order. That makes Bundles from
 * either converter readable by the other. A missing name reads back as an empty name.
 */
package app.events

import android.annotation.TargetApi
import android.os.Bundle
import job.schedule.JobScheduleData
import core.mobile.sdk.domain.mapper.ReversibleConverter
import app.schedule.JobSchedule

/**
 * TargetApi only tells lint which API level to check against. It does not stop this class from
 * running on older devices.
 */
@TargetApi(21)
class JobBundleConverter21 : ReversibleConverter<JobScheduleData, Bundle> {
    override fun convert(input: JobScheduleData): Bundle = Bundle().apply {
        putLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID", input.id)
        putString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK", input.name)
        // With a null schedule only the id and name go in. reverse then returns a null
        // schedule.
        input.schedule?.let {
            putLong("key_initial_delay", it.initialDelay)
            putLong("key_repeat_period", it.repeatPeriod)
            // Write order has no effect because Bundle is keyed. What matters is that each key and
            // type match what reverse reads.
            putLong("key_last_successful_execution_time",
                    it.lastSuccessfulExecutionTime)
            putInt("key_repeat_count", it.repeatCount)
            putLong("key_schedule_execution_time", it.scheduleExecutionTime)
            putInt("key_current_execution_count", it.currentExecutionCount)
        }
    }

    override fun reverse(input: Bundle): JobScheduleData {
        // An absent id key yields 0, since getLong falls back to 0.
        val id = input.getLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID")
        val taskName = input.getString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK") ?: ""
        // When key_initial_delay is present but another schedule key is missing, that field reads
        // as 0.
        val schedule = if (input.containsKey("key_initial_delay")) {
            JobSchedule(
                    initialDelay = input.getLong("key_initial_delay"),
                    repeatPeriod = input.getLong("key_repeat_period"),
                    repeatCount = input.getInt("key_repeat_count"),
                    lastSuccessfulExecutionTime =
                    input.getLong("key_last_successful_execution_time"),
                    scheduleExecutionTime =
                    input.getLong("key_schedule_execution_time"),
                    currentExecutionCount =
                    input.getInt("key_current_execution_count"))
        } else {
            null
        }
        return JobScheduleData(id, taskName, schedule)
    }
}
