/*
 * Binds a panel of text views for audio and video bitrate, codec, decoder and resolution, plus
 * buffer size, download speed, available bitrates and server, along with a table and a close
 * button. inflate builds R.layout.player_info_fragment and passes its root to bind. bind resolves
 * sixteen child ids in a fixed order and either returns the binding or throws NullPointerException
 * naming the first id it cannot find.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import uz.allplay.apptv.R;

public final class PlayerInfoBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView audioBitrate;

  @NonNull
  public final TextView audioCodec;

  @NonNull
  public final TextView audioDecoder;

  @NonNull
  public final TextView audioName;

  @NonNull
  public final TextView audioType;

  @NonNull
  public final TextView availableBitrates;

  @NonNull
  public final TextView bufferSize;

  /**
   * Bound to R.id.close.
   */
  @NonNull
  public final Button closeButton;

  @NonNull
  public final TextView downloadSpeed;

  @NonNull
  public final TextView downloadingBitrate;

  @NonNull
  public final TextView server;

  /**
   * The view under R.id.table must be a TableLayout.
   */
  @NonNull
  public final TableLayout table;

  @NonNull
  public final TextView videoBitrate;

  @NonNull
  public final TextView videoCodec;

  @NonNull
  public final TextView videoDecoder;

  @NonNull
  public final TextView videoResolution;

  /**
   * The constructor is private, so instances come from bind or inflate only.
   */
  private PlayerInfoBinding(@NonNull LinearLayout rootView, @NonNull TextView audioBitrate,
      @NonNull TextView audioCodec, @NonNull TextView audioDecoder, @NonNull TextView audioName,
      @NonNull TextView audioType, @NonNull TextView availableBitrates,
      @NonNull TextView bufferSize, @NonNull Button closeButton, @NonNull TextView downloadSpeed,
      @NonNull TextView downloadingBitrate, @NonNull TextView server, @NonNull TableLayout table,
      @NonNull TextView videoBitrate, @NonNull TextView videoCodec, @NonNull TextView videoDecoder,
      @NonNull TextView videoResolution) {
    this.rootView = rootView;
    this.audioBitrate = audioBitrate;
    this.audioCodec = audioCodec;
    this.audioDecoder = audioDecoder;
    this.audioName = audioName;
    this.audioType = audioType;
    this.availableBitrates = availableBitrates;
    this.bufferSize = bufferSize;
    this.closeButton = closeButton;
    this.downloadSpeed = downloadSpeed;
    this.downloadingBitrate = downloadingBitrate;
    this.server = server;
    this.table = table;
    this.videoBitrate = videoBitrate;
    this.videoCodec = videoCodec;
    this.videoDecoder = videoDecoder;
    this.videoResolution = videoResolution;
  }

  /**
   * Returns the LinearLayout that bind received, which is the top view of the layout built by
   * inflate.
   */
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false. When it is true, parent.addView is
   * called, and a null parent throws NullPointerException.
   */
  @NonNull
  public static PlayerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false while still giving parent lets the inflater take layout params from parent and
    // return the inflated root. Passing true would make inflate return parent instead, and bind
    // would then search and cast the wrong view.
    View root = inflater.inflate(R.layout.player_info_fragment, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps root as the value handed to bind.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Each findChildViewById result is narrowed to its declared class. A view of a different class
   * under one of these ids therefore fails with ClassCastException, not the missing-view error.
   */
  @NonNull
  public static PlayerInfoBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id for the error below.
    int id;
    // Suppose audio_bitrate through buffer_size are found and close is absent. The block is then
    // left with id equal to R.id.close, and the eight ids after it, from download_speed to
    // video_resolution, are never checked.
    missingId: {
      id = R.id.audio_bitrate;
      TextView audioBitrate = ViewBindings.findChildViewById(rootView, id);
      if (audioBitrate == null) {
        break missingId;
      }

      id = R.id.audio_codec;
      TextView audioCodec = ViewBindings.findChildViewById(rootView, id);
      if (audioCodec == null) {
        break missingId;
      }

      id = R.id.audio_decoder;
      TextView audioDecoder = ViewBindings.findChildViewById(rootView, id);
      if (audioDecoder == null) {
        break missingId;
      }

      id = R.id.audio_name;
      TextView audioName = ViewBindings.findChildViewById(rootView, id);
      if (audioName == null) {
        break missingId;
      }

      id = R.id.audio_type;
      TextView audioType = ViewBindings.findChildViewById(rootView, id);
      if (audioType == null) {
        break missingId;
      }

      id = R.id.available_bitrates;
      TextView availableBitrates = ViewBindings.findChildViewById(rootView, id);
      if (availableBitrates == null) {
        break missingId;
      }

      id = R.id.buffer_size;
      TextView bufferSize = ViewBindings.findChildViewById(rootView, id);
      if (bufferSize == null) {
        break missingId;
      }

      id = R.id.close;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.download_speed;
      TextView downloadSpeed = ViewBindings.findChildViewById(rootView, id);
      if (downloadSpeed == null) {
        break missingId;
      }

      id = R.id.downloading_bitrate;
      TextView downloadingBitrate = ViewBindings.findChildViewById(rootView, id);
      if (downloadingBitrate == null) {
        break missingId;
      }

      id = R.id.server;
      TextView server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.table;
      TableLayout table = ViewBindings.findChildViewById(rootView, id);
      if (table == null) {
        break missingId;
      }

      id = R.id.video_bitrate;
      TextView videoBitrate = ViewBindings.findChildViewById(rootView, id);
      if (videoBitrate == null) {
        break missingId;
      }

      id = R.id.video_codec;
      TextView videoCodec = ViewBindings.findChildViewById(rootView, id);
      if (videoCodec == null) {
        break missingId;
      }

      id = R.id.video_decoder;
      TextView videoDecoder = ViewBindings.findChildViewById(rootView, id);
      if (videoDecoder == null) {
        break missingId;
      }

      id = R.id.video_resolution;
      TextView videoResolution = ViewBindings.findChildViewById(rootView, id);
      if (videoResolution == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all sixteen lookups succeed. Any other root
      // type throws ClassCastException here.
      return new PlayerInfoBinding((LinearLayout) rootView, audioBitrate, audioCodec, audioDecoder,
          audioName, audioType, availableBitrates, bufferSize, closeButton, downloadSpeed,
          downloadingBitrate, server, table, videoBitrate, videoCodec, videoDecoder,
          videoResolution);
    }
    // getResourceName gives the full resource name for the message and throws
    // Resources.NotFoundException if the id has no entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
