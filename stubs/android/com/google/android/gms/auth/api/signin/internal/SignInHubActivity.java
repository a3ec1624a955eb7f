// Stand-in for Google sign-in's SignInHubActivity (a service not rebuilt here): the screen the
// sign-in intent opens. Nobody can sign in, so it ends at once with RESULT_CANCELED and no data.
// Declare it in the app's manifest, as the real library's manifest does.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

public class SignInHubActivity extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setResult(RESULT_CANCELED);
    finish();
  }
}
