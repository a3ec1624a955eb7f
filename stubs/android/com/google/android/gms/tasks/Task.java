// Stand-in for Play services' com.google.android.gms.tasks.Task (not served here): a task that is
// already complete. Listeners run on the main thread, after the caller returns, as the real one does.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  private final TResult result;

  Task(TResult result) {
    this.result = result;
  }

  public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
    MAIN.post(() -> listener.onComplete(this));
    return this;
  }

  public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
    MAIN.post(() -> listener.onSuccess(result));
    return this;
  }

  /** The stand-in tasks always succeed, so a failure listener is never called. */
  public Task<TResult> addOnFailureListener(OnFailureListener listener) {
    return this;
  }
}
