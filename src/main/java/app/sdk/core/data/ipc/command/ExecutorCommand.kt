/*
 * Wraps the executor service's TaskCommand so that callers choose a command by class: start
 * monitoring, enable or disable the SDK by a flag, or stop monitoring.
 */
package app.sdk.core.data.ipc.command

import app.ipc.TaskCommand

/** A command for the task executor service; it travels as its TaskCommand's ordinal. */
internal open class ExecutorCommand(val command: TaskCommand)

internal class StartExecutorCommand : ExecutorCommand(TaskCommand.START_MONITORING)

internal class SetExecutorEnabledCommand(isEnabled: Boolean) :
        ExecutorCommand(if (isEnabled) TaskCommand.ENABLE_SDK else TaskCommand.DISABLE_SDK)

internal class StopExecutorCommand : ExecutorCommand(TaskCommand.STOP_MONITORING)
