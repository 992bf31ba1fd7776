/*
 * A singleton that is built when InstanceHolder is first used. initialise sends
 * REFRESH_BASE_ROUTINES, with no routine name, to the scheduler singleton on the calling thread.
 */
package app.routine;

import app.schedule.Connectivity.ConnectionState;

/**
 * Starts the routines when the SDK starts: the scheduler is created and refreshes the routines.
 */
public class SdkInitializer {

    public static class InstanceHolder {
        public static final SdkInitializer instance = new SdkInitializer();
    }

    public void initialise(int dataCollectionMethod) {
        RoutineScheduler.Holder.instance.performTasksForEvent(ConnectionState.REFRESH_BASE_ROUTINES, null);
    }
}
