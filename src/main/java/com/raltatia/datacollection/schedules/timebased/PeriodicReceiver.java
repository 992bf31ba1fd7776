/*
 * Sets a repeating wake-up alarm per routine. On each firing, it starts the SDK and runs the
 * routine's PERIODIC tasks on the event thread. It also supplies the AlarmManager and
 * pending-intent builder that OneShotReceiver uses. A routine's alarm is found again through an
 * equal PendingIntent, so schedule and cancel must build it from the same receiver class and name.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import app.routine.EventThread;
import app.routine.RoutineScheduler;
import app.schedule.Connectivity.ConnectionState;
import app.schedule.Permissions;
import app.schedule.TimedRoutine;
import app.sdk.SdkBootstrap;
import sdk.core.app.AppContext;

/**
 * The repeating alarms of periodic routines. Each alarm names its routine, which then runs on the
 * PERIODIC event.
 */
public class PeriodicReceiver extends BroadcastReceiver implements Permissions {
    private static final PeriodicReceiver instance = new PeriodicReceiver();

    /** The routines with an alarm set by this process. */
    public final Set<String> routines = new HashSet<>();

    public static PeriodicReceiver getInstance() {
        return instance;
    }

    public synchronized void schedule(TimedRoutine routine) {
        // The first firing comes delayMs from now on the boot clock, then one every periodMs. For
        // example, a delay of 0 and a period of 3600000 fire now and then hourly. Scheduling the
        // same name again replaces its alarm, because the PendingIntent matches.
        alarms().setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + routine.delayMs,
                routine.periodMs, alarm(routine.routineName));
        routines.add(routine.routineName);
    }

    public synchronized void cancel(String routineName) {
        alarms().cancel(alarm(routineName));
        routines.remove(routineName);
    }

    public synchronized void cancelAll() {
        // Iterates over a copy because cancel removes names from routines during the loop.
        for (String name : new HashSet<>(routines)) {
            cancel(name);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SdkBootstrap.start(context);
        final String routineName = intent.getData().getSchemeSpecificPart();
        EventThread.post(goAsync(), new Runnable() {
            @Override
            public void run() {
                RoutineScheduler.Holder.instance.performTasksForEvent(ConnectionState.PERIODIC, routineName);
            }
        });
    }

    /**
     * Looks the service up afresh on each call, and needs AppContext.context to be set.
     */
    static AlarmManager alarms() {
        return (AlarmManager) AppContext.context.getSystemService(Context.ALARM_SERVICE);
    }

    /** The routine's name is the intent's data, so each routine has its own alarm. */
    static PendingIntent alarm(Class receiver, String routineName) {
        // Intents that differ only in their extras would match the same PendingIntent. The name
        // therefore goes into the data URI, for example routine:daily, which intent matching does
        // compare.
        Intent intent = new Intent(AppContext.context, receiver).setData(Uri.fromParts("routine", routineName, null));
        // Request code 0 is shared by every alarm, so only the data and target class tell them
        // apart. FLAG_UPDATE_CURRENT reuses a matching intent, and FLAG_IMMUTABLE gives the
        // mutability flag that Android 12 and later require.
        return PendingIntent.getBroadcast(AppContext.context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent alarm(String routineName) {
        return alarm(PeriodicReceiver.class, routineName);
    }
}
