/*
 * Starts the SDK once per application context when a service is created. start always updates
 * AppContext.context. Only for a new context does it go on: it queues the routine scheduler's
 * initialisation on the event thread and starts the task launcher's executor.
 */
package app.sdk;

import android.app.Service;
import android.content.Context;

import app.ipc.TaskLauncher;
import app.routine.EventThread;
import app.routine.RoutineScheduler;
import sdk.core.app.AppContext;
import sdk.core.app.measurement.device.DeviceInfoProvider;

/**
 * The SDK start: every SDK service calls it in onCreate. It sets the application context and
 * starts the SDK's parts once.
 */
public class SdkBootstrap {
    private static Context started;

    public static synchronized void start(Context context) {
        Context appContext = context.getApplicationContext();
        AppContext.context = appContext;
        // This check runs under the class lock and compares by identity, so two services starting
        // together start the SDK once. Later calls with the same application context return here,
        // after AppContext.context has been refreshed.
        if (started == appContext) {
            return;
        }
        started = appContext;
        // The routines start on their event thread: the refresh may run overdue routines, which
        // may block for long.
        EventThread.executor.execute(new Runnable() {
            @Override
            public void run() {
                RoutineScheduler.Holder.instance.initialiseSdk(DeviceInfoProvider.getInstance().getProfileId());
            }
        });
        TaskLauncher.INSTANCE.startExecutor(appContext);
    }

    public static void init(Service service) {
        start(service.getApplicationContext());
    }
}
