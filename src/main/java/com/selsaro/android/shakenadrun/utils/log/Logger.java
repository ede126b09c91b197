/*
 * Passes info messages straight to the Android log under the given tag.
 */
package com.selsaro.android.shakenadrun.utils.log;

import android.util.Log;

public class Logger {
  public static void i(String tag, String message) {
    Log.i(tag, message);
  }
}
