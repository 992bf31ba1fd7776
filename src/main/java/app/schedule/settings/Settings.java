/*
 * An eagerly built singleton over two private SharedPreferences files: routine_settings maps
 * routine names to enabled flags, and routine_last_runs maps them to run times. Every call fetches
 * the preferences through AppContext.context, so the context must be set before any use.
 */
package app.schedule.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sdk.core.app.AppContext;

/**
 * The stored settings of the routines: whether each is enabled (by default it is), and the run
 * times kept by versions before the routine database held LAST_RUN.
 */
public class Settings {
    private static final Settings instance = new Settings();

    public static Settings getInstance() {
        return instance;
    }

    private SharedPreferences prefs(String name) {
        return AppContext.context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** Enables the given routines. */
    public void applySettings(List<String> routineNames) {
        SharedPreferences.Editor editor = prefs("routine_settings").edit();
        for (String name : routineNames) {
            editor.putBoolean(name, true);
        }
        // apply updates memory at once and writes to disk in the background, so readers see the
        // change immediately.
        editor.apply();
    }

    public boolean isRoutineEnabled(String routineName) {
        return prefs("routine_settings").getBoolean(routineName, true);
    }

    public Map<String, Long> getLastRuns() {
        Map<String, Long> lastRuns = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs("routine_last_runs").getAll().entrySet()) {
            // Only Long values are kept; an entry stored as another type, such as an Integer, is
            // skipped. The returned map is new, so changing it leaves the file untouched.
            if (entry.getValue() instanceof Long) {
                lastRuns.put(entry.getKey(), (Long) entry.getValue());
            }
        }
        return lastRuns;
    }
}
