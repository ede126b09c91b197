// Stand-in for Google Play services analytics: a tracker hands each hit to its GoogleAnalytics.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
  private final GoogleAnalytics analytics;

  Tracker(GoogleAnalytics analytics) {
    this.analytics = analytics;
  }

  /**
   * Only queues the hit; the real tracker sends it for delivery.
   */
  public void send(Map<String, String> hit) {
    this.analytics.keep(hit);
  }
}
