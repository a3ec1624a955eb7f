/*
 * Gives typed access to the eight required children of a comment card: a FrameLayout, three
 * ImageViews and four TextViews under a ConstraintLayout root. It offers only bind, so the caller
 * supplies a view that is already inflated. bind resolves each child by id in declaration order
 * and returns a binding only when all eight exist. Otherwise it throws a NullPointerException
 * naming the first missing id.
 */
package app.binding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds a comment card (layout comment_card) whose root is a ConstraintLayout.
 */
public final class MessageItemBinding {
  /**
   * The card's root, returned by getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout avatarHolder;

  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView dateLabel;

  @NonNull
  public final TextView messageLabel;

  @NonNull
  public final TextView movieRating;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final ImageView star;

  @NonNull
  public final ImageView vipFrame;

  /**
   * Private; the only caller is bind, after every lookup has succeeded.
   */
  private MessageItemBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout avatarHolder,
      @NonNull ImageView avatarImage, @NonNull TextView dateLabel, @NonNull TextView messageLabel,
      @NonNull TextView movieRating, @NonNull TextView nameLabel, @NonNull ImageView star,
      @NonNull ImageView vipFrame) {
    this.rootView = rootView;
    this.avatarHolder = avatarHolder;
    this.avatarImage = avatarImage;
    this.dateLabel = dateLabel;
    this.messageLabel = messageLabel;
    this.movieRating = movieRating;
    this.nameLabel = nameLabel;
    this.star = star;
    this.vipFrame = vipFrame;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must already contain the card's views, because this class never inflates anything
   * itself.
   */
  @NonNull
  public static MessageItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Lookups run from avatar_holder through vip_frame, so a view lacking star and vip_frame
    // reports star.
    missingId: {
      id = R.id.avatar_holder;
      FrameLayout avatarHolder = ViewBindings.findChildViewById(rootView, id);
      if (avatarHolder == null) {
        break missingId;
      }

      id = R.id.avatar_image;
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.date_label;
      TextView dateLabel = ViewBindings.findChildViewById(rootView, id);
      if (dateLabel == null) {
        break missingId;
      }

      id = R.id.message_label;
      TextView messageLabel = ViewBindings.findChildViewById(rootView, id);
      if (messageLabel == null) {
        break missingId;
      }

      id = R.id.movie_rating;
      TextView movieRating = ViewBindings.findChildViewById(rootView, id);
      if (movieRating == null) {
        break missingId;
      }

      id = R.id.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.star;
      ImageView star = ViewBindings.findChildViewById(rootView, id);
      if (star == null) {
        break missingId;
      }

      // The last lookup; passing it means all eight children were found.
      id = R.id.vip_frame;
      ImageView vipFrame = ViewBindings.findChildViewById(rootView, id);
      if (vipFrame == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a ConstraintLayout.
      return new MessageItemBinding((ConstraintLayout) rootView, avatarHolder, avatarImage,
          dateLabel, messageLabel, movieRating, nameLabel, star, vipFrame);
    }
    // getResourceName gives the id's resource name, of the form package:id/entry, for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
