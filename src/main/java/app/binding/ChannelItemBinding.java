/*
 * Binds the views of an item layout: title and EPG text, an icon, a lock FrameLayout, HD and
 * premium badge texts, and the LinearLayouts that hold them. bind resolves eight child ids in a
 * fixed order and builds the binding through the private constructor. If any id is not found, it
 * throws NullPointerException with the resource name of the first missing id.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class ChannelItemBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout badges;

  @NonNull
  public final TextView epg;

  @NonNull
  public final TextView hdBadge;

  @NonNull
  public final ImageView icon;

  /**
   * The view under R.id.lock must be a FrameLayout, or the narrowing at lookup throws
   * ClassCastException.
   */
  @NonNull
  public final FrameLayout lock;

  @NonNull
  public final TextView premiumBadge;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout titleAndEpg;

  /**
   * The constructor is private, so bind is the only way to obtain an instance.
   */
  private ChannelItemBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout badges,
      @NonNull TextView epg, @NonNull TextView hdBadge, @NonNull ImageView icon,
      @NonNull FrameLayout lock, @NonNull TextView premiumBadge, @NonNull TextView title,
      @NonNull LinearLayout titleAndEpg) {
    this.rootView = rootView;
    this.badges = badges;
    this.epg = epg;
    this.hdBadge = hdBadge;
    this.icon = icon;
    this.lock = lock;
    this.premiumBadge = premiumBadge;
    this.title = title;
    this.titleAndEpg = titleAndEpg;
  }

  /**
   * Lookups run in this order: badges, epg, hd_badge, icon, lock, premium_badge, title,
   * title_and_epg. If icon and title were both missing, only icon would be named, because the
   * block is left at the first null.
   */
  @NonNull
  public static ChannelItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // The break skips the return, so the code after the block runs only on a failed lookup.
    missingId: {
      id = R.id.badges;
      LinearLayout badges = ViewBindings.findChildViewById(rootView, id);
      if (badges == null) {
        break missingId;
      }

      id = R.id.epg;
      TextView epg = ViewBindings.findChildViewById(rootView, id);
      if (epg == null) {
        break missingId;
      }

      id = R.id.hd_badge;
      TextView hdBadge = ViewBindings.findChildViewById(rootView, id);
      if (hdBadge == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.lock;
      FrameLayout lock = ViewBindings.findChildViewById(rootView, id);
      if (lock == null) {
        break missingId;
      }

      id = R.id.premium_badge;
      TextView premiumBadge = ViewBindings.findChildViewById(rootView, id);
      if (premiumBadge == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_and_epg;
      LinearLayout titleAndEpg = ViewBindings.findChildViewById(rootView, id);
      if (titleAndEpg == null) {
        break missingId;
      }

      // The root must be a FrameLayout. This cast is done only after all eight lookups, so a wrong
      // root type shows up as ClassCastException only when every child was found.
      return new ChannelItemBinding((FrameLayout) rootView, badges, epg, hdBadge, icon, lock,
          premiumBadge, title, titleAndEpg);
    }
    // id holds the value assigned just before the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
