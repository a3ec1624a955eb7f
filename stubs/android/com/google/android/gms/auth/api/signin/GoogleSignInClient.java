// Stand-in for Google sign-in's GoogleSignInClient (a service not rebuilt here): nobody is ever
// signed in; the sign-in intent opens SignInHubActivity, which ends with RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
  private final Context context;

  GoogleSignInClient(Context context, GoogleSignInOptions options) {
    this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
  }

  public Intent getSignInIntent() {
    return new Intent(context, SignInHubActivity.class);
  }

  public Task<Void> signOut() {
    return Tasks.forResult(null);
  }
}
