/*
 * Gives typed access to the seventeen required children of the movie_rent_dialog layout under a
 * FrameLayout root: two ImageViews, ten TextViews, a LinearLayout, a RecyclerView, two Buttons and
 * a ProgressBar. The class only binds, so the caller inflates the view and passes the root to
 * bind. bind resolves the children by id in declaration order. It builds the binding only after
 * the last lookup, so every public field refers to a found view. When a child is missing, bind
 * throws a NullPointerException naming that id, and no later lookups run.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the movie_rent_dialog layout, whose root is a FrameLayout.
 */
public final class MovieRentBinding {
  /**
   * The root FrameLayout; getRoot returns it, while each child has its own public field.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView titleOrig;

  @NonNull
  public final TextView price;

  @NonNull
  public final TextView typeTitle;

  @NonNull
  public final TextView typeDesc;

  @NonNull
  public final TextView typeInfo;

  @NonNull
  public final TextView approveText;

  @NonNull
  public final ImageView avatar;

  @NonNull
  public final TextView balance;

  @NonNull
  public final TextView allplayId;

  @NonNull
  public final TextView dueView;

  @NonNull
  public final LinearLayout cardsViewHolder;

  @NonNull
  public final RecyclerView cardsView;

  @NonNull
  public final Button addCard;

  @NonNull
  public final Button buyBtn;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Private; bind is the only caller, and it passes views in the same order as the fields.
   */
  private MovieRentBinding(@NonNull FrameLayout rootView, @NonNull ImageView poster, @NonNull TextView title, @NonNull TextView titleOrig, @NonNull TextView price, @NonNull TextView typeTitle, @NonNull TextView typeDesc, @NonNull TextView typeInfo, @NonNull TextView approveText, @NonNull ImageView avatar, @NonNull TextView balance, @NonNull TextView allplayId, @NonNull TextView dueView, @NonNull LinearLayout cardsViewHolder, @NonNull RecyclerView cardsView, @NonNull Button addCard, @NonNull Button buyBtn, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.poster = poster;
    this.title = title;
    this.titleOrig = titleOrig;
    this.price = price;
    this.typeTitle = typeTitle;
    this.typeDesc = typeDesc;
    this.typeInfo = typeInfo;
    this.approveText = approveText;
    this.avatar = avatar;
    this.balance = balance;
    this.allplayId = allplayId;
    this.dueView = dueView;
    this.cardsViewHolder = cardsViewHolder;
    this.cardsView = cardsView;
    this.addCard = addCard;
    this.buyBtn = buyBtn;
    this.progressBar = progressBar;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * rootView must already hold the dialog's views; this class never inflates.
   */
  @NonNull
  public static MovieRentBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // The order is poster, title, title_orig, price, type_title, type_desc, type_info,
    // approve_text, avatar, balance, allplay_id, due_view, cards_view_holder, cards_view,
    // add_card, buy_btn, progress_bar. A tree without both balance and buy_btn reports balance.
    missingId: {
      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.title_orig;
      TextView titleOrig = ViewBindings.findChildViewById(rootView, id);
      if (titleOrig == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.type_title;
      TextView typeTitle = ViewBindings.findChildViewById(rootView, id);
      if (typeTitle == null) {
        break missingId;
      }

      id = R.id.type_desc;
      TextView typeDesc = ViewBindings.findChildViewById(rootView, id);
      if (typeDesc == null) {
        break missingId;
      }

      id = R.id.type_info;
      TextView typeInfo = ViewBindings.findChildViewById(rootView, id);
      if (typeInfo == null) {
        break missingId;
      }

      id = R.id.approve_text;
      TextView approveText = ViewBindings.findChildViewById(rootView, id);
      if (approveText == null) {
        break missingId;
      }

      id = R.id.avatar;
      ImageView avatar = ViewBindings.findChildViewById(rootView, id);
      if (avatar == null) {
        break missingId;
      }

      id = R.id.balance;
      TextView balance = ViewBindings.findChildViewById(rootView, id);
      if (balance == null) {
        break missingId;
      }

      id = R.id.allplay_id;
      TextView allplayId = ViewBindings.findChildViewById(rootView, id);
      if (allplayId == null) {
        break missingId;
      }

      id = R.id.due_view;
      TextView dueView = ViewBindings.findChildViewById(rootView, id);
      if (dueView == null) {
        break missingId;
      }

      // The only LinearLayout looked up; a different view type under this id fails with a
      // ClassCastException at the assignment rather than with the missing-id error.
      id = R.id.cards_view_holder;
      LinearLayout cardsViewHolder = ViewBindings.findChildViewById(rootView, id);
      if (cardsViewHolder == null) {
        break missingId;
      }

      // Typed as RecyclerView; the binding only finds it and sets nothing on it.
      id = R.id.cards_view;
      RecyclerView cardsView = ViewBindings.findChildViewById(rootView, id);
      if (cardsView == null) {
        break missingId;
      }

      id = R.id.add_card;
      Button addCard = ViewBindings.findChildViewById(rootView, id);
      if (addCard == null) {
        break missingId;
      }

      id = R.id.buy_btn;
      Button buyBtn = ViewBindings.findChildViewById(rootView, id);
      if (buyBtn == null) {
        break missingId;
      }

      // The last of the seventeen lookups; reaching the constructor below means all of them
      // succeeded.
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a FrameLayout.
      return new MovieRentBinding((FrameLayout) rootView, poster, title, titleOrig, price, typeTitle, typeDesc, typeInfo, approveText, avatar, balance, allplayId, dueView, cardsViewHolder, cardsView, addCard, buyBtn, progressBar);
    }
    // getResourceName turns the id into a name of the form package:id/entry, so a missing add_card
    // appears as package:id/add_card.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
