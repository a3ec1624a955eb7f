/*
 * Binds one programme row of the guide: a LinearLayout holding the archive and playing icons, the
 * now label, and the time and title texts. inflate builds the row from epg_entry_program and hands
 * it to bind. bind looks up in_archive, now, playing, time and title in that order, returning the
 * binding when all five are there and throwing with the first missing name otherwise.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * A programme row of the guide: start time, title, a now label and the playing and archive markers.
 */
public final class ProgramItemBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView inArchive;

  @NonNull
  public final TextView now;

  @NonNull
  public final ImageView playing;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView title;

  private ProgramItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView inArchive, @NonNull TextView now, @NonNull ImageView playing, @NonNull TextView time, @NonNull TextView title) {
    this.rootView = rootView;
    this.inArchive = inArchive;
    this.now = now;
    this.playing = playing;
    this.time = time;
    this.title = title;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgramItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the row's layout params fit it. attachToRoot is false here and
    // adding to the parent happens below, so attachToParent set to true needs a non-null parent.
    View root = inflater.inflate(R.layout.epg_entry_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The freshly inflated root goes through the same checks as a view bound directly, so a layout
    // change that drops an id fails at inflate time.
    return bind(root);
  }

  @NonNull
  public static ProgramItemBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    missingId: {
      id = R.id.in_archive;
      ImageView inArchive = ViewBindings.findChildViewById(rootView, id);
      if (inArchive == null) {
        break missingId;
      }

      id = R.id.now;
      TextView now = ViewBindings.findChildViewById(rootView, id);
      if (now == null) {
        break missingId;
      }

      id = R.id.playing;
      ImageView playing = ViewBindings.findChildViewById(rootView, id);
      if (playing == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new ProgramItemBinding((LinearLayout) rootView, inArchive, now, playing, time, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
