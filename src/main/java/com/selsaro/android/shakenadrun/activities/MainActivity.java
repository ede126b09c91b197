/*
 * Opens on the settings screen by putting a SettingsFragment in the content area, but only on a
 * fresh start, because after recreation the fragment manager restores the existing one.
 */
package com.selsaro.android.shakenadrun.activities;

import android.app.Activity;
import android.os.Bundle;

import com.selsaro.android.shakenadrun.fragments.SettingsFragment;

public class MainActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
    }
  }
}
