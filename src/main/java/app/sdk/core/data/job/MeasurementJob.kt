/*
 * Runs one measurement synchronously on the caller's thread. prepare stores the listener and
 * resets the status. execute builds an instruction for its type, has the probe perform and
 * collect, and reports the collected values as a JSON string through onJobComplete. The status
 * moves from READY to RUNNING, then to FINISHED, ERROR or STOPPED.
 */
package app.sdk.core.data.job

import android.content.ContentValues
import app.job.Job
import app.job.JobListener
import app.job.JobResult
import app.job.JobStatus
import org.json.JSONObject
import sdk.core.app.measurement.Instruction
import sdk.core.app.measurement.InstructionType
import sdk.core.app.measurement.probe.MeasurementProbe

/** Takes one reading of an instruction type's probe; its result is the reading's values as JSON. */
class MeasurementJob(private val instructionType: InstructionType) : Job {
    override val name: String = instructionType.name
    override var status = JobStatus.READY
    private var listener: JobListener? = null

    override fun prepare(listener: JobListener) {
        this.listener = listener
        status = JobStatus.READY
    }

    override fun execute(taskId: Long, taskName: String, dataEndpoint: String?) {
        status = JobStatus.RUNNING
        val instruction = Instruction(taskName, instructionType, true)
        // A monitor set that is not a MeasurementProbe, or is null, ends the job in ERROR at once,
        // with no result.
        val probe = instruction.monitorSet as? MeasurementProbe
        if (probe == null) {
            status = JobStatus.ERROR
            listener?.onError(name, "No probe measures $instructionType")
            return
        }
        probe.perform(instruction)
        // A null collection leaves the JSON object empty, so the reported result is "{}".
        val values = probe.collect()?.fillValues(ContentValues())
        val json = JSONObject()
        values?.keySet()?.forEach { json.put(it, values.get(it)) }
        // An interrupted runner means the task was stopped (its rebuilt copy is what stop reached).
        if (Thread.currentThread().isInterrupted) status = JobStatus.STOPPED
        // STOPPED here, whether set by stop() or by the check above, returns without calling the
        // listener. So a stopped job reports neither a result nor an error.
        if (status == JobStatus.STOPPED) return
        status = JobStatus.FINISHED
        listener?.onJobComplete(name, JobResult(name, json.toString()))
    }

    override fun stop() {
        status = JobStatus.STOPPED
    }
}
