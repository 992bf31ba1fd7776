/*
 * Starts, stops and enables the task executor. Depending on the scheduler config, each call goes
 * either to the JobScheduler-based executor service or, as a command intent through startService,
 * to TaskSdkService.
 */
package app.ipc

import android.content.Context
import app.sdk.core.common.ServiceLocator
import app.sdk.core.data.ipc.command.SetExecutorEnabledCommand
import app.sdk.core.data.ipc.command.StartExecutorCommand
import app.sdk.core.data.ipc.command.StopExecutorCommand
import com.raltatia.sdk.data.task.JobSchedulerTaskExecutorService
import com.raltatia.sdk.data.task.TaskSdkService

internal object TaskLauncher {

    /**
     * Read from the config on every call, so a changed setting applies to the next call; each call
     * reaches only the service of the path that is configured at that moment.
     */
    private val isJobSchedulerEnabled: Boolean
        get() = ServiceLocator.schedulerConfig().useJobScheduler()

    fun startExecutor(context: Context) {
        if (isJobSchedulerEnabled) {
            JobSchedulerTaskExecutorService.start(context)
        } else {
            val command = StartExecutorCommand()
            // Each startService call delivers exactly one command to TaskSdkService, which starts
            // the service if it is not running.
            context.startService(TaskSdkService.createIntent(context, command))
        }
    }

    fun setExecutorEnabled(context: Context, isEnabled: Boolean) {
        if (isJobSchedulerEnabled) {
            JobSchedulerTaskExecutorService.setEnabled(context, isEnabled)
        } else {
            val command = SetExecutorEnabledCommand(isEnabled)
            context.startService(TaskSdkService.createIntent(context, command))
        }
    }

    fun stopExecutor(context: Context) {
        if (isJobSchedulerEnabled) {
            JobSchedulerTaskExecutorService.stop(context)
        } else {
            val command = StopExecutorCommand()
            context.startService(TaskSdkService.createIntent(context, command))
        }
    }
}
