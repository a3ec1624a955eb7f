package playback

import android.content.Context
import c5.n_2
import com.google.android.exoplayer2.a2_2
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.dash.c_2
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.source.o_2
import com.google.android.exoplayer2.source.w_2
import com.google.android.exoplayer2.upstream.g_2
import com.google.android.exoplayer2.upstream.h_2
import d5.n0_2

class AdaptiveMediaSourceFactory(
    context: Context,
    callFactory: eb.e_2.a_2
) : o_2.a_2 {

    val dataSourceFactory: i3.a_2.b_2

    init {
        dataSourceFactory = i3.a_2.b_2(callFactory)
            .d(
                n0_2.n0(context, "androidtv")
            )
            .c(n_2.n(context))
    }

    /**
     * Throws NullPointerException when the item has no c.
     */
    override fun a(mediaItem: a2_2): o_2 {
        val requestConfiguration =
            mediaItem.c!!

        val uri = requestConfiguration.a
        val type = n0_2.r0(uri, requestConfiguration.b)

        // Only types 0, 2 and 4 are built, and c() must list the same set.
        return when (type) {
            0 ->
                DashMediaSource.Factory(c_2.a_2(dataSourceFactory, 1), dataSourceFactory)
                    .d(g_2(3))
                    .g(60000L)
                    .a(mediaItem)

            2 ->
                HlsMediaSource.Factory(dataSourceFactory)
                    .d(g_2(3))
                    .a(mediaItem)

            4 ->
                w_2.b_2(dataSourceFactory)
                    .a(mediaItem)

            // Type 1 fails the same way as unknown types.
            1 -> throw IllegalStateException("Unsupported type: $type")
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    /**
     * The argument is ignored, so this setting never reaches the sources built here.
     */
    override fun b(ignored: f3.o_2): o_2.a_2 {
        return this
    }

    override fun c(): IntArray {
        return intArrayOf(
            0, 2,
            4
        )
    }

    /**
     * Also ignored; the factory returns itself unchanged.
     */
    override fun d(ignored: h_2): o_2.a_2 {
        return this
    }
}
