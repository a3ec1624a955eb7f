// Stand-in for Google sign-in's GoogleSignInAccount (a service not rebuilt here). Nothing signs
// anyone in, so no instance is ever made.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
  private final String idToken;

  private GoogleSignInAccount(String idToken) {
    this.idToken = idToken;
  }

  public String getIdToken() {
    return idToken;
  }
}
