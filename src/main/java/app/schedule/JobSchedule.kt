package app.schedule

/**
 * When and how a task runs. The first six values travel in a scheduled job's bundle; the
 * pipelines wait for scheduledTime.
 */
data class JobSchedule(
        val initialDelay: Long = 0L,
        val repeatPeriod: Long = 0L,
        val repeatCount: Int = 0,
        val lastSuccessfulExecutionTime: Long = 0L,
        val scheduleExecutionTime: Long = 0L,
        val currentExecutionCount: Int = 0,
        val runMode: Int = 0,
        val reportResults: Boolean = false,
        val manual: Boolean = false,
        val privacyIndependent: Boolean = false,
        val retries: Int = 0,
        val runOnce: Boolean = false,
        val scheduledTime: Long = 0L,
        val delayMs: Long = 0L,
        val startTime: Long = 0L,
        val flexMs: Long = 0L,
        val requiredNetwork: Int = 0)
