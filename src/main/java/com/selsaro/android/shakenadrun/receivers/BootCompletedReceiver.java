/*
 * Reacts to any broadcast it receives, without checking the action, by asking the shake detection
 * service to start if it is not running.
 */
package com.selsaro.android.shakenadrun.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selsaro.android.shakenadrun.services.ShakeDetectionService;

public class BootCompletedReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ShakeDetectionService.ensureServiceIsRunning(context);
  }
}
