/*
 * Binds the filter_fragment layout: a ScrollView root with five spinners (countries, genres,
 * quality, sort, years), four switches (is3d, isFree, isHasSubtitles, isMultilang) and three
 * LinearLayouts (countriesWrap, genresWrap, yearsWrap). inflate builds the tree, optionally
 * attaches it, and passes the root to bind. bind resolves all twelve children by id and throws
 * naming the first one absent. The result is an immutable set of non-null references that callers
 * read directly to populate and query the filter controls.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class FilterFragmentBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is final and non-null from construction, because bind refuses to build the
   * binding while any of the twelve views is missing.
   */
  @NonNull
  public final Spinner countries;

  @NonNull
  public final LinearLayout countriesWrap;

  @NonNull
  public final Spinner genres;

  @NonNull
  public final LinearLayout genresWrap;

  @NonNull
  public final Switch is3d;

  @NonNull
  public final Switch isFree;

  @NonNull
  public final Switch isHasSubtitles;

  @NonNull
  public final Switch isMultilang;

  @NonNull
  public final Spinner quality;

  @NonNull
  public final Spinner sort;

  @NonNull
  public final Spinner years;

  @NonNull
  public final LinearLayout yearsWrap;

  private FilterFragmentBinding(@NonNull ScrollView rootView, @NonNull Spinner countries,
      @NonNull LinearLayout countriesWrap, @NonNull Spinner genres,
      @NonNull LinearLayout genresWrap, @NonNull Switch is3d, @NonNull Switch isFree,
      @NonNull Switch isHasSubtitles, @NonNull Switch isMultilang, @NonNull Spinner quality,
      @NonNull Spinner sort, @NonNull Spinner years, @NonNull LinearLayout yearsWrap) {
    this.rootView = rootView;
    this.countries = countries;
    this.countriesWrap = countriesWrap;
    this.genres = genres;
    this.genresWrap = genresWrap;
    this.is3d = is3d;
    this.isFree = isFree;
    this.isHasSubtitles = isHasSubtitles;
    this.isMultilang = isMultilang;
    this.quality = quality;
    this.sort = sort;
    this.years = years;
    this.yearsWrap = yearsWrap;
  }

  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FilterFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FilterFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the parent only provides layout params and the ScrollView itself
    // comes back. A true attachToParent requires a non-null parent, otherwise addView throws.
    View root = inflater.inflate(R.layout.filter_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FilterFragmentBinding bind(@NonNull View rootView) {
    // id holds the view looked up last, so a missing one can be reported by name.
    int id;
    // The twelve lookups run in field declaration order, and the first null breaks out with id
    // still naming that view. For example, a layout missing both quality and sort reports quality
    // only, and sort is never looked up.
    missingId: {
      id = R.id.countries;
      Spinner countries = ViewBindings.findChildViewById(rootView, id);
      if (countries == null) {
        break missingId;
      }

      id = R.id.countries_wrap;
      LinearLayout countriesWrap = ViewBindings.findChildViewById(rootView, id);
      if (countriesWrap == null) {
        break missingId;
      }

      id = R.id.genres;
      Spinner genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      id = R.id.genres_wrap;
      LinearLayout genresWrap = ViewBindings.findChildViewById(rootView, id);
      if (genresWrap == null) {
        break missingId;
      }

      id = R.id.is_3d;
      Switch is3d = ViewBindings.findChildViewById(rootView, id);
      if (is3d == null) {
        break missingId;
      }

      id = R.id.is_free;
      Switch isFree = ViewBindings.findChildViewById(rootView, id);
      if (isFree == null) {
        break missingId;
      }

      id = R.id.is_has_subtitles;
      Switch isHasSubtitles = ViewBindings.findChildViewById(rootView, id);
      if (isHasSubtitles == null) {
        break missingId;
      }

      id = R.id.is_multilang;
      Switch isMultilang = ViewBindings.findChildViewById(rootView, id);
      if (isMultilang == null) {
        break missingId;
      }

      id = R.id.quality;
      Spinner quality = ViewBindings.findChildViewById(rootView, id);
      if (quality == null) {
        break missingId;
      }

      id = R.id.sort;
      Spinner sort = ViewBindings.findChildViewById(rootView, id);
      if (sort == null) {
        break missingId;
      }

      id = R.id.years;
      Spinner years = ViewBindings.findChildViewById(rootView, id);
      if (years == null) {
        break missingId;
      }

      id = R.id.years_wrap;
      LinearLayout yearsWrap = ViewBindings.findChildViewById(rootView, id);
      if (yearsWrap == null) {
        break missingId;
      }

      // Reached only when all twelve views were found. The root must itself be a ScrollView,
      // otherwise this cast throws ClassCastException rather than the missing-view error.
      return new FilterFragmentBinding((ScrollView) rootView, countries, countriesWrap, genres,
          genresWrap, is3d, isFree, isHasSubtitles, isMultilang, quality, sort, years, yearsWrap);
    }
    // getResourceName yields the full resource name for id, which is appended to the fixed prefix
    // to form the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
