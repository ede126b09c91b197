/*
 * Runs under JUnit but asserts nothing. It prints the activity title, then one indented line per
 * top-level setting: its title, a disabled marker when it cannot be edited, and the value stored
 * under its key.
 */
package com.selsaro.android.shakenadrun;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.selsaro.android.shakenadrun.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: opens MainActivity in its host, Robolectric, as the launcher does, and prints the settings screen.
@RunWith(RobolectricTestRunner.class)
public class ShakeAndRun {
  @Test
  public void start() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // setup() runs create, start and resume, so the fragment transaction committed in onCreate has
    // run before the fragment is looked up.
    MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
        .findFragmentById(android.R.id.content)).getPreferenceScreen();
    System.out.println(activity.getTitle());
    for (int i = 0; i < screen.getPreferenceCount(); i++) {
      Preference setting = screen.getPreference(i);
      // The value is read from the stored map, so a key with nothing saved prints null.
      System.out.println("  " + setting.getTitle() + (setting.isEnabled() ? "" : " (disabled)") + ": "
          + setting.getSharedPreferences().getAll().get(setting.getKey()));
    }
  }
}
