// Stand-in for Firebase Analytics (a service not rebuilt here): events go to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void logEvent(String name, Bundle params) {
    Log.d("FirebaseAnalytics", "logEvent " + name + " " + params);
  }

  public static class Event {
    public static final String LOGIN = "login";
  }

  public static class Param {
    public static final String METHOD = "method";
    public static final String VALUE = "value";
  }
}
