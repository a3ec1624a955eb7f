// Stand-in for Google sign-in's GoogleSignInApi (a service not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public interface GoogleSignInApi {
  GoogleSignInResult getSignInResultFromIntent(Intent data);
}
