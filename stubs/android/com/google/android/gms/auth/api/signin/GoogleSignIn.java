// Stand-in for Google sign-in's GoogleSignIn (a service not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.content.Context;

public final class GoogleSignIn {
  private GoogleSignIn() {}

  public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
    return new GoogleSignInClient(context, options);
  }
}
