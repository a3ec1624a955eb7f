/*
 * Gives typed access to the eleven required children of the vh_details layout: ten TextViews and
 * one Button under a LinearLayout root. The class only binds, so the caller inflates the view and
 * passes its root to bind. bind looks up the children by id in declaration order. After the last
 * lookup succeeds, it builds the binding with every field filled. The first id it cannot find
 * stops the lookups and becomes the text of a NullPointerException, so callers never receive a
 * partial binding.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the vh_details layout, whose root is a LinearLayout.
 */
public final class MovieDetailBinding {
  /**
   * The LinearLayout root; getRoot returns it, while the children are public fields.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView nameLabel;

  @NonNull
  public final TextView originalLabel;

  @NonNull
  public final TextView langsLabel;

  @NonNull
  public final TextView duration;

  @NonNull
  public final TextView age;

  @NonNull
  public final TextView genreLabel;

  @NonNull
  public final TextView countryAndYearLabel;

  @NonNull
  public final TextView kpLabel;

  @NonNull
  public final TextView imdbLabel;

  @NonNull
  public final TextView descriptionLabel;

  @NonNull
  public final Button readMoreButton;

  /**
   * Private; called only from bind after all eleven lookups succeed, so each field holds a found
   * view.
   */
  private MovieDetailBinding(@NonNull LinearLayout rootView, @NonNull TextView nameLabel, @NonNull TextView originalLabel, @NonNull TextView langsLabel, @NonNull TextView duration, @NonNull TextView age, @NonNull TextView genreLabel, @NonNull TextView countryAndYearLabel, @NonNull TextView kpLabel, @NonNull TextView imdbLabel, @NonNull TextView descriptionLabel, @NonNull Button readMoreButton) {
    this.rootView = rootView;
    this.nameLabel = nameLabel;
    this.originalLabel = originalLabel;
    this.langsLabel = langsLabel;
    this.duration = duration;
    this.age = age;
    this.genreLabel = genreLabel;
    this.countryAndYearLabel = countryAndYearLabel;
    this.kpLabel = kpLabel;
    this.imdbLabel = imdbLabel;
    this.descriptionLabel = descriptionLabel;
    this.readMoreButton = readMoreButton;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Expects an already inflated vh_details tree; nothing here creates views.
   */
  @NonNull
  public static MovieDetailBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Lookups go name_label, original_label, langs_label, duration, age, genre_label,
    // country_and_year_label, kp_label, imdb_label, description_label, read_more_button. A tree
    // missing both age and imdb_label reports age.
    missingId: {
      id = R.id.name_label;
      TextView nameLabel = ViewBindings.findChildViewById(rootView, id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.original_label;
      TextView originalLabel = ViewBindings.findChildViewById(rootView, id);
      if (originalLabel == null) {
        break missingId;
      }

      id = R.id.langs_label;
      TextView langsLabel = ViewBindings.findChildViewById(rootView, id);
      if (langsLabel == null) {
        break missingId;
      }

      id = R.id.duration;
      TextView duration = ViewBindings.findChildViewById(rootView, id);
      if (duration == null) {
        break missingId;
      }

      id = R.id.age;
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.genre_label;
      TextView genreLabel = ViewBindings.findChildViewById(rootView, id);
      if (genreLabel == null) {
        break missingId;
      }

      id = R.id.country_and_year_label;
      TextView countryAndYearLabel = ViewBindings.findChildViewById(rootView, id);
      if (countryAndYearLabel == null) {
        break missingId;
      }

      id = R.id.kp_label;
      TextView kpLabel = ViewBindings.findChildViewById(rootView, id);
      if (kpLabel == null) {
        break missingId;
      }

      id = R.id.imdb_label;
      TextView imdbLabel = ViewBindings.findChildViewById(rootView, id);
      if (imdbLabel == null) {
        break missingId;
      }

      id = R.id.description_label;
      TextView descriptionLabel = ViewBindings.findChildViewById(rootView, id);
      if (descriptionLabel == null) {
        break missingId;
      }

      // The final lookup and the only Button; passing it means every child is present.
      id = R.id.read_more_button;
      Button readMoreButton = ViewBindings.findChildViewById(rootView, id);
      if (readMoreButton == null) {
        break missingId;
      }

      // The cast throws ClassCastException unless the root is a LinearLayout.
      return new MovieDetailBinding((LinearLayout) rootView, nameLabel, originalLabel, langsLabel, duration, age, genreLabel, countryAndYearLabel, kpLabel, imdbLabel, descriptionLabel, readMoreButton);
    }
    // getResourceName turns the numeric id into its package:id/entry name, such as
    // package:id/kp_label, for the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
