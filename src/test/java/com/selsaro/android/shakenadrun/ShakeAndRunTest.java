/*
 * Robolectric tests that drive the app the way a user and the host would. They cover the settings
 * screen, the shake detection service and the boot receiver. The tests check stored preferences,
 * started activities, the foreground notification, and analytics hits read back from the log.
 * Settings tests open MainActivity and click rows of its preference list. Detection tests save a
 * configuration, then run the service that the app asked the host to start and feed it
 * accelerometer readings. Every service built is kept so that it is destroyed after the test.
 */
package com.selsaro.android.shakenadrun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;
import android.widget.TextView;

import com.selsaro.android.shakenadrun.activities.MainActivity;
import com.selsaro.android.shakenadrun.services.ShakeDetectionService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShakeAndRunTest {
  private final Application application = RuntimeEnvironment.getApplication();
  private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
  private final ShadowSensorManager sensors = shadowOf(application.getSystemService(SensorManager.class));
  /**
   * The only accelerometer the shadow sensor manager knows. Each event sent by move names it as
   * its source.
   */
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  /**
   * Filled by runStartedService. destroyServices tears each one down after the test, which also
   * removes its sensor listener.
   */
  private final List<ServiceController<ShakeDetectionService>> services = new ArrayList<>();
  /**
   * Set by openSettings. tap uses it, so a test must call openSettings first.
   */
  private PreferenceFragment settings;

  @Before
  public void addAccelerometer() {
    // Runs before each test, so a sensor of the accelerometer type exists to be listened to.
    sensors.addSensor(accelerometer);
  }

  @After
  public void destroyServices() {
    for (ServiceController<ShakeDetectionService> service : services) {
      service.destroy();
    }
  }

  private PreferenceScreen openSettings() {
    // setupActivity takes the activity through its full lifecycle, so the fragment committed in
    // onCreate is already attached here.
    settings = (PreferenceFragment) Robolectric.setupActivity(MainActivity.class).getFragmentManager()
        .findFragmentById(android.R.id.content);
    return settings.getPreferenceScreen();
  }

  /**
   * Clicks the settings row at this position, then runs queued main-thread work. It returns the
   * newest dialog, which can be one left over from an earlier tap when this row opens none, as the
   * checkbox row does.
   */
  private AlertDialog tap(int row) {
    settings.getListView().performItemClick(null, row, row);
    settle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void settle() {
    // Runs every task posted to the main looper, delayed ones included, so listeners and
    // broadcasts finish before the assertions.
    shadowOf(Looper.getMainLooper()).runToEndOfTasks();
  }

  // The host's part: runs the service that the app asked to start
  private ShakeDetectionService runStartedService() {
    // Takes the oldest start request, so each call consumes one. If nothing was started, this is
    // null and the next line throws.
    Intent started = shadowOf(application).getNextStartedService();
    assertEquals(ShakeDetectionService.class.getName(), started.getComponent().getClassName());
    // Flags 0 and start id 1, as for a first start by the system.
    services.add(Robolectric.buildService(ShakeDetectionService.class, started).create().startCommand(0, 1));
    return services.get(services.size() - 1).get();
  }

  private void detect(String actionType, String setting, String value) {
    // Saved in one commit before the service starts, so the service sees the whole configuration
    // from its start.
    preferences.edit().putBoolean("preference_detector_enabled", true)
        .putString("preference_action_type", actionType).putString(setting, value).commit();
    ShakeDetectionService.ensureServiceIsRunning(application);
    runStartedService();
  }

  /**
   * Sends one reading per value, on the z axis with x and y at zero, 160 ms apart. For example,
   * move(30, 9.8f, 30) spans about 480 ms.
   */
  private void move(float... accelerations) throws InterruptedException {
    for (float acceleration : accelerations) {
      // The sleep is real, so the gaps appear in the nanoTime stamps the events carry.
      Thread.sleep(160);
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
          .setValues(new float[] {0, 0, acceleration}).setTimestamp(System.nanoTime()).build());
    }
    // Waits a second after the last reading before the caller asserts.
    Thread.sleep(1000);
  }

  private String lastHit() {
    // The analytics stub logs under this tag only when hits are dispatched, so a hit counts here
    // once it is dispatched. With no hit logged, the next line throws.
    List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
    return hits.get(hits.size() - 1).msg;
  }

  @Test
  public void opensOnTheFourSettingsWithTheWebPageDisabled() {
    PreferenceScreen screen = openSettings();
    String[] keys = new String[screen.getPreferenceCount()];
    for (int i = 0; i < keys.length; i++) {
      keys[i] = screen.getPreference(i).getKey();
    }
    assertArrayEquals(new String[] {"preference_detector_enabled", "preference_action_type",
        "preference_launch_app_package", "preference_open_url_site"}, keys);
    // Passes only if false is actually stored, because a missing key would return the fallback
    // true.
    assertFalse(preferences.getBoolean("preference_detector_enabled", true));
    // With no action type saved, the app setting (row 2) is editable and the web page setting (row
    // 3) is not.
    assertTrue(screen.getPreference(2).isEnabled());
    assertFalse(screen.getPreference(3).isEnabled());
  }

  @Test
  public void choosingTheActionEnablesItsSetting() {
    PreferenceScreen screen = openSettings();
    // Row 1 is the action list. Its second item saves open_url and its first launch_app, as the
    // assertions after each click show.
    shadowOf(tap(1)).clickOnItem(1);
    settle();
    assertEquals("open_url", preferences.getString("preference_action_type", null));
    assertTrue(screen.getPreference(3).isEnabled());
    assertFalse(screen.getPreference(2).isEnabled());
    shadowOf(tap(1)).clickOnItem(0);
    settle();
    assertTrue(screen.getPreference(2).isEnabled());
    assertFalse(screen.getPreference(3).isEnabled());
  }

  @Test
  public void theAppListShowsLaunchableAppsByLabelWithIcons() {
    ComponentName alpha = new ComponentName("alpha.app", "alpha.app.Main");
    // alpha.app gets a launcher activity, while beta.app is installed with none and must not be
    // listed.
    shadowOf(application.getPackageManager()).addActivityIfNotPresent(alpha);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    shadowOf(application.getPackageManager()).addIntentFilterForActivity(alpha, launcher);
    PackageInfo beta = new PackageInfo();
    beta.packageName = "beta.app";
    shadowOf(application.getPackageManager()).installPackage(beta);
    openSettings();
    AlertDialog list = tap(2);
    ListView rows = list.getListView();
    assertEquals(2, rows.getCount());
    for (int i = 0; i < 2; i++) {
      TextView row = (TextView) rows.getAdapter().getView(i, null, rows);
      // Rows show labels, with alpha.app first. alpha.app has no label of its own, so its row text
      // equals its package name, and the second row is this app.
      assertEquals(i == 0 ? "alpha.app" : "Shake and Run", row.getText().toString());
      assertNotNull(row.getCompoundDrawables()[0]);
    }
    // No settle is needed: the choice is saved and the dialog closes within the click.
    shadowOf(list).clickOnItem(0);
    assertEquals("alpha.app", preferences.getString("preference_launch_app_package", null));
    assertFalse(list.isShowing());
  }

  @Test
  public void theWebPageSettingStoresTheAddressTyped() {
    // Saving open_url before the screen opens makes row 3 editable, so tap(3) opens its dialog.
    preferences.edit().putString("preference_action_type", "open_url").commit();
    EditTextPreference site = (EditTextPreference) openSettings().getPreference(3);
    AlertDialog dialog = tap(3);
    site.getEditText().setText("https://example.org/news");
    // The typed address is stored only through the positive button.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle();
    assertEquals("https://example.org/news", preferences.getString("preference_open_url_site", null));
  }

  @Test
  public void theCheckboxTurnsDetectionOnAndOff() {
    openSettings();
    // Row 0 is the checkbox. Turning it on makes the app ask for the service to start.
    tap(0);
    ShakeDetectionService service = runStartedService();
    assertTrue(sensors.hasListener(service));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Shake and Run", notification.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(application.getString(R.string.notification_message), notification.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.drawable.ic_launcher, notification.getSmallIcon().getResId());
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    // Already in the log here, so this hit was dispatched during the tap. A value of 1 means on
    // and 0 means off.
    assertEquals("{category=preferences, action=change, label=DetectorEnabled, value=1}", lastHit());
    tap(0);
    // Turning detection off asks the host to stop the service. The test then destroys it as the
    // host would.
    assertEquals(ShakeDetectionService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
    services.get(0).destroy();
    assertFalse(sensors.hasListener(service));
    assertEquals("{category=preferences, action=change, label=DetectorEnabled, value=0}", lastHit());
  }

  @Test
  public void quickShakesLaunchTheChosenAppOnceAndGentleMotionNothing() throws Exception {
    // This app's own package as the target, so a launch shows up as MainActivity.
    detect("launch_app", "preference_launch_app_package", application.getPackageName());
    // Readings near 9.8, the pull of gravity at rest, must start nothing.
    move(10.5f, 9.5f, 10.2f);
    assertNull(shadowOf(application).getNextStartedActivity());
    move(30, 9.8f, 30, 9.8f, 30);
    assertEquals(MainActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    // Only one launch came from the burst of three spikes of 30.
    assertNull(shadowOf(application).getNextStartedActivity());
  }

  @Test
  public void aShakeOpensTheChosenPage() throws Exception {
    detect("open_url", "preference_open_url_site", "https://example.org/news");
    move(30);
    Intent opened = shadowOf(application).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(Uri.parse("https://example.org/news"), opened.getData());
    // From here, starting an activity with no match fails. The second shake's page start finds no
    // browser, and the latest wake lock must still end up not held.
    shadowOf(application).checkActivities(true);
    move(30);
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
  }

  @Test
  public void aShakeStartsNothingForAnAppWithoutLaunchIntent() throws Exception {
    // beta.app is not installed in this test, so it has no launch intent, and the shake must start
    // nothing.
    detect("launch_app", "preference_launch_app_package", "beta.app");
    move(30);
    assertNull(shadowOf(application).getNextStartedActivity());
  }

  @Test
  public void bootStartsTheServiceWhichDetectsOnlyWhenEnabled() {
    // Each boot broadcast starts the service whether detection is on or off. The service listens
    // to the accelerometer only when the enabled setting is true.
    application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    assertFalse(sensors.hasListener(runStartedService()));
    // The second boot gives a second service instance. Both are kept and destroyed after the test.
    preferences.edit().putBoolean("preference_detector_enabled", true).commit();
    application.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    settle();
    assertTrue(sensors.hasListener(runStartedService()));
  }
}
