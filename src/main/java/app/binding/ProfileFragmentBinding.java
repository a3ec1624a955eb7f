/*
 * Binds a profile layout with two images, content and additional-info text, and two LinearLayout
 * containers. inflate builds R.layout.profile_fragment without attaching it, optionally adds it to
 * parent, and passes the root to bind. bind resolves six child ids in order, then returns the
 * binding or throws NullPointerException naming the first missing id.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class ProfileFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView additionalInfo;

  @NonNull
  public final LinearLayout container;

  @NonNull
  public final TextView content;

  @NonNull
  public final LinearLayout holder;

  @NonNull
  public final ImageView profileImage;

  @NonNull
  public final ImageView vipFrame;

  private ProfileFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView additionalInfo,
      @NonNull LinearLayout container, @NonNull TextView content, @NonNull LinearLayout holder,
      @NonNull ImageView profileImage, @NonNull ImageView vipFrame) {
    this.rootView = rootView;
    this.additionalInfo = additionalInfo;
    this.container = container;
    this.content = content;
    this.holder = holder;
    this.profileImage = profileImage;
    this.vipFrame = vipFrame;
  }

  /**
   * Returns the LinearLayout root that bind received.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it.
   */
  @NonNull
  public static ProfileFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using false keeps the return value as the inflated root, which is the view bind needs, while
    // parent still supplies layout params.
    View root = inflater.inflate(R.layout.profile_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The ids mix camel case (additionalInfo, profileImage) with underscores (vip_frame). An id
   * renamed in the layout must still match these exact R.id names, or bind fails at that lookup.
   */
  @NonNull
  public static ProfileFragmentBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // With container missing, for example, id is left as R.id.container, and content, holder,
    // profileImage and vip_frame are never looked up.
    missingId: {
      id = R.id.additionalInfo;
      TextView additionalInfo = ViewBindings.findChildViewById(rootView, id);
      if (additionalInfo == null) {
        break missingId;
      }

      id = R.id.container;
      LinearLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.holder;
      LinearLayout holder = ViewBindings.findChildViewById(rootView, id);
      if (holder == null) {
        break missingId;
      }

      id = R.id.profileImage;
      ImageView profileImage = ViewBindings.findChildViewById(rootView, id);
      if (profileImage == null) {
        break missingId;
      }

      id = R.id.vip_frame;
      ImageView vipFrame = ViewBindings.findChildViewById(rootView, id);
      if (vipFrame == null) {
        break missingId;
      }

      // The root cast comes last, so a root that is not a LinearLayout throws ClassCastException
      // only after all six children were found.
      return new ProfileFragmentBinding((LinearLayout) rootView, additionalInfo, container, content,
          holder, profileImage, vipFrame);
    }
    // Reached only through break, with id set to the failed lookup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
