/*
 * Holds typed references to the fb_login layout's LinearLayout root and its four required
 * children: a code block layout, code and description texts, and a progress bar. inflate builds
 * the view tree and passes the root to bind, which looks up each child by id and throws if any is
 * absent. A FbLoginBinding therefore exists only when all four views were found. Callers read the
 * public fields and place getRoot() wherever the screen is shown.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class FbLoginBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout codeBlockView;

  @NonNull
  public final TextView codeView;

  @NonNull
  public final TextView descriptionView;

  @NonNull
  public final ProgressBar progressView;

  private FbLoginBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout codeBlockView,
      @NonNull TextView codeView, @NonNull TextView descriptionView,
      @NonNull ProgressBar progressView) {
    this.rootView = rootView;
    this.codeBlockView = codeBlockView;
    this.codeView = codeView;
    this.descriptionView = descriptionView;
    this.progressView = progressView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FbLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FbLoginBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only supplies layout params and the
    // inflated view itself is returned. Attaching is done separately below, and when
    // attachToParent is true the parent must be non-null or addView throws.
    View root = inflater.inflate(R.layout.fb_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FbLoginBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported by name.
    int id;
    // Lookups run in field order and stop at the first miss. For example, with code_block_view
    // present but code_view absent, the block exits with id set to code_view, and only that name
    // is reported.
    missingId: {
      id = R.id.code_block_view;
      LinearLayout codeBlockView = ViewBindings.findChildViewById(rootView, id);
      if (codeBlockView == null) {
        break missingId;
      }

      id = R.id.code_view;
      TextView codeView = ViewBindings.findChildViewById(rootView, id);
      if (codeView == null) {
        break missingId;
      }

      id = R.id.description_view;
      TextView descriptionView = ViewBindings.findChildViewById(rootView, id);
      if (descriptionView == null) {
        break missingId;
      }

      id = R.id.progress_view;
      ProgressBar progressView = ViewBindings.findChildViewById(rootView, id);
      if (progressView == null) {
        break missingId;
      }

      // The root must itself be a LinearLayout, or this cast throws ClassCastException instead of
      // the missing-view error.
      return new FbLoginBinding((LinearLayout) rootView, codeBlockView, codeView, descriptionView,
          progressView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
