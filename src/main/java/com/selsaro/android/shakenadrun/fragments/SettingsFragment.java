/*
 * Settings screen that loads the preference layout and fills the launch-app list with every
 * installed application that has a launch intent, sorted by label and shown with icons. It listens
 * for preference changes only between onResume and onPause. When the detector switch changes, it
 * starts or stops the shake service and sends one analytics event. When the action type changes,
 * it enables one of the two dependent preferences (app package or URL). Because edits made while
 * paused go unseen, onResume applies the action-type state again.
 */
package com.selsaro.android.shakenadrun.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.selsaro.android.shakenadrun.R;
import com.selsaro.android.shakenadrun.services.ShakeDetectionService;
import com.selsaro.android.shakenadrun.utils.preferences.IconListPreference;
import com.selsaro.android.shakenadrun.utils.preferences.PreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
    // Must run after addPreferencesFromResource, because before that findPreference returns null
    // and the list would be left unfilled.
    configureEntriesForLaunchAppOptions();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The action-type enabled states are set here and not in onCreate. This covers the first
    // display and any change made while the listener was unregistered.
    handlePreferenceActionTypeChanged();
    if (getActivity() != null) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (getActivity() != null) {
      PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Null keys and any key other than these two are ignored.
    if (key != null) {
      if (key.equals("preference_detector_enabled")) {
        handlePreferenceDetectorEnabledChanged();
      } else if (key.equals("preference_action_type")) {
        handlePreferenceActionTypeChanged();
      }
    }
  }

  private void handlePreferenceDetectorEnabledChanged() {
    // Reads the value that was just stored, defaulting to false, so the service is started or
    // stopped to match it.
    if (PreferencesHelper.isEnabled(getActivity(), "preference_detector_enabled", false)) {
      ShakeDetectionService.ensureServiceIsRunning(getActivity());
      this.trackPreferenceDetectorEnabledChanged(true);
    } else {
      if (getActivity() != null) {
        getActivity().stopService(new Intent(getActivity(), ShakeDetectionService.class));
      }
      this.trackPreferenceDetectorEnabledChanged(false);
    }
  }

  private void trackPreferenceDetectorEnabledChanged(Boolean enabled) {
    // A new tracker is built for each event. dispatchLocalHits then sends the queued hit at once
    // instead of waiting for the periodic dispatch. Value 1 means the detector was enabled and 0
    // means it was disabled.
    Tracker tracker = GoogleAnalytics.getInstance(getActivity()).newTracker(R.string.ga_trackingId);
    tracker.send(new HitBuilders.EventBuilder()
        .setCategory("preferences")
        .setAction("change")
        .setLabel("DetectorEnabled")
        .setValue(enabled ? 1 : 0)
        .build());
    GoogleAnalytics.getInstance(getActivity()).dispatchLocalHits();
  }

  private void handlePreferenceActionTypeChanged() {
    if (getActivity() != null) {
      String actionTypeDefaultValue = getActivity().getString(R.string.preference_action_type_entries_default);
      String selectedActionType = PreferencesHelper.getString(getActivity(), "preference_action_type", actionTypeDefaultValue);
      ListPreference actionTypeOptions = (ListPreference) findPreference("preference_action_type");
      if (actionTypeOptions != null) {
        // Picks the case by the stored value's position in the entry values: 0 selects launch-app
        // and 1 selects open-URL. A value that is not found gives -1, and any other index also
        // leaves both dependent preferences as they were.
        switch (actionTypeOptions.findIndexOfValue(selectedActionType)) {
          case 0:
            handlePreferenceActionTypeLaunchApp();
            break;
          case 1:
            handlePreferenceActionTypeOpenUrl();
            break;
        }
      }
    }
  }

  private void handlePreferenceActionTypeLaunchApp() {
    findPreference("preference_launch_app_package").setEnabled(true);
    findPreference("preference_open_url_site").setEnabled(false);
  }

  private void handlePreferenceActionTypeOpenUrl() {
    findPreference("preference_open_url_site").setEnabled(true);
    findPreference("preference_launch_app_package").setEnabled(false);
  }

  private void configureEntriesForLaunchAppOptions() {
    if (getActivity() != null && getActivity().getPackageManager() != null) {
      List<AvailableApplication> entries = new ArrayList<>();
      // The full installed list is filtered below, so system packages without a launcher activity
      // never appear as choices.
      List<ApplicationInfo> packages = getActivity().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
      // Only applications that can be launched are offered
      for (ApplicationInfo packageInfo: packages) {
        Intent launchIntent = getActivity().getPackageManager().getLaunchIntentForPackage(packageInfo.packageName);
        if (launchIntent != null) {
          entries.add(new AvailableApplication(
              packageInfo.packageName,
              getActivity().getPackageManager().getApplicationLabel(packageInfo).toString(),
              getActivity().getPackageManager().getApplicationIcon(packageInfo)
          ));
        }
      }
      // Case is ignored, so for example "maps" sorts between "Calendar" and "Phone".
      Collections.sort(entries, new AvailableApplicationComparator());
      IconListPreference launchAppPackagePreference = (IconListPreference)findPreference("preference_launch_app_package");
      if (launchAppPackagePreference != null) {
        // The three lists are filled in one pass so that index i of labels, values and icons
        // describes the same application. The value stored for a choice is the package name, not
        // the label.
        List<String> entryLabels = new ArrayList<>(entries.size());
        List<String> entryValues = new ArrayList<>(entries.size());
        List<Drawable> entryIcons = new ArrayList<>(entries.size());
        for (AvailableApplication application: entries) {
          entryLabels.add(application.packageLabel);
          entryValues.add(application.packageName);
          entryIcons.add(application.packageIcon);
        }
        launchAppPackagePreference.setEntries(entryLabels.toArray(new CharSequence[entryLabels.size()]));
        launchAppPackagePreference.setEntryValues(entryValues.toArray(new CharSequence[entryValues.size()]));
        launchAppPackagePreference.setEntryIcons(entryIcons.toArray(new Drawable[entryIcons.size()]));
      }
    }
  }

  /**
   * Holds one launchable application's package name, display label and icon while the list is
   * sorted.
   */
  private class AvailableApplication {
    String packageName;
    String packageLabel;
    Drawable packageIcon;

    AvailableApplication(String name, String label, Drawable icon) {
      this.packageLabel = label;
      this.packageName = name;
      this.packageIcon = icon;
    }
  }

  private class AvailableApplicationComparator implements Comparator<AvailableApplication> {
    @Override
    public int compare(AvailableApplication lhs, AvailableApplication rhs) {
      // Labels that differ only in case compare as equal. Collections.sort is stable, so such apps
      // keep the order in which the package manager returned them.
      return lhs.packageLabel.compareToIgnoreCase(rhs.packageLabel);
    }
  }
}
