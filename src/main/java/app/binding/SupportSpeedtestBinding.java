/*
 * Binds a screen that shows current and average speed with a unit, app version, client and server
 * IPs, client and domain regions, a date, screen resolution, an about text, a measure button and a
 * Material CircularProgressIndicator. Two inflate overloads build
 * R.layout.activity_support_speedtest and hand its root to bind. bind resolves fourteen child ids
 * in a fixed order, then returns the binding or throws NullPointerException naming the first id it
 * cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;

import uz.allplay.apptv.R;

public final class SupportSpeedtestBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView about;

  @NonNull
  public final TextView appVersion;

  @NonNull
  public final LinearLayout averageHolder;

  @NonNull
  public final TextView averageSpeed;

  @NonNull
  public final TextView clientIp;

  @NonNull
  public final TextView clientRegion;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView domainRegion;

  /**
   * Bound to R.id.measure.
   */
  @NonNull
  public final Button measureButton;

  /**
   * Bound to R.id.progress. The view there must be a CircularProgressIndicator, or the narrowing
   * at lookup throws ClassCastException.
   */
  @NonNull
  public final CircularProgressIndicator progressIndicator;

  @NonNull
  public final TextView screenResolution;

  @NonNull
  public final TextView serverIp;

  @NonNull
  public final TextView speed;

  @NonNull
  public final TextView speedMetric;

  /**
   * The constructor is private, so instances come from bind or either inflate overload.
   */
  private SupportSpeedtestBinding(@NonNull LinearLayout rootView, @NonNull TextView about,
      @NonNull TextView appVersion, @NonNull LinearLayout averageHolder,
      @NonNull TextView averageSpeed, @NonNull TextView clientIp, @NonNull TextView clientRegion,
      @NonNull TextView date, @NonNull TextView domainRegion, @NonNull Button measureButton,
      @NonNull CircularProgressIndicator progressIndicator, @NonNull TextView screenResolution,
      @NonNull TextView serverIp, @NonNull TextView speed, @NonNull TextView speedMetric) {
    this.rootView = rootView;
    this.about = about;
    this.appVersion = appVersion;
    this.averageHolder = averageHolder;
    this.averageSpeed = averageSpeed;
    this.clientIp = clientIp;
    this.clientRegion = clientRegion;
    this.date = date;
    this.domainRegion = domainRegion;
    this.measureButton = measureButton;
    this.progressIndicator = progressIndicator;
    this.screenResolution = screenResolution;
    this.serverIp = serverIp;
    this.speed = speed;
    this.speedMetric = speedMetric;
  }

  /**
   * Returns the LinearLayout that bind received.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with a null parent and no attaching, so the inflater creates no parent-based layout
   * params for the root.
   */
  @NonNull
  public static SupportSpeedtestBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null, because parent.addView is called on it.
   */
  @NonNull
  public static SupportSpeedtestBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Using false here returns the inflated root rather than parent, so bind searches and casts
    // the right view.
    View root = inflater.inflate(R.layout.activity_support_speedtest, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Most ids match the field names. The exceptions are measureButton and progressIndicator, which
   * use R.id.measure and R.id.progress, so those are the names to keep in the layout.
   */
  @NonNull
  public static SupportSpeedtestBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // If about through measure are found but progress is missing, id ends as R.id.progress.
    // screenResolution, serverIp, speed and speedMetric are then never looked up.
    missingId: {
      id = R.id.about;
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.appVersion;
      TextView appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }

      id = R.id.averageHolder;
      LinearLayout averageHolder = ViewBindings.findChildViewById(rootView, id);
      if (averageHolder == null) {
        break missingId;
      }

      id = R.id.averageSpeed;
      TextView averageSpeed = ViewBindings.findChildViewById(rootView, id);
      if (averageSpeed == null) {
        break missingId;
      }

      id = R.id.clientIp;
      TextView clientIp = ViewBindings.findChildViewById(rootView, id);
      if (clientIp == null) {
        break missingId;
      }

      id = R.id.clientRegion;
      TextView clientRegion = ViewBindings.findChildViewById(rootView, id);
      if (clientRegion == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.domainRegion;
      TextView domainRegion = ViewBindings.findChildViewById(rootView, id);
      if (domainRegion == null) {
        break missingId;
      }

      id = R.id.measure;
      Button measureButton = ViewBindings.findChildViewById(rootView, id);
      if (measureButton == null) {
        break missingId;
      }

      id = R.id.progress;
      CircularProgressIndicator progressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (progressIndicator == null) {
        break missingId;
      }

      id = R.id.screenResolution;
      TextView screenResolution = ViewBindings.findChildViewById(rootView, id);
      if (screenResolution == null) {
        break missingId;
      }

      id = R.id.serverIp;
      TextView serverIp = ViewBindings.findChildViewById(rootView, id);
      if (serverIp == null) {
        break missingId;
      }

      id = R.id.speed;
      TextView speed = ViewBindings.findChildViewById(rootView, id);
      if (speed == null) {
        break missingId;
      }

      id = R.id.speedMetric;
      TextView speedMetric = ViewBindings.findChildViewById(rootView, id);
      if (speedMetric == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all fourteen lookups succeed. Another root
      // type throws ClassCastException here.
      return new SupportSpeedtestBinding((LinearLayout) rootView, about, appVersion, averageHolder,
          averageSpeed, clientIp, clientRegion, date, domainRegion, measureButton,
          progressIndicator, screenResolution, serverIp, speed, speedMetric);
    }
    // getResourceName gives the full resource name for the message and throws
    // Resources.NotFoundException if the id has no entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
