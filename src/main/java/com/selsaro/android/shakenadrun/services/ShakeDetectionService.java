/*
 * Started service that, while the detector preference is on, reads the accelerometer, turns
 * readings into shakes and runs the configured action. onStartCommand checks the preference,
 * registers the listener and posts a foreground notification. The static instance field lets
 * ensureServiceIsRunning skip starting a service that is already detecting. Readings are taken at
 * most every 100 ms, and a shake counts when the decayed change in acceleration magnitude exceeds
 * 10 and at least 300 ms have passed since the last shake. Each shake moves a handler 500 ms into
 * the future on a shared background thread, so a burst of shakes triggers a single action that
 * wakes the screen and launches the chosen app or opens the chosen URL.
 */
package com.selsaro.android.shakenadrun.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.selsaro.android.shakenadrun.R;
import com.selsaro.android.shakenadrun.activities.MainActivity;
import com.selsaro.android.shakenadrun.utils.log.Logger;
import com.selsaro.android.shakenadrun.utils.preferences.PreferencesHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ShakeDetectionService extends Service implements SensorEventListener {
  /**
   * Limit on the absolute decayed sum, in the sensor's m/s² units.
   */
  private static final int SHAKE_THRESHOLD = 10;
  /**
   * Milliseconds of quiet after the last shake before the action fires.
   */
  private static final int SHAKE_MULTI_DETECTION_TIME = 500;
  /**
   * Minimum milliseconds between two counted shakes.
   */
  private static final int SHAKE_DETECTION_DELAY_AFTER_SHAKE = 300;
  /**
   * Minimum milliseconds between processed readings; readings in between are dropped.
   */
  private static final int SHAKE_DETECTION_DELAY = 100;
  /**
   * Set only once detection has begun and cleared in onDestroy. A service started while the
   * preference is off leaves it null.
   */
  private static ShakeDetectionService instance = null;
  /**
   * Static single thread, so handler runs never overlap and run off the main thread.
   */
  private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  private SensorManager mSensorManager = null;
  private ScheduledFuture<?> scheduledFuture = null;
  private long lastUpdate;
  private long lastShakeDetected;
  private float mAccel;
  private float mAccelCurrent;
  private float mAccelLast;
  private int numberOfShakes = 0;

  public static Boolean isInstanceCreated() {
    return instance != null;
  }

  public static void ensureServiceIsRunning(Context context) {
    Logger.i(ShakeDetectionService.class.getName(), "Ensuring shake detector is running");
    if (!ShakeDetectionService.isInstanceCreated()) {
      Logger.i(ShakeDetectionService.class.getName(), "Shake detector is not running");
      context.startService(new Intent(context, ShakeDetectionService.class));
    } else {
      Logger.i(ShakeDetectionService.class.getName(), "Shake detector is already running");
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    this.beginDetectingShakesIfEnabled();
    // START_STICKY asks the system to recreate the service after it is killed. onStartCommand then
    // runs again and checks the preference anew.
    return Service.START_STICKY;
  }

  private void configureFixedNotification() {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
      .setSmallIcon(R.drawable.ic_launcher)
      .setContentTitle(getString(R.string.app_name))
      .setContentText(getString(R.string.notification_message))
      .setAutoCancel(true)
      .setOngoing(true)
      .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0))
    ;
    // Notification priority can only be set from Jelly Bean on; older versions keep the default.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      builder.setPriority(NotificationCompat.PRIORITY_MIN);
    }
    // A foreground notification with id 1 keeps the service from being an early target when the
    // system reclaims memory.
    this.startForeground(1, builder.build());
  }

  @Override
  public void onDestroy() {
    // Cleared first, so a later ensureServiceIsRunning call starts a fresh service.
    instance = null;
    this.stopDetectingShakes();
    super.onDestroy();
  }

  private void beginDetectingShakesIfEnabled() {
    if (PreferencesHelper.isEnabled(this, "preference_detector_enabled", false)) {
      this.beginDetectingShakes();
      // Only a detecting service goes to the foreground. When the preference is off, no
      // notification is shown.
      this.configureFixedNotification();
    } else {
      Logger.i(ShakeDetectionService.class.getName(), "Shake detection not started due to configuration");
    }
  }

  private void beginDetectingShakes() {
    Logger.i(ShakeDetectionService.class.getName(), "Starting shake detector");
    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    mAccel = 0.00f;
    // Seeding with gravity makes the first reading at rest give a delta near 0 rather than about
    // 9.8, which would look like a shake.
    mAccelCurrent = SensorManager.GRAVITY_EARTH;
    mAccelLast = SensorManager.GRAVITY_EARTH;
    // lastShakeDetected starts at 0, so the first shake is never held back by the 300 ms gap.
    lastUpdate = System.currentTimeMillis();
    instance = this;
  }

  private void stopDetectingShakes() {
    Logger.i(ShakeDetectionService.class.getName(), "Stopping shake detector");
    if (mSensorManager != null) {
      mSensorManager.unregisterListener(this);
    }
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {

  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      long curTime = System.currentTimeMillis();

      if ((curTime - lastUpdate) > SHAKE_DETECTION_DELAY) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        mAccelLast = mAccelCurrent;
        mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
        float delta = mAccelCurrent - mAccelLast;
        // Decaying sum of magnitude changes, so gravity and slow motion are filtered out
        mAccel = mAccel * 0.9f + delta;

        // Example: at rest the magnitude is 9.8; a jump to 25 gives delta 15.2 and mAccel = 0 ×
        // 0.9 + 15.2 = 15.2 > 10, so a shake is counted. Falling back to 9.8 gives 13.68 − 15.2 =
        // −1.52. Because abs is used, a sharp drop can count as well.
        if (Math.abs(mAccel) > SHAKE_THRESHOLD && (curTime - lastShakeDetected) > SHAKE_DETECTION_DELAY_AFTER_SHAKE) {
          this.onShakeDetected();
          lastShakeDetected = curTime;
        }

        lastUpdate = curTime;
      }
    }
  }

  private void onShakeDetected() {
    // The count is only logged by the handler, which then resets it. It does not change which
    // action runs.
    this.numberOfShakes++;
    // Each new shake postpones the action, so consecutive shakes are grouped together
    if (scheduledFuture != null) {
      // Passing false lets a handler that is already running finish; only a pending one is
      // dropped.
      scheduledFuture.cancel(false);
    }
    // Example: shakes at 0 ms and 400 ms give one action at 900 ms.
    scheduledFuture = worker.schedule(shakeDetectedHandler, SHAKE_MULTI_DETECTION_TIME, TimeUnit.MILLISECONDS);
  }

  private Runnable shakeDetectedHandler = new Runnable() {
    public void run() {
      Logger.i(ShakeDetectionService.class.getName(), "Shake action detected: " + numberOfShakes);
      numberOfShakes = 0;
      PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
      // SCREEN_BRIGHT_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on so the launched
      // activity is visible. The finally block releases the lock even if starting the activity
      // throws.
      @SuppressWarnings("deprecation")
      PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
          PowerManager.ACQUIRE_CAUSES_WAKEUP, "tag");
      wakeLock.acquire();
      try {
        fireOnShakeAction();
      } finally {
        wakeLock.release();
      }
    }
  };

  private void fireOnShakeAction() {
    String selectedActionType = PreferencesHelper.getString(
        this,
        "preference_action_type",
        getString(R.string.preference_action_type_entries_default)
    );
    // Compares against the literal values "launch_app" and "open_url". Any other stored value does
    // nothing.
    if (selectedActionType.equals("launch_app")) {
      this.launchConfiguredApplication();
    } else if (selectedActionType.equals("open_url")) {
      this.openConfiguredUrl();
    }
  }

  private void launchConfiguredApplication() {
    if (getPackageManager() != null) {
      String applicationPackageName = PreferencesHelper.getString(
          this,
          "preference_launch_app_package",
          getString(R.string.preference_launch_app_package_default)
      );
      // Returns null when the package is no longer installed or has no launcher activity; in that
      // case the shake does nothing.
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(applicationPackageName);
      if (launchIntent != null) {
        // A service is not an activity, so it needs FLAG_ACTIVITY_NEW_TASK to start one.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(launchIntent);
      }
    }
  }

  private void openConfiguredUrl() {
    String urlToOpen = PreferencesHelper.getString(
        this,
        "preference_open_url_site",
        getString(R.string.preference_open_url_site_default)
    );
    // ACTION_VIEW lets the system pick whichever app handles the parsed URI, usually a browser for
    // http links.
    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen));
    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(browserIntent);
  }
}
