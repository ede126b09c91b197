/*
 * Reads single values from the app's default shared preferences and returns the given default when
 * the key is absent. Each call fetches the preferences again through the context.
 */
package com.selsaro.android.shakenadrun.utils.preferences;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferencesHelper {
  public static boolean isEnabled(Context context, String key, boolean defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
  }

  public static String getString(Context context, String key, String defaultValue) {
    return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
  }
}
