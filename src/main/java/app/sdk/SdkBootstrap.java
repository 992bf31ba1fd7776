package app.sdk;

import android.app.Service;
import android.content.Context;

import sdk.core.app.AppContext;

/**
 * The SDK start: every SDK service calls it in onCreate. It sets the application context and
 * starts the SDK's parts once.
 */
public class SdkBootstrap {
    private static Context started;

    public static synchronized void start(Context context) {
        Context appContext = context.getApplicationContext();
        AppContext.context = appContext;
        if (started == appContext) {
            return;
        }
        started = appContext;
        app.routine.RoutineScheduler.Holder.instance.initialiseSdk2(sdk.core.app.measurement.device.DeviceInfoProvider.getInstance().getProfileId());
        app.ipc.TaskLauncher.INSTANCE.startExecutor(appContext);
    }

    public static void init(Service service) {
        start(service.getApplicationContext());
    }
}
