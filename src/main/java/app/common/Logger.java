/*
 * Writes to the Android log under tag "DS"; debug output appears only while debugEnabled is true,
 * and error logs as a warning with the exception's message and stack trace.
 */
package app.common;

import android.util.Log;

public class Logger {

  public static boolean debugEnabled;

  public static void debug(String message) {
    if (debugEnabled) {
      Log.d("DS", message);
    }
  }

  public static void info(String message) {
    Log.i("DS", message);
  }

  public static void error(Exception error) {
    warn(error.getMessage(), error);
  }

  public static void warn(String message, Exception error) {
    Log.w("DS", message, error);
  }
}
