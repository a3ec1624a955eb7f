/*
 * Exposes the poster image and name text of a person item whose root is a LinearLayout. bind looks
 * up poster and then name under the given root. If both are found it wraps them with the root;
 * otherwise it throws with the resource name of the missing one.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the person_item layout, whose root is a LinearLayout.
 */
public final class PersonCardBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView name;

  private PersonCardBinding(@NonNull LinearLayout rootView, @NonNull ImageView poster, @NonNull TextView name) {
    this.rootView = rootView;
    this.poster = poster;
    this.name = name;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PersonCardBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // The root is cast, not looked up, so passing a view that is not a LinearLayout fails here
      // with ClassCastException even though both children were found.
      return new PersonCardBinding((LinearLayout) rootView, poster, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
