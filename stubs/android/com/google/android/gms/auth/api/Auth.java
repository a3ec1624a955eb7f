// Stand-in for Play services' com.google.android.gms.auth.api.Auth (a service not rebuilt here).
// Nobody can sign in, so no intent carries a sign-in result: reading one gives null.
package com.google.android.gms.auth.api;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

public final class Auth {
  private Auth() {}

  public static final GoogleSignInApi GoogleSignInApi = data -> null;
}
