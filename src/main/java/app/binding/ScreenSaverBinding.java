/*
 * Gives typed access to the screen saver view: a FrameLayout root with a background image and a
 * logo image. Instances come from bind, either directly or through inflate, which builds the
 * screen_saver layout first. bind checks background and then logo, and throws if either is
 * missing.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds R.layout.screen_saver: the full-screen slide image and the logo over it.
 */
public final class ScreenSaverBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView background;

  @NonNull
  public final ImageView logo;

  private ScreenSaverBinding(@NonNull FrameLayout rootView, @NonNull ImageView background,
      @NonNull ImageView logo) {
    this.rootView = rootView;
    this.background = background;
    this.logo = logo;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ScreenSaverBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflater does not apply the layout params written on the root in the
    // layout file.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ScreenSaverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. The explicit addView below does so when asked, and that path
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.screen_saver, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ScreenSaverBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.background;
      ImageView background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast to pass.
      return new ScreenSaverBinding((FrameLayout) rootView, background, logo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
