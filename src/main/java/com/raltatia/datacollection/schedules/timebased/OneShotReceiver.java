/*
 * Sets one non-repeating wake-up alarm per routine. When an alarm fires, it starts the SDK and
 * runs that routine's ONE_SHOT tasks on the event thread. It reuses PeriodicReceiver's
 * AlarmManager and pending-intent builder with this class as the target, so the two receivers'
 * alarms for the same name stay apart. The routines set records names for cancelAll and is guarded
 * by this object's lock.
 */
package com.raltatia.datacollection.schedules.timebased;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.HashSet;
import java.util.Set;

import app.routine.EventThread;
import app.routine.RoutineScheduler;
import app.schedule.Connectivity.ConnectionState;
import app.schedule.DelayRoutine;
import app.schedule.Permissions;
import app.sdk.SdkBootstrap;

/**
 * The alarms of one-shot routines. Each alarm names its routine, which then runs on the ONE_SHOT
 * event.
 */
public class OneShotReceiver extends BroadcastReceiver implements Permissions {
    private static final OneShotReceiver instance = new OneShotReceiver();

    /** The routines with an alarm set by this process. */
    public final Set<String> routines = new HashSet<>();

    public static OneShotReceiver getInstance() {
        return instance;
    }

    public synchronized void schedule(DelayRoutine routine) {
        // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device. For example, a delayMs of
        // 60000 fires about a minute after this call, whatever happens to the wall clock.
        PeriodicReceiver.alarms().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + routine.delayMs,
                alarm(routine.routineName));
        routines.add(routine.routineName);
    }

    public synchronized void cancel(String routineName) {
        PeriodicReceiver.alarms().cancel(alarm(routineName));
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
        // The routine name travels as the scheme-specific part of the data URI that alarm builds.
        final String routineName = intent.getData().getSchemeSpecificPart();
        // The pending result from goAsync is passed along, so the broadcast stays open after
        // onReceive returns and the event thread can finish the work.
        EventThread.post(goAsync(), new Runnable() {
            @Override
            public void run() {
                RoutineScheduler.Holder.instance.performTasksForEvent(ConnectionState.ONE_SHOT, routineName);
            }
        });
    }

    private static PendingIntent alarm(String routineName) {
        return PeriodicReceiver.alarm(OneShotReceiver.class, routineName);
    }
}
