// Stand-in for Firebase Crashlytics (a service not rebuilt here): reports go to the log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
  private static final String TAG = "FirebaseCrashlytics";
  private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

  public static FirebaseCrashlytics getInstance() {
    return INSTANCE;
  }

  public void recordException(Throwable throwable) {
    Log.w(TAG, "recordException", throwable);
  }

  public void setUserId(String identifier) {
    Log.d(TAG, "setUserId " + identifier);
  }

  public void setCustomKey(String key, String value) {
    Log.d(TAG, "setCustomKey " + key + "=" + value);
  }
}
