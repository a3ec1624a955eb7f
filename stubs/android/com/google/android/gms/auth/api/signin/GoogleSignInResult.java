// Stand-in for Google sign-in's GoogleSignInResult (a service not rebuilt here). Nothing signs
// anyone in, so no instance is ever made.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {
  private final GoogleSignInAccount account;

  private GoogleSignInResult(GoogleSignInAccount account) {
    this.account = account;
  }

  public boolean isSuccess() {
    return account != null;
  }

  public GoogleSignInAccount getSignInAccount() {
    return account;
  }
}
