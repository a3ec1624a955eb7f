/*
 * Wraps the cinema_fragment layout: an ImageView plus the app's own LeanbackTabLayout and
 * LeanbackViewPager. inflate creates the tree and passes it to bind. bind resolves the three
 * children in order and fails on the first one not found. The caller then works with the typed
 * fields and takes the root from getRoot.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;
import uz.allplay.apptv.section.misc.LeanbackTabLayout;
import uz.allplay.apptv.section.misc.LeanbackViewPager;

/**
 * Binds the cinema_fragment layout, whose root is a LinearLayout.
 */
public final class CinemaFragmentBinding {
  /**
   * Kept private; callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView filter;

  @NonNull
  public final LeanbackTabLayout tabLayout;

  @NonNull
  public final LeanbackViewPager viewPager;

  /**
   * Private constructor; bind calls it only after all three children were found.
   */
  private CinemaFragmentBinding(@NonNull LinearLayout rootView, @NonNull ImageView filter, @NonNull LeanbackTabLayout tabLayout, @NonNull LeanbackViewPager viewPager) {
    this.rootView = rootView;
    this.filter = filter;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CinemaFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CinemaFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // false keeps the return value the new root rather than the parent; attaching happens through
    // addView only when requested.
    View root = inflater.inflate(R.layout.cinema_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CinemaFragmentBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // filter is checked first, so a layout lacking both filter and view_pager reports filter.
    missingId: {
      id = R.id.filter;
      ImageView filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.tab_layout;
      LeanbackTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.view_pager;
      LeanbackViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new CinemaFragmentBinding((LinearLayout) rootView, filter, tabLayout, viewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
