/*
 * Holds shared upload constants and the request type; getNowAsCalendar returns a fresh Calendar in
 * the default time zone and locale on every call.
 */
package app.upload;

import java.util.Calendar;

/**
 * The uploads of recorded data: the preference that holds when the last one ran (epoch ms), and
 * the request for one.
 */
public class Uploads {
    public static final String LAST_UPLOAD = "last_upload";

    public static Calendar getNowAsCalendar() {
        return Calendar.getInstance();
    }

    public static class Request {
        public Frequency.Period frequency;
    }
}
