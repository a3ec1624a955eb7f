/*
 * Gives typed access to one period row: the days text, the radio button and the price text in a
 * LinearLayout root. bind finds the three children by id in the order days_view, radio_btn,
 * summ_view. It returns the binding only if all three exist, and otherwise throws naming the first
 * missing id.
 */
package app.binding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

/**
 * One subscription period row (period_list_item): a LinearLayout root with the radio button, the
 * number of days and the price.
 */
public final class PeriodBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView daysView;

  @NonNull
  public final RadioButton radioBtn;

  @NonNull
  public final TextView summView;

  private PeriodBinding(@NonNull LinearLayout rootView, @NonNull TextView daysView, @NonNull RadioButton radioBtn,
      @NonNull TextView summView) {
    this.rootView = rootView;
    this.daysView = daysView;
    this.radioBtn = radioBtn;
    this.summView = summView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PeriodBinding bind(@NonNull View rootView) {
    // Tracks the id currently being looked up. When a break leaves the block it still holds that
    // id, so a row lacking only summ_view reports summ_view.
    int id;
    missingId: {
      id = R.id.days_view;
      TextView daysView = ViewBindings.findChildViewById(rootView, id);
      if (daysView == null) {
        break missingId;
      }

      id = R.id.radio_btn;
      RadioButton radioBtn = ViewBindings.findChildViewById(rootView, id);
      if (radioBtn == null) {
        break missingId;
      }

      id = R.id.summ_view;
      TextView summView = ViewBindings.findChildViewById(rootView, id);
      if (summView == null) {
        break missingId;
      }

      // Casting throws if the root is not a LinearLayout.
      return new PeriodBinding((LinearLayout) rootView, daysView, radioBtn, summView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
