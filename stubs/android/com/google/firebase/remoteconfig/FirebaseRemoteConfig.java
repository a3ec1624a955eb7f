// Stand-in for Firebase Remote Config (a service not rebuilt here): nothing is fetched and no
// defaults are set by the app, so every value is the static default (0 for a long).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseRemoteConfig {
  public static final long DEFAULT_VALUE_FOR_LONG = 0L;

  private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

  public static FirebaseRemoteConfig getInstance() {
    return INSTANCE;
  }

  /** Completes with false: no fetched values were activated. */
  public Task<Boolean> fetchAndActivate() {
    return Tasks.forResult(false);
  }

  public long getLong(String key) {
    return DEFAULT_VALUE_FOR_LONG;
  }
}
