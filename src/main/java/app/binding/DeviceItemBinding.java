/*
 * Wraps the device_item layout, whose four required children are a CheckBox and three TextViews.
 * inflate creates the tree and forwards its root to bind. bind resolves the children in
 * declaration order and returns a binding only when all of them exist. Otherwise it throws a
 * NullPointerException with the name of the first absent id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the device_item layout, whose root is a FrameLayout.
 */
public final class DeviceItemBinding {
  /**
   * The inflated root, exposed only through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final CheckBox checkbox;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView activeAt;

  @NonNull
  public final TextView isCurrent;

  /**
   * Called only from bind, so every argument is a view that was actually found.
   */
  private DeviceItemBinding(@NonNull FrameLayout rootView, @NonNull CheckBox checkbox, @NonNull TextView title, @NonNull TextView activeAt, @NonNull TextView isCurrent) {
    this.rootView = rootView;
    this.checkbox = checkbox;
    this.title = title;
    this.activeAt = activeAt;
    this.isCurrent = isCurrent;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeviceItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeviceItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false keeps the inflated root as the return value; with true, inflate would return the
    // parent instead. The root is attached by addView only when asked.
    View root = inflater.inflate(R.layout.device_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeviceItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // The checkbox is tried first, then title, active_at and is_current; a layout without title or
    // is_current reports only title.
    missingId: {
      id = R.id.checkbox;
      CheckBox checkbox = ViewBindings.findChildViewById(rootView, id);
      if (checkbox == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.active_at;
      TextView activeAt = ViewBindings.findChildViewById(rootView, id);
      if (activeAt == null) {
        break missingId;
      }

      id = R.id.is_current;
      TextView isCurrent = ViewBindings.findChildViewById(rootView, id);
      if (isCurrent == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a FrameLayout.
      return new DeviceItemBinding((FrameLayout) rootView, checkbox, title, activeAt, isCurrent);
    }
    // getResourceName turns the numeric id into a readable name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
