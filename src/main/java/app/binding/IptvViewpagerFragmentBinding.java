/*
 * Binds the iptv_viewpager_fragment layout: a LinearLayout root with thirteen required children.
 * It uses the same ten ids and view types as the light fragment binding, plus a channelsContainer
 * layout, a LeanbackTabLayout and a LeanbackViewPager. inflate is the only factory that inflates;
 * it optionally attaches the root to a parent and passes it to bind. bind looks up each child by
 * id in declaration order and throws naming the first one absent. The binding is immutable once
 * built.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;
import uz.allplay.apptv.section.misc.LeanbackTabLayout;
import uz.allplay.apptv.section.misc.LeanbackViewPager;

public final class IptvViewpagerFragmentBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buySub;

  @NonNull
  public final LinearLayout buySubHolder;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final ImageView channelPoster;

  @NonNull
  public final LinearLayout channelsContainer;

  @NonNull
  public final TextView currentProgram;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final FrameLayout leftSideContainer;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView nextProgram;

  @NonNull
  public final Button promoBuy;

  /**
   * tabLayout and viewPager are typed as the app's own view classes, so the layout must declare
   * exactly those classes at these ids. Otherwise the assignment from findChildViewById fails with
   * ClassCastException.
   */
  @NonNull
  public final LeanbackTabLayout tabLayout;

  @NonNull
  public final LeanbackViewPager viewPager;

  private IptvViewpagerFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button buySub,
      @NonNull LinearLayout buySubHolder, @NonNull TextView channelName,
      @NonNull ImageView channelPoster, @NonNull LinearLayout channelsContainer,
      @NonNull TextView currentProgram, @NonNull LinearLayout header,
      @NonNull FrameLayout leftSideContainer, @NonNull TextView message,
      @NonNull TextView nextProgram, @NonNull Button promoBuy,
      @NonNull LeanbackTabLayout tabLayout, @NonNull LeanbackViewPager viewPager) {
    this.rootView = rootView;
    this.buySub = buySub;
    this.buySubHolder = buySubHolder;
    this.channelName = channelName;
    this.channelPoster = channelPoster;
    this.channelsContainer = channelsContainer;
    this.currentProgram = currentProgram;
    this.header = header;
    this.leftSideContainer = leftSideContainer;
    this.message = message;
    this.nextProgram = nextProgram;
    this.promoBuy = promoBuy;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IptvViewpagerFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params because attachToRoot is false. If attachToParent is
    // true, parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.iptv_viewpager_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IptvViewpagerFragmentBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported by name.
    int id;
    // All thirteen lookups run in declaration order and stop at the first null, leaving id on that
    // view. For example, a layout that has everything except tabLayout reports tabLayout, and
    // viewPager is never looked up.
    missingId: {
      id = R.id.buySub;
      Button buySub = ViewBindings.findChildViewById(rootView, id);
      if (buySub == null) {
        break missingId;
      }

      id = R.id.buySubHolder;
      LinearLayout buySubHolder = ViewBindings.findChildViewById(rootView, id);
      if (buySubHolder == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channel_poster;
      ImageView channelPoster = ViewBindings.findChildViewById(rootView, id);
      if (channelPoster == null) {
        break missingId;
      }

      // channelsContainer is one of the three views absent from the light layout's binding.
      // Dropping it from the layout makes every bind of this one fail here.
      id = R.id.channelsContainer;
      LinearLayout channelsContainer = ViewBindings.findChildViewById(rootView, id);
      if (channelsContainer == null) {
        break missingId;
      }

      id = R.id.currentProgram;
      TextView currentProgram = ViewBindings.findChildViewById(rootView, id);
      if (currentProgram == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.left_side_container;
      FrameLayout leftSideContainer = ViewBindings.findChildViewById(rootView, id);
      if (leftSideContainer == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.nextProgram;
      TextView nextProgram = ViewBindings.findChildViewById(rootView, id);
      if (nextProgram == null) {
        break missingId;
      }

      id = R.id.promoBuy;
      Button promoBuy = ViewBindings.findChildViewById(rootView, id);
      if (promoBuy == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      LeanbackTabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      LeanbackViewPager viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Reached only when all thirteen views were found. The root must be a LinearLayout, or this
      // cast throws ClassCastException.
      return new IptvViewpagerFragmentBinding((LinearLayout) rootView, buySub, buySubHolder,
          channelName, channelPoster, channelsContainer, currentProgram, header, leftSideContainer,
          message, nextProgram, promoBuy, tabLayout, viewPager);
    }
    // getResourceName converts the id of the first missing view into its full resource name for
    // the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
