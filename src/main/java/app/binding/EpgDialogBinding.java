/*
 * Wraps the epg_dialog layout: a close Button and the epgList RecyclerView under a LinearLayout
 * root. inflate creates the tree and passes it to bind, which finds both children by id. bind
 * returns a binding only when both are present and otherwise throws with the first missing id's
 * name.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * The programme guide dialog: the guide list and a close button.
 */
public final class EpgDialogBinding {
  /**
   * The root LinearLayout, returned by getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button close;

  @NonNull
  public final RecyclerView epgList;

  private EpgDialogBinding(@NonNull LinearLayout rootView, @NonNull Button close, @NonNull RecyclerView epgList) {
    this.rootView = rootView;
    this.close = close;
    this.epgList = epgList;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpgDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false makes the call return the new root, which bind needs; the
    // parent, when present, only supplies layout params until addView attaches it.
    View root = inflater.inflate(R.layout.epg_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpgDialogBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      // close is checked before epg_list, so it is reported when both are absent.
      id = R.id.close;
      Button close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.epg_list;
      RecyclerView epgList = ViewBindings.findChildViewById(rootView, id);
      if (epgList == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new EpgDialogBinding((LinearLayout) rootView, close, epgList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
