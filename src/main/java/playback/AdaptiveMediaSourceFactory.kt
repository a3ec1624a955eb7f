/*
 * Builds ExoPlayer media sources for a media item, picking DASH, HLS or progressive loading from
 * the content type ExoPlayer infers from the item's URI and MIME type. Every path loads through
 * one OkHttp-backed data source factory, set up once at construction with an "androidtv"-based
 * user agent and the singleton bandwidth meter as transfer listener. DRM providers and load-error
 * policies handed in by the player are dropped, so the per-type settings below stay in force.
 */
package playback

import android.content.Context
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy
import com.google.android.exoplayer2.upstream.LoadErrorHandlingPolicy
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.drm.DrmSessionManagerProvider
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource

class AdaptiveMediaSourceFactory(
    context: Context,
    callFactory: okhttp3.Call.Factory
) : MediaSource.Factory {

    val dataSourceFactory: OkHttpDataSource.Factory

    init {
        dataSourceFactory = OkHttpDataSource.Factory(callFactory)
            .setUserAgent(
                Util.getUserAgent(context, "androidtv")
            )
            .setTransferListener(DefaultBandwidthMeter.getSingletonInstance(context))
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // Throws NullPointerException for an item built without a local configuration, for example
        // one with no URI.
        val requestConfiguration =
            mediaItem.localConfiguration!!

        val uri = requestConfiguration.uri
        val type = Util.inferContentTypeForUriAndMimeType(uri, requestConfiguration.mimeType)

        return when (type) {
            // Type 0 gets a DASH source that retries failed loads at least 3 times and uses a
            // 60000 ms (one minute) live offset when the manifest gives none. Type 2 gets HLS with
            // the same retry count, and type 4 gets progressive loading with default retries.
            0 ->
                DashMediaSource.Factory(DefaultDashChunkSource.Factory(dataSourceFactory, 1), dataSourceFactory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
                    .setFallbackTargetLiveOffsetMs(60000L)
                    .createMediaSource(mediaItem)

            2 ->
                HlsMediaSource.Factory(dataSourceFactory)
                    .setLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy(3))
                    .createMediaSource(mediaItem)

            4 ->
                ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(mediaItem)

            // Type 1 and every other value fail at once instead of falling back.
            1 -> throw IllegalStateException("Unsupported type: $type")
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    override fun setDrmSessionManagerProvider(ignored: DrmSessionManagerProvider): MediaSource.Factory {
        return this
    }

    /**
     * Lists exactly the types createMediaSource accepts.
     */
    override fun getSupportedTypes(): IntArray {
        return intArrayOf(
            0, 2,
            4
        )
    }

    override fun setLoadErrorHandlingPolicy(ignored: LoadErrorHandlingPolicy): MediaSource.Factory {
        return this
    }
}
