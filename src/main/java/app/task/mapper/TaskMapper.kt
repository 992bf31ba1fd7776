/*
 * Converts between a Task and the TaskRecord row that stores it. reverse keeps id, name, retry
 * count and state as columns and flattens the rest into one JSON string. convert parses that
 * string back, rebuilding triggers and jobs through their factories and the schedule through
 * toSchedule. toJson and toSchedule must use the same keys, because every getter in convert throws
 * JSONException when its key is missing.
 */
package app.task.mapper

import app.constraint.Constraint
import app.schedule.JobSchedule
import app.scheduling.JobStatus
import app.scheduling.Task
import app.sdk.core.data.job.JobFactory
import app.sdk.core.data.trigger.TriggerFactory
import app.task.data.record.TaskRecord
import app.task.store.JobResultRepository
import app.trigger.ReceiverEvent
import core.mobile.sdk.domain.mapper.ReversibleConverter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores a task as a record: triggers by event and jobs by name, rebuilt by the factories. The
 * retry count is the schedule's execution count.
 */
class TaskMapper(
        private val triggerFactory: TriggerFactory,
        private val jobFactory: JobFactory,
        private val jobResultRepository: JobResultRepository) : ReversibleConverter<TaskRecord, Task> {

    /**
     * The record's retry count is the schedule's currentExecutionCount, and the state is stored by
     * enum name for JobStatus.valueOf. A null dataEndpoint is not written, since org.json removes
     * a key put with a null value; convert reads the missing key back as null.
     */
    override fun reverse(input: Task) = TaskRecord(input.id, input.name, input.schedule.currentExecutionCount,
            input.state.name, JSONObject()
            .put("dataEndpoint", input.dataEndpoint)
            .put("executeTriggers", events(input.executeTriggers))
            .put("interruptionTriggers", events(input.interruptionTriggers))
            .put("jobs", JSONArray(input.jobs.map { it.name }))
            .put("savePartialJobsResults", input.savePartialJobsResults)
            .put("isScheduledInPipeline", input.isScheduledInPipeline)
            .put("isNetworkIntensive", input.isNetworkIntensive)
            .put("time", input.time)
            .put("schedule", toJson(input.schedule))
            .toString())

    /**
     * The schedule, including its execution count, is rebuilt from the JSON alone. mapNotNull
     * drops any job or trigger name for which the factory returns null, so the rebuilt task can
     * hold fewer than were stored. For example, stored jobs [a, b] come back as [a] when create
     * returns null for b.
     */
    override fun convert(input: TaskRecord): Task {
        val json = JSONObject(input.data)
        return Task(input.id, input.name,
                dataEndpoint = if (json.has("dataEndpoint")) json.getString("dataEndpoint") else null,
                executeTriggers = triggers(json.getJSONArray("executeTriggers")),
                interruptionTriggers = triggers(json.getJSONArray("interruptionTriggers")),
                schedule = toSchedule(json.getJSONObject("schedule")),
                jobs = strings(json.getJSONArray("jobs")).mapNotNull(jobFactory::create),
                jobResultRepository = jobResultRepository,
                initialState = JobStatus.valueOf(input.state),
                savePartialJobsResults = json.getBoolean("savePartialJobsResults"),
                isScheduledInPipeline = json.getBoolean("isScheduledInPipeline"),
                isNetworkIntensive = json.getBoolean("isNetworkIntensive"),
                time = json.getLong("time"))
    }

    /**
     * Stores each trigger by its type's name, for example WIFI_CONNECTED. triggers reads these
     * back with ReceiverEvent.valueOf, which throws when a name is not a constant.
     */
    private fun events(triggers: List<Constraint>) = JSONArray(triggers.map { it.getTriggerType().name })

    /**
     * Reads a JSON array by index into a list of strings, keeping their order.
     */
    private fun strings(array: JSONArray) = (0 until array.length()).map(array::getString)

    private fun triggers(array: JSONArray) = strings(array).mapNotNull { triggerFactory.create(ReceiverEvent.valueOf(it)) }

    private fun toJson(s: JobSchedule) = JSONObject()
            .put("initialDelay", s.initialDelay)
            .put("repeatPeriod", s.repeatPeriod)
            .put("repeatCount", s.repeatCount)
            .put("lastSuccessfulExecutionTime", s.lastSuccessfulExecutionTime)
            .put("scheduleExecutionTime", s.scheduleExecutionTime)
            .put("currentExecutionCount", s.currentExecutionCount)
            .put("runMode", s.runMode)
            .put("reportResults", s.reportResults)
            .put("manual", s.manual)
            .put("privacyIndependent", s.privacyIndependent)
            .put("retries", s.retries)
            .put("runOnce", s.runOnce)
            .put("scheduledTime", s.scheduledTime)
            .put("delayMs", s.delayMs)
            .put("startTime", s.startTime)
            .put("flexMs", s.flexMs)
            .put("requiredNetwork", s.requiredNetwork)

    /**
     * Reads every key toJson writes, with the same numeric width: ints for counts, run mode,
     * retries and network, longs for times and delays.
     */
    private fun toSchedule(j: JSONObject) = JobSchedule(
            initialDelay = j.getLong("initialDelay"),
            repeatPeriod = j.getLong("repeatPeriod"),
            repeatCount = j.getInt("repeatCount"),
            lastSuccessfulExecutionTime = j.getLong("lastSuccessfulExecutionTime"),
            scheduleExecutionTime = j.getLong("scheduleExecutionTime"),
            currentExecutionCount = j.getInt("currentExecutionCount"),
            runMode = j.getInt("runMode"),
            reportResults = j.getBoolean("reportResults"),
            manual = j.getBoolean("manual"),
            privacyIndependent = j.getBoolean("privacyIndependent"),
            retries = j.getInt("retries"),
            runOnce = j.getBoolean("runOnce"),
            scheduledTime = j.getLong("scheduledTime"),
            delayMs = j.getLong("delayMs"),
            startTime = j.getLong("startTime"),
            flexMs = j.getLong("flexMs"),
            requiredNetwork = j.getInt("requiredNetwork"))
}
