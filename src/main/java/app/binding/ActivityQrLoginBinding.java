/*
 * Gives typed access to the five required children of the activity_qr_login layout. A caller
 * either inflates the layout through inflate or hands an existing root to bind. Either way, bind
 * resolves every child by id before building the binding. A binding therefore never exists with a
 * child missing; instead bind throws a NullPointerException naming the absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds R.layout.activity_qr_login: the QR image with its hint, expiry note and countdown, and
 * the progress bar shown while the code loads.
 */
public final class ActivityQrLoginBinding {
  /**
   * Returned by getRoot; this is the view a caller puts on screen.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final TextView loginHint;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final TextView timerText;

  /**
   * Reached only from bind, once all five lookups have succeeded.
   */
  private ActivityQrLoginBinding(@NonNull FrameLayout rootView, @NonNull TextView expiryText,
      @NonNull TextView loginHint, @NonNull ProgressBar progress, @NonNull ImageView qrImage,
      @NonNull TextView timerText) {
    this.rootView = rootView;
    this.expiryText = expiryText;
    this.loginHint = loginHint;
    this.progress = progress;
    this.qrImage = qrImage;
    this.timerText = timerText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the return value the inflated root instead of the parent. The root is
    // attached separately only when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_qr_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrLoginBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // The lookups run in field order, so if both expiryText and timerText are absent, only
    // expiryText is reported.
    missingId: {
      id = R.id.expiryText;
      TextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.loginHint;
      TextView loginHint = ViewBindings.findChildViewById(rootView, id);
      if (loginHint == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.timerText;
      TextView timerText = ViewBindings.findChildViewById(rootView, id);
      if (timerText == null) {
        break missingId;
      }

      // The cast requires the root to be a FrameLayout; any other type throws ClassCastException.
      return new ActivityQrLoginBinding((FrameLayout) rootView, expiryText, loginHint, progress,
          qrImage, timerText);
    }
    // getResourceName turns the numeric id into its package:type/entry name, such as
    // package:id/timerText, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
