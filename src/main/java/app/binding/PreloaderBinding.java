/*
 * Wraps the waiting screen's LinearLayout root and its time text. bind returns the binding when a
 * view with id time exists under the root, and throws otherwise.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the waiting screen (waiting_sub_fragment): a LinearLayout root with the countdown text.
 */
public final class PreloaderBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView time;

  private PreloaderBinding(@NonNull LinearLayout rootView, @NonNull TextView time) {
    this.rootView = rootView;
    this.time = time;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PreloaderBinding bind(@NonNull View rootView) {
    // There is only one lookup here, so on a break id is always R.id.time and the error names that
    // view.
    int id;
    missingId: {
      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      return new PreloaderBinding((LinearLayout) rootView, time);
    }
    // getResourceName gives the full package:type/entry name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
