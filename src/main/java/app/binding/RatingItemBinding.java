/*
 * Binds a rating item: movie title and name text, a RatingBar, a rating-star text and a rate
 * button, all under a LinearLayout root. bind casts the root first, then resolves five child ids
 * in order. It throws NullPointerException naming the first id that is not found.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class RatingItemBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not a child lookup. This is the root itself, so contentLayout and rootView hold the same
   * object.
   */
  @NonNull
  public final LinearLayout contentLayout;

  @NonNull
  public final TextView movieTitle;

  /**
   * Bound to R.id.name.
   */
  @NonNull
  public final TextView nameView;

  /**
   * Bound to R.id.rate.
   */
  @NonNull
  public final Button rateButton;

  @NonNull
  public final RatingBar ratingBar;

  @NonNull
  public final TextView ratingStar;

  private RatingItemBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout contentLayout,
      @NonNull TextView movieTitle, @NonNull TextView nameView, @NonNull Button rateButton,
      @NonNull RatingBar ratingBar, @NonNull TextView ratingStar) {
    this.rootView = rootView;
    this.contentLayout = contentLayout;
    this.movieTitle = movieTitle;
    this.nameView = nameView;
    this.rateButton = rateButton;
    this.ratingBar = ratingBar;
    this.ratingStar = ratingStar;
  }

  @NonNull
  public static RatingItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      // This cast runs before any lookup. A root that is not a LinearLayout throws
      // ClassCastException even if all five children exist.
      LinearLayout contentLayout = (LinearLayout) rootView;

      id = R.id.movie_title;
      TextView movieTitle = ViewBindings.findChildViewById(rootView, id);
      if (movieTitle == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.rate;
      Button rateButton = ViewBindings.findChildViewById(rootView, id);
      if (rateButton == null) {
        break missingId;
      }

      id = R.id.rating_bar;
      RatingBar ratingBar = ViewBindings.findChildViewById(rootView, id);
      if (ratingBar == null) {
        break missingId;
      }

      // If rating_bar were missing, id would stop at R.id.rating_bar and this lookup would not
      // run.
      id = R.id.rating_star;
      TextView ratingStar = ViewBindings.findChildViewById(rootView, id);
      if (ratingStar == null) {
        break missingId;
      }

      // contentLayout is passed twice, once for the private rootView field and once for the public
      // field.
      return new RatingItemBinding(contentLayout, contentLayout, movieTitle, nameView, rateButton,
          ratingBar, ratingStar);
    }
    // id holds the last id tried, which here can only be one of the five child ids.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
