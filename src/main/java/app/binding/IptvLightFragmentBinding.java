/*
 * Binds the iptv_light_fragment layout: a LinearLayout root with ten required children. These are
 * two buttons (buySub, promoBuy), two LinearLayouts (buySubHolder, header), four texts
 * (channelName, currentProgram, nextProgram, message), the channelPoster image and the
 * leftSideContainer frame. Only the three-argument inflate is offered; it inflates, optionally
 * attaches, and hands the root to bind. bind resolves every child by id and throws naming the
 * first one absent. The fields are final, so a re-inflated layout needs a new binding.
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

public final class IptvLightFragmentBinding {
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

  private IptvLightFragmentBinding(@NonNull LinearLayout rootView, @NonNull Button buySub,
      @NonNull LinearLayout buySubHolder, @NonNull TextView channelName,
      @NonNull ImageView channelPoster, @NonNull TextView currentProgram,
      @NonNull LinearLayout header, @NonNull FrameLayout leftSideContainer,
      @NonNull TextView message, @NonNull TextView nextProgram, @NonNull Button promoBuy) {
    this.rootView = rootView;
    this.buySub = buySub;
    this.buySubHolder = buySubHolder;
    this.channelName = channelName;
    this.channelPoster = channelPoster;
    this.currentProgram = currentProgram;
    this.header = header;
    this.leftSideContainer = leftSideContainer;
    this.message = message;
    this.nextProgram = nextProgram;
    this.promoBuy = promoBuy;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IptvLightFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only provides layout params and the inflated
    // LinearLayout is returned. With attachToParent true, a null parent makes addView throw.
    View root = inflater.inflate(R.layout.iptv_light_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IptvLightFragmentBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported by name.
    int id;
    // The ten lookups run in declaration order, and the first miss breaks out with id still
    // holding that view's id. For example, if header and message are both absent, only header is
    // reported.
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

      // The ids mix styles, channel_poster beside channelName, and the field is called
      // channelPoster whatever the id is spelled as.
      id = R.id.channel_poster;
      ImageView channelPoster = ViewBindings.findChildViewById(rootView, id);
      if (channelPoster == null) {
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

      // Reached only when all ten views were found. A root that is not a LinearLayout makes this
      // cast throw ClassCastException.
      return new IptvLightFragmentBinding((LinearLayout) rootView, buySub, buySubHolder, channelName,
          channelPoster, currentProgram, header, leftSideContainer, message, nextProgram, promoBuy);
    }
    // id is the first missing view's id, and getResourceName converts it to its full resource name
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
