// Stand-in for Google Play services analytics: builds an event hit as a map of its fields.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {
  public static class EventBuilder {
    /**
     * Keys are plain names like category; the real builder writes &ec-style keys.
     */
    private final Map<String, String> hit = new LinkedHashMap<>();

    public EventBuilder setCategory(String category) {
      this.hit.put("category", category);
      return this;
    }

    public EventBuilder setAction(String action) {
      this.hit.put("action", action);
      return this;
    }

    public EventBuilder setLabel(String label) {
      this.hit.put("label", label);
      return this;
    }

    public EventBuilder setValue(long value) {
      this.hit.put("value", String.valueOf(value));
      return this;
    }

    public Map<String, String> build() {
      return new LinkedHashMap<>(this.hit);
    }
  }
}
