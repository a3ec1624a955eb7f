/*
 * Shows radio stations in a Leanback vertical grid and plays the one the user clicks. onCreate
 * builds the grid, routes clicks on RadioChannel items to play, and loads the station list once
 * through an Rx request held in disposables. play asks the API for the station's HLS URL with a
 * Retrofit call, cancelling any call still pending so that only the latest click reaches the
 * player. On success it reuses one ExoPlayer, created on first use, and marks the playing station
 * in the presenter. onDestroy cancels the pending call, disposes the list subscription and
 * releases the player, in that order.
 */
package radio.ui

import android.net.Uri
import android.os.Bundle
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.OnItemViewClickedListener
import api.client.ApiError
import api.client.DataResponse
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import playback.AdaptiveMediaSourceFactory
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ScreenUtils
import uz.allplay.base.api.model.RadioChannel
import uz.allplay.base.api.model.RadioChannelUrl

/**
 * The radio tab: a grid of stations; choosing one plays its stream and marks its card.
 */
class RadioFragment : VerticalGridSupportFragment() {

    companion object {
        fun create(): RadioFragment {
            return RadioFragment()
        }
    }

    private val presenter = RadioPresenter()
    private val stationAdapter = ArrayObjectAdapter(presenter)
    private val disposables = CompositeDisposable()
    private var player: ExoPlayer? = null
    private var playCall: Call<DataResponse<RadioChannelUrl>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gridPresenter = PaddedGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false)
        // Cards are 150dp wide.
        gridPresenter.numberOfColumns = ScreenUtils.getColumnCount(requireContext(), 180)
        setGridPresenter(gridPresenter)
        adapter = stationAdapter
        onItemViewClickedListener = OnItemViewClickedListener { _, item, _, _ ->
            if (item is RadioChannel) play(item)
        }

        AppContainer.apiService.getRadioChannels()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                stationAdapter.clear()
                // Clearing first keeps the grid equal to the response; a null data list leaves an
                // empty grid instead of failing.
                stationAdapter.addAll(0, response.data ?: arrayListOf<RadioChannel>())
            }, { ApiError.showError(it, context) })
            .addTo(disposables)
    }

    private fun play(channel: RadioChannel) {
        // A click that comes before the previous answer cancels that call, whose onFailure then
        // stays silent.
        playCall?.cancel()
        val call = AppContainer.apiService.getRadioPlay(channel.id, "hls")
        playCall = call
        call.enqueue(object : Callback<DataResponse<RadioChannelUrl>> {
            override fun onResponse(call: Call<DataResponse<RadioChannelUrl>>, response: Response<DataResponse<RadioChannelUrl>>) {
                val url = response.body()?.data?.url
                if (!response.isSuccessful || url == null) {
                    ApiError.fromResponse(response)?.data?.toast(context)
                    return
                }
                // The fragment may be detached by the time the answer arrives; then nothing is
                // played.
                val context = context ?: return
                // The first successful play builds the player and stores it; later plays replace
                // its media item, which stops the previous station.
                val radioPlayer = player ?: ExoPlayer.Builder(context)
                    .setMediaSourceFactory(AdaptiveMediaSourceFactory(context, AppContainer.cacheClient))
                    .build()
                    .also { player = it }
                radioPlayer.setMediaItem(MediaItem.fromUri(Uri.parse(url)))
                radioPlayer.prepare()
                radioPlayer.play()

                // The playing card gets the current_item mark; every card is rebound to show it.
                presenter.setSelectedId(channel.id)
                // Every card is rebound because the old and new marked positions are not tracked.
                stationAdapter.notifyArrayItemRangeChanged(0, stationAdapter.size())
            }

            override fun onFailure(call: Call<DataResponse<RadioChannelUrl>>, t: Throwable) {
                // Calls cancelled by a newer click or by onDestroy end here too, so they are
                // filtered out.
                if (!call.isCanceled) ApiError.showError(t, context)
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        playCall?.cancel()
        disposables.dispose()
        player?.release()
        // Nulling the field stops a late response from reusing a released player.
        player = null
    }
}
