/*
 * Holds a job's id, name and optional schedule. A null schedule means none.
 */
package job.schedule

import app.schedule.JobSchedule

data class JobScheduleData(val id: Long, val name: String,
                           val schedule: JobSchedule?)
