/*
 * Wraps the epg_list layout, whose one required child is a VerticalGridView under a FrameLayout
 * root. inflate creates the tree and hands it to bind. bind either returns the binding or throws a
 * NullPointerException naming grid_view.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * The programme guide page of the player's side panel: one leanback grid.
 */
public final class EpgListBinding {
  /**
   * The root FrameLayout, exposed through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final VerticalGridView gridView;

  private EpgListBinding(@NonNull FrameLayout rootView, @NonNull VerticalGridView gridView) {
    this.rootView = rootView;
    this.gridView = gridView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the return value the inflated root, which bind needs; addView attaches it only
    // on request.
    View root = inflater.inflate(R.layout.epg_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgListBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      // With a single lookup, the only id this method can report missing is grid_view.
      id = R.id.grid_view;
      VerticalGridView gridView = ViewBindings.findChildViewById(rootView, id);
      if (gridView == null) {
        break missingId;
      }

      // Throws ClassCastException unless the root is a FrameLayout.
      return new EpgListBinding((FrameLayout) rootView, gridView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
