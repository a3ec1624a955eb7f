/*
 * Binds the iptv_channels_fragment layout, whose root is a VerticalGridView exposed both through
 * getRoot() and as the channels field. Only the three-argument inflate exists, so callers always
 * supply a parent and an attach flag. bind does no child lookups; it only checks for null and
 * casts the root.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.leanback.widget.VerticalGridView;

import uz.allplay.apptv.R;

public final class IptvChannelsFragmentBinding {
  @NonNull
  private final VerticalGridView rootView;

  /**
   * This is the same object as rootView, because bind assigns the root to both fields.
   */
  @NonNull
  public final VerticalGridView channels;

  private IptvChannelsFragmentBinding(@NonNull VerticalGridView rootView,
      @NonNull VerticalGridView channels) {
    this.rootView = rootView;
    this.channels = channels;
  }

  @NonNull
  public VerticalGridView getRoot() {
    return rootView;
  }

  @NonNull
  public static IptvChannelsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here. When attachToParent is true, parent must be
    // non-null or addView throws.
    View root = inflater.inflate(R.layout.iptv_channels_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IptvChannelsFragmentBinding bind(@NonNull View rootView) {
    // The explicit check produces a NullPointerException labelled rootView. A non-null root that
    // is not a VerticalGridView fails at the cast below with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    VerticalGridView channels = (VerticalGridView) rootView;

    return new IptvChannelsFragmentBinding((VerticalGridView) rootView, channels);
  }
}
