/*
 * The routine operations the SDK calls: by event, by name, or for all routines at once.
 * Connectivity and SdkInitializer call performTasksForEvent with a null routineName.
 */
package app.routine;

import java.util.List;

import app.schedule.Connectivity;

/**
 * What the SDK asks of the routines: events to handle, and routines to store, remove or reset.
 */
public interface TaskListener {
    void performTasksForEvent(Connectivity.ConnectionState connectionEvent, String routineName);

    void resetRoutines();

    void stopReceivers();

    void removeRoutine(String name);

    void removeRoutines(List<String> routineNames);

    void removeAllJobs();

    void initialiseSdk(int dataCollectionMethod);

    void storeRoutine(Routine routine);
}
