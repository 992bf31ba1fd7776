/*
 * Converts a job's id, task name and optional schedule into an Android Bundle and back. convert
 * writes the id and name under fixed keys and adds six schedule fields only when a schedule is
 * present; reverse reads those same keys. The two methods must agree on every key string and on
 * its type. A Bundle without a name yields an empty name, and one without the initial-delay key
 * yields a null schedule.
 */
package app.events

import android.os.Bundle
import job.schedule.JobScheduleData
import core.mobile.sdk.domain.mapper.ReversibleConverter
import app.schedule.JobSchedule

class JobBundleConverter : ReversibleConverter<JobScheduleData, Bundle> {
    override fun convert(input: JobScheduleData): Bundle = Bundle().apply {
        putLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID", input.id)
        putString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK", input.name)
        // Schedule keys are written only when a schedule exists. reverse treats
        // key_initial_delay as the marker for the whole block, so that key must stay.
        input.schedule?.let {
            putLong("key_initial_delay", it.initialDelay)
            putLong("key_repeat_period", it.repeatPeriod)
            // The two count fields are stored with putInt and read with getInt. If either side
            // switches one to a Long, Bundle returns the default 0 for the mismatched read.
            putInt("key_repeat_count", it.repeatCount)
            putLong("key_last_successful_execution_time", it.lastSuccessfulExecutionTime)
            putLong("key_schedule_execution_time", it.scheduleExecutionTime)
            putInt("key_current_execution_count", it.currentExecutionCount)
        }
    }

    override fun reverse(input: Bundle): JobScheduleData {
        // Bundle.getLong returns 0 when the key is absent, so a Bundle that never held an id
        // reverses to id 0.
        val id = input.getLong("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_ID")
        val taskName = input.getString("com.raltatia.sdk.data.receiver.SDK_INTENT_EXTRA_PIPELINE_TASK") ?: ""
        val schedule = if (input.containsKey("key_initial_delay")) {
            // Only the marker key is checked. Any other schedule key that is missing reads as 0
            // here.
            JobSchedule(
                    initialDelay = input.getLong("key_initial_delay"),
                    repeatPeriod = input.getLong("key_repeat_period"),
                    repeatCount = input.getInt("key_repeat_count"),
                    lastSuccessfulExecutionTime = input.getLong("key_last_successful_execution_time"),
                    scheduleExecutionTime = input.getLong("key_schedule_execution_time"),
                    currentExecutionCount = input.getInt("key_current_execution_count")
            )
        } else {
            null
        }
        return JobScheduleData(id, taskName, schedule)
    }
}
