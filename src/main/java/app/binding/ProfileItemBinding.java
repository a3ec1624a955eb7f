/*
 * Binds a profile entry layout: name and age text, a poster image inside a CardView, default and
 * focused profile images, and an edit icon. bind finds seven child ids under a LinearLayout root
 * in a fixed order. It throws NullPointerException with the resource name of the first id that
 * returns no view.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class ProfileItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView age;

  @NonNull
  public final ImageView defaultProfile;

  /**
   * Bound to R.id.edit.
   */
  @NonNull
  public final ImageView editIcon;

  @NonNull
  public final ImageView focusedProfile;

  /**
   * Bound to R.id.name.
   */
  @NonNull
  public final TextView nameView;

  @NonNull
  public final ImageView poster;

  /**
   * The view under R.id.poster_box must be an androidx CardView.
   */
  @NonNull
  public final CardView posterBox;

  private ProfileItemBinding(@NonNull LinearLayout rootView, @NonNull TextView age,
      @NonNull ImageView defaultProfile, @NonNull ImageView editIcon,
      @NonNull ImageView focusedProfile, @NonNull TextView nameView, @NonNull ImageView poster,
      @NonNull CardView posterBox) {
    this.rootView = rootView;
    this.age = age;
    this.defaultProfile = defaultProfile;
    this.editIcon = editIcon;
    this.focusedProfile = focusedProfile;
    this.nameView = nameView;
    this.poster = poster;
    this.posterBox = posterBox;
  }

  /**
   * Returns the LinearLayout that bind was given.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * If edit is absent, id stays R.id.edit, and focused_profile, name, poster and poster_box are
   * never looked up. Only edit appears in the error.
   */
  @NonNull
  public static ProfileItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.age;
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.default_profile;
      ImageView defaultProfile = ViewBindings.findChildViewById(rootView, id);
      if (defaultProfile == null) {
        break missingId;
      }

      id = R.id.edit;
      ImageView editIcon = ViewBindings.findChildViewById(rootView, id);
      if (editIcon == null) {
        break missingId;
      }

      id = R.id.focused_profile;
      ImageView focusedProfile = ViewBindings.findChildViewById(rootView, id);
      if (focusedProfile == null) {
        break missingId;
      }

      id = R.id.name;
      TextView nameView = ViewBindings.findChildViewById(rootView, id);
      if (nameView == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.poster_box;
      CardView posterBox = ViewBindings.findChildViewById(rootView, id);
      if (posterBox == null) {
        break missingId;
      }

      // The root is cast only after all seven lookups pass. A root of another type throws
      // ClassCastException here.
      return new ProfileItemBinding((LinearLayout) rootView, age, defaultProfile, editIcon,
          focusedProfile, nameView, poster, posterBox);
    }
    // getResourceName throws Resources.NotFoundException if the id has no resource entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
