// Stand-in for Google Play services analytics, which is not served: it keeps the hits its trackers
// send and writes them to the log when they are dispatched. It sends nothing anywhere.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
  private static GoogleAnalytics instance = null;
  private final List<Map<String, String>> localHits = new ArrayList<>();

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  /**
   * configResId is ignored here; the real GoogleAnalytics reads tracker settings from that
   * resource.
   */
  public Tracker newTracker(int configResId) {
    return new Tracker(this);
  }

  synchronized void keep(Map<String, String> hit) {
    this.localHits.add(hit);
  }

  /**
   * Writes hits to the log; the real method sends them to the analytics service.
   */
  public synchronized void dispatchLocalHits() {
    for (Map<String, String> hit : this.localHits) {
      Log.i("GoogleAnalytics", hit.toString());
    }
    this.localHits.clear();
  }
}
