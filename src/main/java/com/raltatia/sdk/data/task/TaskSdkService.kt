/*
 * A started service that runs one executor command per start intent and then stops that start; it
 * also binds clients to a results binder. Commands travel as TaskCommand ordinals under
 * EXTRA_COMMAND, as createIntent writes them.
 */
package com.raltatia.sdk.data.task

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.data.DataProvider
import app.ipc.TaskCommand
import app.result.ResultHandler
import app.sdk.SdkBootstrap
import app.sdk.core.common.ServiceLocator
import app.sdk.core.data.ipc.command.ExecutorCommand

/** Runs the executor commands sent to it, where JobScheduler is not used. */
class TaskSdkService : Service() {

    override fun onCreate() {
        super.onCreate()
        SdkBootstrap.init(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or a missing extra gives -1, which skips running.
        val command = intent?.getIntExtra(EXTRA_COMMAND, -1) ?: -1
        if (command >= 0) ServiceLocator.runCommand(TaskCommand.values()[command])
        // Stopping with the start id stops the service only when this is the latest start, so
        // overlapping commands keep it alive.
        stopSelf(startId)
        // With START_NOT_STICKY, the system does not restart the service with a null intent after
        // killing it.
        return START_NOT_STICKY
    }

    /** Hands out the job results binder. */
    override fun onBind(intent: Intent?): IBinder = ResultHandler(DataProvider(ServiceLocator.jobResultRepository()))

    companion object {
        const val EXTRA_COMMAND = "com.raltatia.sdk.data.task.EXTRA_COMMAND"

        internal fun createIntent(context: Context, command: ExecutorCommand): Intent =
                Intent(context, TaskSdkService::class.java).putExtra(EXTRA_COMMAND, command.command.ordinal)
    }
}
