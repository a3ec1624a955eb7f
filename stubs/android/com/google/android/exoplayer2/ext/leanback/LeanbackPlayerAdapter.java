// Stand-in for ExoPlayer's extension-leanback LeanbackPlayerAdapter (not served here): a leanback
// PlayerAdapter that drives an ExoPlayer Player for a playback glue, reports the player's state,
// position, duration, video size and errors to the glue, and puts the video on the glue host's surface.
package com.google.android.exoplayer2.ext.leanback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;
import androidx.leanback.media.SurfaceHolderGlueHost;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.video.VideoSize;

public final class LeanbackPlayerAdapter extends PlayerAdapter implements Runnable {
  private final Player player;
  private final int updatePeriodMs;
  /**
   * Progress ticks always run on the main looper in this stub. The library's adapter posts them on
   * the looper of the thread that creates it, or on the main one if that thread has none.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final PlayerListener listener = new PlayerListener();

  private SurfaceHolderGlueHost surfaceHolderGlueHost;
  private boolean hasSurface;
  private boolean lastPrepared;

  /**
   * The context is ignored here, while the library's adapter keeps it to build error messages.
   */
  public LeanbackPlayerAdapter(Context context, Player player, int updatePeriodMs) {
    this.player = player;
    this.updatePeriodMs = updatePeriodMs;
  }

  @Override
  public void onAttachedToHost(PlaybackGlueHost host) {
    if (host instanceof SurfaceHolderGlueHost) {
      surfaceHolderGlueHost = (SurfaceHolderGlueHost) host;
      surfaceHolderGlueHost.setSurfaceHolderCallback(listener);
    }
    notifyStateChanged();
    player.addListener(listener);
  }

  @Override
  public void onDetachedFromHost() {
    player.removeListener(listener);
    if (surfaceHolderGlueHost != null) {
      player.setVideoSurface(null);
      surfaceHolderGlueHost.setSurfaceHolderCallback(null);
      surfaceHolderGlueHost = null;
    }
    hasSurface = false;
    Callback callback = getCallback();
    if (callback != null) {
      callback.onBufferingStateChanged(this, false);
      callback.onPlayStateChanged(this);
    }
    maybeNotifyPreparedStateChanged();
  }

  @Override
  public void setProgressUpdatingEnabled(boolean enabled) {
    handler.removeCallbacks(this);
    if (enabled) {
      handler.post(this);
    }
  }

  @Override
  public boolean isPlaying() {
    int state = player.getPlaybackState();
    return state != Player.STATE_IDLE && state != Player.STATE_ENDED && player.getPlayWhenReady();
  }

  @Override
  public long getDuration() {
    long duration = player.getDuration();
    return duration == C.TIME_UNSET ? -1 : duration;
  }

  @Override
  public long getCurrentPosition() {
    return player.getPlaybackState() == Player.STATE_IDLE ? -1 : player.getCurrentPosition();
  }

  @Override
  public long getBufferedPosition() {
    return player.getBufferedPosition();
  }

  /** An idle player (not prepared yet, or after an error) is prepared; an ended one starts over. */
  @Override
  public void play() {
    if (player.getPlaybackState() == Player.STATE_IDLE) {
      player.prepare();
    } else if (player.getPlaybackState() == Player.STATE_ENDED) {
      player.seekToDefaultPosition(player.getCurrentMediaItemIndex());
    }
    player.play();
    Callback callback = getCallback();
    if (callback != null) {
      callback.onPlayStateChanged(this);
    }
  }

  @Override
  public void pause() {
    player.pause();
    Callback callback = getCallback();
    if (callback != null) {
      callback.onPlayStateChanged(this);
    }
  }

  @Override
  public void seekTo(long positionMs) {
    player.seekTo(player.getCurrentMediaItemIndex(), positionMs);
  }

  /** Prepared once the player has media and, on a surface host, the surface is there. */
  @Override
  public boolean isPrepared() {
    return player.getPlaybackState() != Player.STATE_IDLE
        && (surfaceHolderGlueHost == null || hasSurface);
  }

  /** One progress tick: reports the positions, then comes again after the update period. */
  @Override
  public void run() {
    Callback callback = getCallback();
    if (callback != null) {
      callback.onCurrentPositionChanged(this);
      callback.onBufferedPositionChanged(this);
    }
    handler.postDelayed(this, updatePeriodMs);
  }

  private void maybeNotifyPreparedStateChanged() {
    boolean prepared = isPrepared();
    Callback callback = getCallback();
    if (lastPrepared != prepared) {
      lastPrepared = prepared;
      if (callback != null) {
        callback.onPreparedStateChanged(this);
      }
    }
  }

  private void notifyStateChanged() {
    maybeNotifyPreparedStateChanged();
    Callback callback = getCallback();
    if (callback == null) {
      return;
    }
    callback.onPlayStateChanged(this);
    callback.onBufferingStateChanged(this, player.getPlaybackState() == Player.STATE_BUFFERING);
  }

  private void notifyTimesChanged() {
    Callback callback = getCallback();
    if (callback != null) {
      callback.onDurationChanged(this);
      callback.onCurrentPositionChanged(this);
      callback.onBufferedPositionChanged(this);
    }
  }

  private final class PlayerListener implements Player.Listener, SurfaceHolder.Callback {
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      player.setVideoSurface(holder.getSurface());
      hasSurface = true;
      maybeNotifyPreparedStateChanged();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      player.setVideoSurface(null);
      hasSurface = false;
      maybeNotifyPreparedStateChanged();
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
      notifyStateChanged();
      Callback callback = getCallback();
      if (playbackState == Player.STATE_ENDED && callback != null) {
        callback.onPlayCompleted(LeanbackPlayerAdapter.this);
      }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
      notifyStateChanged();
    }

    @Override
    public void onPlayerError(PlaybackException error) {
      Callback callback = getCallback();
      if (callback != null) {
        // The message is the error code name and the exception's message joined by a colon. The
        // library instead formats a leanback string resource, unless an error message provider was
        // set, and this stub has no setter for one.
        callback.onError(LeanbackPlayerAdapter.this, error.errorCode,
            error.getErrorCodeName() + ": " + error.getMessage());
      }
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
      notifyTimesChanged();
    }

    @Override
    public void onPositionDiscontinuity(
        Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
      notifyTimesChanged();
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
      Callback callback = getCallback();
      if (callback != null) {
        int width = Math.round(videoSize.width * videoSize.pixelWidthHeightRatio);
        callback.onVideoSizeChanged(LeanbackPlayerAdapter.this, width, videoSize.height);
      }
    }
  }
}
