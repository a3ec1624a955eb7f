package radio.ui

import android.os.Bundle
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.RadioChannel
import uz.allplay.base.api.model.RadioChannelUrl

/**
 * The radio tab: a grid of the radio stations. Clicking a station asks for its stream URL and
 * plays it; clicking the playing station again stops it. Playback ends with the fragment.
 */
class RadioFragment : VerticalGridSupportFragment() {

    companion object {
        fun create(): RadioFragment = RadioFragment()
    }

    private val disposables = CompositeDisposable()
    private val presenter = RadioPresenter()
    private val channels = ArrayObjectAdapter(presenter)
    private var player: ExoPlayer? = null
    private var playingId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.radio)
        gridPresenter = PaddedGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false).apply {
            numberOfColumns = 5
        }
        adapter = channels
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is RadioChannel) onChannelClicked(item)
        }

        AppContainer.apiService.getRadioChannels()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                channels.clear()
                channels.addAll(0, response.data ?: return@subscribe)
            }, { ApiError.fromThrowable(it).data.toast(context) })
            .addTo(disposables)
    }

    override fun onDestroy() {
        disposables.dispose()
        stop()
        super.onDestroy()
    }

    private fun onChannelClicked(channel: RadioChannel) {
        if (channel.id == playingId) {
            stop()
            return
        }
        AppContainer.apiService.getRadioPlay(channel.id, "hls")
            .enqueue(object : DataCallback<RadioChannelUrl>() {
                override fun onSuccess(data: DataResponse<RadioChannelUrl>) {
                    val url = data.data?.url ?: return
                    if (!isAdded) return
                    play(channel.id, url)
                }

                override fun onError(apiError: ApiError) {
                    apiError.data.toast(context)
                }
            })
    }

    private fun play(channelId: Int, url: String) {
        val player = player ?: ExoPlayer.Builder(requireContext()).build().also { player = it }
        player.setMediaItem(MediaItem.fromUri(url))
        player.prepare()
        player.playWhenReady = true
        markPlaying(channelId)
    }

    private fun stop() {
        player?.release()
        player = null
        markPlaying(0)
    }

    /** The presenter shows its playing overlay on the card whose id was set; cards rebind here. */
    private fun markPlaying(channelId: Int) {
        playingId = channelId
        presenter.setSelectedId(channelId)
        channels.notifyArrayItemRangeChanged(0, channels.size())
    }
}
