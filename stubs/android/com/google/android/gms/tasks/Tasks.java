// Stand-in for Play services' com.google.android.gms.tasks.Tasks (not served here): makes completed tasks.
package com.google.android.gms.tasks;

public final class Tasks {
  private Tasks() {}

  public static <TResult> Task<TResult> forResult(TResult result) {
    return new Task<>(result);
  }
}
