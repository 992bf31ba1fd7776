/*
 * Keeps one shared BroadcastReceiver for connectivity changes, the set of listened events and the
 * last measured event, all guarded by the lock on the listened set. Only the Wi-Fi events, which
 * carry Measurement.class, are measured, and each reading runs the Wi-Fi probe again. listen adds
 * an event, registers the receiver if there is none, and checks at once; every broadcast posts a
 * further check to EventThread. check hands a changed, listened event to RoutineScheduler. pause
 * removes events and unregisters the receiver once none remain.
 */
package app.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.HashSet;
import java.util.Set;

import app.routine.EventThread;
import app.routine.RoutineScheduler;
import app.routine.SdkInitializer;
import com.raltatia.datacollection.schedules.timebased.OneShotReceiver;
import com.raltatia.datacollection.schedules.timebased.PeriodicReceiver;
import sdk.core.app.AppContext;

/**
 * Tells which events hold and delivers them to the routines: timed schedules become alarms of the
 * periodic and one-shot receivers, the other schedules listen for their event.
 */
public class Connectivity {

    /**
     * The events that routines run on or wait for. Names are stored in the routine database and
     * concatenated into its SQL, so toString stays name().
     */
    public enum ConnectionState {
        /**
         * Measurement.read returns EMPTY when the probe collects nothing, and check never delivers
         * it.
         */
        EMPTY(null),
        REFRESH_BASE_ROUTINES(SdkInitializer.class),
        DEVICE_BOOT(SdkInitializer.class),
        PERIODIC(PeriodicReceiver.class),
        ONE_SHOT(OneShotReceiver.class),
        /**
         * The two Wi-Fi events are the measured ones. listen registers only these, and isAvailable
         * reads the probe only for these.
         */
        WIFI_CONNECTED(Measurement.class),
        WIFI_DISCONNECTED(Measurement.class);

        /** What sends the event: a Permissions receiver, a Measurement or the SDK start. */
        public final Class eventClass;

        ConnectionState(Class eventClass) {
            this.eventClass = eventClass;
        }

        /** Listens for this event; a measured event is also read now, and delivered if it holds. */
        public void trigger() {
            listen(this);
        }

        /** Forgets the last reading of this event, so that the next one delivers it again. */
        public void reset() {
            synchronized (listened) {
                // Only a matching last is cleared: resetting WIFI_CONNECTED while last is
                // WIFI_DISCONNECTED changes nothing.
                if (last == this) {
                    last = null;
                }
            }
        }
    }

    /** The events listened for, and the last measured event. */
    static final Set<ConnectionState> listened = new HashSet<>();
    /**
     * last and receiver are read and written only while the listened lock is held.
     */
    static ConnectionState last;
    static BroadcastReceiver receiver;

    public boolean isAvailable(ConnectionState state) {
        // Events that are not measured always count as available. A measured one counts only when
        // a fresh probe reading equals it, so every call runs the probe.
        return state.eventClass != Measurement.class || Measurement.read() == state;
    }

    public boolean isEventAvailable(String eventName) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
        // null.
        return isAvailable(ConnectionState.valueOf(eventName));
    }

    public void resume(Schedule schedule) {
        // The schedule's type, not its eventName, decides which receiver takes it.
        if (schedule instanceof TimedRoutine) {
            PeriodicReceiver.getInstance().schedule((TimedRoutine) schedule);
        } else if (schedule instanceof DelayRoutine) {
            OneShotReceiver.getInstance().schedule((DelayRoutine) schedule);
        } else {
            listen(ConnectionState.valueOf(schedule.eventName));
        }
    }

    public void pause(Schedule schedule) {
        if (schedule instanceof TimedRoutine) {
            PeriodicReceiver.getInstance().cancel(((TimedRoutine) schedule).routineName);
        } else if (schedule instanceof DelayRoutine) {
            OneShotReceiver.getInstance().cancel(((DelayRoutine) schedule).routineName);
        } else {
            synchronized (listened) {
                listened.remove(ConnectionState.valueOf(schedule.eventName));
                // Once the last event is removed, the receiver is unregistered and cleared, so the
                // next listen registers a new one. last is kept.
                if (listened.isEmpty() && receiver != null) {
                    AppContext.context.unregisterReceiver(receiver);
                    receiver = null;
                }
            }
        }
    }

    /** Measured events are read on every connectivity change while any event is listened for. */
    static void listen(ConnectionState state) {
        // Events that are not measured are never added, so they never reach the listened set.
        if (state.eventClass != Measurement.class) {
            return;
        }
        synchronized (listened) {
            listened.add(state);
            // One receiver serves all listened events. It is registered only when none exists, so
            // it is never registered twice.
            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // goAsync keeps the broadcast open while check runs on EventThread, off
                        // the main thread and in turn with the routines; EventThread.post finishes
                        // it.
                        EventThread.post(goAsync(), new Runnable() {
                            @Override
                            public void run() {
                                check();
                            }
                        });
                    }
                };
                AppContext.context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        }
        // The check runs on the caller's thread, outside the lock. If the reading equals last,
        // listening again delivers nothing until the state changes or reset clears last.
        check();
    }

    /** Delivers the measured event when it changed since the last reading and is listened for. */
    static void check() {
        // The probe is read before the lock is taken, so a slow reading does not hold up reset,
        // pause or listen.
        ConnectionState now = Measurement.read();
        synchronized (listened) {
            if (now == ConnectionState.EMPTY || now == last) {
                return;
            }
            // last is updated even for an event nobody listens for. Suppose last is WIFI_CONNECTED
            // and only WIFI_CONNECTED is listened. A WIFI_DISCONNECTED reading then becomes last
            // without being delivered, so the next WIFI_CONNECTED reading is delivered again.
            last = now;
            if (!listened.contains(now)) {
                return;
            }
        }
        // Delivery happens outside the lock and carries no routine name.
        RoutineScheduler.Holder.instance.performTasksForEvent(now, null);
    }
}
