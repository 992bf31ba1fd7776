/*
 * Wraps a Context immutably: the shared instance holds none, and forContext returns a new wrapper
 * rather than changing an existing one.
 */
package app.util;

import android.content.Context;

/**
 * The context that continuous monitors measure in.
 */
public class Monitoring {
    public static final Monitoring instance = new Monitoring(null);

    public final Context context;

    public Monitoring(Context context) {
        this.context = context;
    }

    public Monitoring forContext(Context context) {
        return new Monitoring(context);
    }
}
