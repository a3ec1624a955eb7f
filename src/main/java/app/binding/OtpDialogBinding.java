/*
 * Gives typed access to the PIN dialog's check button, code field and title text. bind searches
 * the given root for each id in turn (check, then code, then name) and builds the binding only
 * when all three were found. Otherwise it throws with the resource name of the first one missing.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;
import uz.allplay.apptv.util.OtpView;

/**
 * Binds the PIN check dialog (verify_pincode_dialog): a LinearLayout root with a title, the PIN
 * field and the check button.
 */
public final class OtpDialogBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button check;

  @NonNull
  public final OtpView code;

  @NonNull
  public final TextView name;

  private OtpDialogBinding(@NonNull LinearLayout rootView, @NonNull Button check, @NonNull OtpView code, @NonNull TextView name) {
    this.rootView = rootView;
    this.check = check;
    this.code = code;
    this.name = name;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OtpDialogBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress, so after a break it still names the view that was
    // not found; for example, it is R.id.code when the button exists but the code field does not.
    int id;
    missingId: {
      id = R.id.check;
      Button check = ViewBindings.findChildViewById(rootView, id);
      if (check == null) {
        break missingId;
      }

      id = R.id.code;
      OtpView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new OtpDialogBinding((LinearLayout) rootView, check, code, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
