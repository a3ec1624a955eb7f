/*
 * Wraps the home layout and its six required children: two containers, an error block, a reconnect
 * Button, an ImageView and the tab LinearLayout. inflate creates the tree and passes its root to
 * bind. bind resolves the children in a fixed order. It returns a binding only when every lookup
 * succeeds, so a caller can use any field without null checks. A missing child makes bind throw a
 * NullPointerException with the child's resource name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds R.layout.home, the tab shell of HomeActivity: the tab bar and fragment container, the
 * error block with its reconnect button, and the splash image laid over both.
 */
public final class HomeBinding {
  /**
   * The root FrameLayout, which getRoot returns for the caller to place on screen.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final LinearLayout errorLayout;

  @NonNull
  public final Button reconnectBtn;

  @NonNull
  public final ImageView splash;

  @NonNull
  public final LinearLayout tabs;

  /**
   * Private, reached only from bind once all six children are found.
   */
  private HomeBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout container,
      @NonNull LinearLayout contentLayout, @NonNull LinearLayout errorLayout,
      @NonNull Button reconnectBtn, @NonNull ImageView splash, @NonNull LinearLayout tabs) {
    this.rootView = rootView;
    this.container = container;
    this.contentLayout = contentLayout;
    this.errorLayout = errorLayout;
    this.reconnectBtn = reconnectBtn;
    this.splash = splash;
    this.tabs = tabs;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the root is neither attached nor
    // given container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps inflate returning the new root rather than the parent. addView below attaches it
    // only when attachToParent is true.
    View root = inflater.inflate(R.layout.home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // The order is container, contentLayout, errorLayout, reconnectBtn, splash, tabs; if splash
    // and tabs are both absent, splash is reported.
    missingId: {
      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.errorLayout;
      LinearLayout errorLayout = ViewBindings.findChildViewById(rootView, id);
      if (errorLayout == null) {
        break missingId;
      }

      id = R.id.reconnectBtn;
      Button reconnectBtn = ViewBindings.findChildViewById(rootView, id);
      if (reconnectBtn == null) {
        break missingId;
      }

      id = R.id.splash;
      ImageView splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.tabs;
      LinearLayout tabs = ViewBindings.findChildViewById(rootView, id);
      if (tabs == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a FrameLayout.
      return new HomeBinding((FrameLayout) rootView, container, contentLayout, errorLayout,
          reconnectBtn, splash, tabs);
    }
    // getResourceName turns the numeric id into its package:id/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
