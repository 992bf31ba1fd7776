// Stand-in for AppsFlyer's attribution SDK (an outside service, not rebuilt): it only records the
// events that the app tracks, in order.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();

    /** The names of the tracked events. */
    public final List<String> trackedEvents = new ArrayList<>();

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Records only the name; AppsFlyer's SDK sends the values too.
        trackedEvents.add(eventName);
    }
}
