/*
 * A broadcast receiver that switches its own manifest component off when it receives ACTION_OFF.
 * setEnabled changes the component state through PackageManager and is how it is turned back on.
 */
package com.raltatia.datacollection.schedules.monitors;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import sdk.core.app.AppContext;

/**
 * Receives the end of an intensive data transfer and then switches itself off, until it is
 * enabled again.
 */
public class IntensiveDataTransferReceiver extends BroadcastReceiver {
    public static final String ACTION_OFF = "com.raltatia.action.INTENSIVE_DATA_TRANSFER_OFF";
    /**
     * A shared object for callers that need setEnabled; the platform still creates its own
     * instances for manifest broadcasts.
     */
    private static final IntensiveDataTransferReceiver instance = new IntensiveDataTransferReceiver();

    public static IntensiveDataTransferReceiver getInstance() {
        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored.
        if (ACTION_OFF.equals(intent.getAction())) {
            setEnabled(false);
        }
    }

    /** Enables or disables this receiver in the manifest. */
    public void setEnabled(boolean enabled) {
        // Uses the global context, so AppContext.context must be set before this is called.
        Context context = AppContext.context;
        // The component state persists across restarts, and DONT_KILL_APP keeps the running
        // process alive while it changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, IntensiveDataTransferReceiver.class),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
