// Stand-in for Play services' GoogleApiAvailability (a service not rebuilt here). It reports the
// (stand-in) services as present, so the sign-in client is built; that client signs nobody in.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;

public class GoogleApiAvailability {
  private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

  public static GoogleApiAvailability getInstance() {
    return INSTANCE;
  }

  public int isGooglePlayServicesAvailable(Context context) {
    return ConnectionResult.SUCCESS;
  }

  public boolean isUserResolvableError(int errorCode) {
    return errorCode == ConnectionResult.SERVICE_MISSING
        || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
        || errorCode == ConnectionResult.SERVICE_DISABLED
        || errorCode == ConnectionResult.SERVICE_INVALID;
  }

  /** No store to send the user to: shows nothing and says so. */
  public boolean showErrorDialogFragment(Activity activity, int errorCode, int requestCode) {
    return false;
  }

  /** No notification is posted. */
  public void showErrorNotification(Context context, int errorCode) {}
}
