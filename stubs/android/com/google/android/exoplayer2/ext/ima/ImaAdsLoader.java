// Stand-in for ExoPlayer's extension-ima ImaAdsLoader (IMA ads are a service not rebuilt here):
// an AdsLoader with no ads. On start it reports an ad playback state without ad groups, so the
// AdsMediaSource goes on to play the content alone.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;
import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {

  /**
   * Each setter ignores its argument, while the library's builder keeps these values for the
   * loader it builds.
   */
  public static final class Builder {
    public Builder(Context context) {}

    public Builder setFocusSkipButtonWhenAvailable(boolean focusSkipButtonWhenAvailable) {
      return this;
    }

    public Builder setVastLoadTimeoutMs(int vastLoadTimeoutMs) {
      return this;
    }

    public Builder setMediaLoadTimeoutMs(int mediaLoadTimeoutMs) {
      return this;
    }

    public Builder setImaSdkSettings(ImaSdkSettings imaSdkSettings) {
      return this;
    }

    public ImaAdsLoader build() {
      return new ImaAdsLoader();
    }
  }

  private ImaAdsLoader() {}

  /**
   * Ignores the player, which the library's loader keeps in order to follow playback.
   */
  @Override
  public void setPlayer(Player player) {}

  @Override
  public void release() {}

  @Override
  public void setSupportedContentTypes(int... contentTypes) {}

  @Override
  public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
      AdViewProvider adViewProvider, EventListener eventListener) {
    eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
  }

  @Override
  public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {}

  @Override
  public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {}

  @Override
  public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
      IOException exception) {}
}
