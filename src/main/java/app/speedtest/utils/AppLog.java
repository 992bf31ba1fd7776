/*
 * Sends debug and error lines to Android's Log. logException uses String.valueOf, so a null
 * message is logged as the text null.
 */
package app.speedtest.utils;

import android.util.Log;

/**
 * The app's log lines.
 */
public class AppLog {

  public static void debug(String tag, String message) {
    Log.d(tag, message);
  }

  public static void error(String tag, String message) {
    Log.e(tag, message);
  }

  public static void logException(String tag, Exception e) {
    Log.e(tag, String.valueOf(e.getMessage()), e);
  }
}
