/*
 * Collects the profile form's eleven child views into typed fields over a LinearLayout root: five
 * age buttons, their holder, the create and delete buttons, a title, the name field and a progress
 * bar. bind looks them up one by one in a fixed order and builds the binding only after every
 * lookup has succeeded. The first lookup that returns null ends the search and becomes a
 * NullPointerException carrying that view's resource name, so later views are never checked.
 */
package app.binding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * Binds the profile form (create_profile_dialog): a LinearLayout root with the name field, the age
 * buttons inside ages_holder, a progress bar and the create and delete buttons.
 */
public final class ProfileFormBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Fields, constructor parameters and lookups all list the age buttons as 0, 12, 16, 18, 6, so
   * the positional call in bind lines up with the constructor.
   */
  @NonNull
  public final Button age0;

  @NonNull
  public final Button age12;

  @NonNull
  public final Button age16;

  @NonNull
  public final Button age18;

  @NonNull
  public final Button age6;

  /**
   * This lookup is separate from the age buttons' lookups, so a layout that keeps the buttons but
   * drops this holder still fails at ages_holder.
   */
  @NonNull
  public final LinearLayout agesHolder;

  @NonNull
  public final Button createBtn;

  @NonNull
  public final Button deleteBtn;

  @NonNull
  public final TextView name;

  @NonNull
  public final EditText profileName;

  @NonNull
  public final ProgressBar progressBar;

  private ProfileFormBinding(@NonNull LinearLayout rootView, @NonNull Button age0, @NonNull Button age12, @NonNull Button age16, @NonNull Button age18, @NonNull Button age6, @NonNull LinearLayout agesHolder, @NonNull Button createBtn, @NonNull Button deleteBtn, @NonNull TextView name, @NonNull EditText profileName, @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.age0 = age0;
    this.age12 = age12;
    this.age16 = age16;
    this.age18 = age18;
    this.age6 = age6;
    this.agesHolder = agesHolder;
    this.createBtn = createBtn;
    this.deleteBtn = deleteBtn;
    this.name = name;
    this.profileName = profileName;
    this.progressBar = progressBar;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProfileFormBinding bind(@NonNull View rootView) {
    // Holds the id being looked up. With eleven checks, an error for a missing delete_btn means
    // the seven lookups before it succeeded and the last three were not tried.
    int id;
    missingId: {
      id = R.id.age0;
      Button age0 = ViewBindings.findChildViewById(rootView, id);
      if (age0 == null) {
        break missingId;
      }

      id = R.id.age12;
      Button age12 = ViewBindings.findChildViewById(rootView, id);
      if (age12 == null) {
        break missingId;
      }

      id = R.id.age16;
      Button age16 = ViewBindings.findChildViewById(rootView, id);
      if (age16 == null) {
        break missingId;
      }

      id = R.id.age18;
      Button age18 = ViewBindings.findChildViewById(rootView, id);
      if (age18 == null) {
        break missingId;
      }

      id = R.id.age6;
      Button age6 = ViewBindings.findChildViewById(rootView, id);
      if (age6 == null) {
        break missingId;
      }

      id = R.id.ages_holder;
      LinearLayout agesHolder = ViewBindings.findChildViewById(rootView, id);
      if (agesHolder == null) {
        break missingId;
      }

      id = R.id.create_btn;
      Button createBtn = ViewBindings.findChildViewById(rootView, id);
      if (createBtn == null) {
        break missingId;
      }

      id = R.id.delete_btn;
      Button deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.profile_name;
      EditText profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      // Arguments are positional and several share a type, so swapping two Buttons here would
      // compile and silently bind the wrong views.
      return new ProfileFormBinding((LinearLayout) rootView, age0, age12, age16, age18, age6, agesHolder, createBtn, deleteBtn, name, profileName, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
