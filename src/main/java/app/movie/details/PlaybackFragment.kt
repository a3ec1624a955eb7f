/*
 * Plays a movie file or trailer in a leanback video fragment built on ExoPlayer. The screen has a
 * controls row, a row of the movie's files for serials, an optional info card and a paged row of
 * related movies. A file plays by fetching its play URL (prepareFile → getFilePlay →
 * onFileUrlLoaded), which sets the media item, the start second and an optional ad tag. Player
 * errors and fetch failures loop back through replayRunnable with a doubling delay. When movie
 * details must be fetched first, onMovieLoaded builds the player instead of onResume. While
 * playing, progress is posted once a minute and on pause or end, and a ticker job posts per-host
 * windows of bytes, stall time and watch time.
 */
package app.movie.details

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector as l_2
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.edit
import com.google.android.exoplayer2.Tracks
import androidx.leanback.app.VideoSupportFragment
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.PlaybackSeekUi
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.lifecycleScope
import api.client.ApiError
import api.client.DataCallback
import api.client.DataMetaCallback
import api.client.DataResponse
import api.client.ErrorEnvelope
import api.client.MetaResponse
import app.fragments.PlayerBaseActivity
import app.fragments.PlayerInfoDialogFragment
import playback.AdaptiveMediaSourceFactory
import playback.PlaybackSpeedDialog
import playback.TrackLabelFormatter
import playback.TrackSelectionDialogBuilder
import presenters.CardPresenter2
import presenters.SideInfoCardPresenter
import app.settings.PinVerifyDialog
import app.state.RowPagination
import app.util.Logger
import util.getNetworkType as getDeviceId
import app.util.tickerFlow
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ads.AdsLoader
import com.google.android.exoplayer2.ui.SubtitleView
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.gms.tasks.Task
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.analytics.AnalyticsListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.addTo
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import retrofit2.HttpException
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.FileUpdatedEvent
import uz.allplay.apptv.util.MovieBoughtEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.error.SubscriptionRequiredError
import uz.allplay.base.api.meta.FilePlayMeta
import uz.allplay.base.api.meta.FilesMeta
import uz.allplay.base.api.model.File
import uz.allplay.base.api.model.FileUrl
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Trailer
import uz.allplay.base.api.model.TrailerUrl
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.response.FileResponse
import uz.allplay.apptv.util.MovieBoughtEvent as MovieUpdatedEvent
import uz.allplay.apptv.util.AppContainer as Singleton

/**
 * Serves three dialogs through its interfaces: getPlayer for the info dialog, onSpeedSelected for
 * the speed dialog, and onVerificationCancelled and onScreenVerified for the PIN dialog.
 */
class PlaybackFragment : VideoSupportFragment(), PlayerInfoDialogFragment.PlayerProvider,
    PlaybackSpeedDialog.SpeedSelectedListener, PinVerifyDialog.PinVerifyListener {
    /**
     * IMA ads loader, created on demand by createAdsLoader whenever a media item carries an ad
     * tag; releasePlayer detaches it and releases it.
     */
    private var adsLoader: AdsLoader? = null

    // variables

    private var needsMovieDetails = false
    /**
     * Set only by onMovieLoaded, after a fetched movie arrives with data.
     */
    private var movieDetailsLoaded = false

    // views

    private var subtitleView: SubtitleView? = null
    /**
     * Full-size frame laid over the video in onCreateView. The media source factory hands it to
     * the ads loader as the ad view container, so it must exist before initPlayer runs.
     */
    private lateinit var playerAdGroup: ViewGroup

    // ui

    private var playerInitialized = false
    private var playerGlue: PlayerControlGlue? = null

    // player
    private var player: ExoPlayer? = null
    /**
     * Track selector shared by the player, the three track dialogs and applyAudioSelection;
     * initPlayer keeps an existing one and releasePlayer drops it.
     */
    private var trackSelector: l_2? = null
    private lateinit var mediaSourceProvider: AdaptiveMediaSourceFactory
    /**
     * Last media item handed to the player; the 404 and other-HTTP error paths set it again to
     * retry the same URL.
     */
    private var mediaItem: MediaItem? = null
    private var playbackSpeed: Float? = null
    /**
     * Leanback adapter wrapping the player; the skip-intro button and the seek UI seek through it.
     */
    private var introSkipper: LeanbackPlayerAdapter? = null

    /**
     * Statistic counters for the current window starting at fromDate; sendPlaybackStats posts them
     * and clears them, and resetStatsState clears them without posting.
     */
    private var bytesLoaded = 0L
    private var watchedMillis = 0L
    private var stallMillis = 0L

    /**
     * Start times of the open play and buffer intervals, with 0 meaning no interval is open;
     * closing an interval adds now minus start to watchedMillis or stallMillis.
     */
    private var playStart = 0L
    private var bufferStart = 0L
    /**
     * Ticker job started by startTick; resetStatsState cancels it and several callers restart it
     * once it is no longer active.
     */
    private var tickJob: Job? = null

    // api

    private val disposables = CompositeDisposable()
    /**
     * One-second subscription that toggles the skip-intro button. It is also held in disposables,
     * and CompositeDisposable.remove disposes it as it removes it.
     */
    private var introTicker: Disposable? = null
    /**
     * Blocks overlapping file-page requests in loadFilesPage until the running one answers.
     */
    private var filesLoading = false

    // data
    private var currentFile: File? = null
    private var currentMovie: Movie? = null
    /**
     * Presenter for the file cards; prepareFile gives it the selected file id before re-binding
     * filesAdapter, which moves the highlight.
     */
    private val cardSize = CardPresenter2(280f, 150f)
    private val filesAdapter = ArrayObjectAdapter(cardSize)

    /**
     * Neighbours taken from each play response's meta. They set the previous and next action
     * indices in onTracksChanged, and nextFile also gets a zero-progress post once the current
     * file counts as watched.
     */
    private var prevFile: File? = null
    private var nextFile: File? = null

    private var pagination: RowPagination? = null
    /**
     * Stays null when the preference holds the -1 sentinel, so progress posts then carry no
     * profile.
     */
    private var profileId: Int? = null
    private var currentUser: UserMe? = null
    private var trailer: Trailer? = null

    // states
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Handles message 0, the periodic progress save described at PlaybackHandler.
     */
    private val playbackHandler = PlaybackHandler(this)
    /**
     * Posted 3 s after the last controls interaction by onControlsInteraction; onPause removes it.
     */
    private val showControlsRunnable = Runnable { showControls() }
    /**
     * Player position in ms, saved on pause and by each periodic save; onResume turns it into
     * startFromSeconds.
     */
    private var resumePosition: Long? = null
    /**
     * Delay before the next scheduled replay. Each schedule doubles it up to one minute (3000,
     * 6000, 12000, 24000, 48000, 60000 ms). STATE_READY or STATE_IDLE sets it back to 3000.
     */
    private var retryDelayMillis = 3000L
    /**
     * Second at which onFileUrlLoaded seeks after setting a new item. It comes from the start_from
     * argument, a clicked card's position, the resume position or the replay position. Next and
     * previous set it to 0.
     */
    private var startFromSeconds = 0
    /**
     * Fetches a fresh URL for the current file from the current position; prepareFile removes any
     * queued copy before starting.
     */
    private val replayRunnable = Runnable { replayVideo() }
    /**
     * Records a Crashlytics exception only if buffering still lasts 10 s after loading stopped,
     * because STATE_READY removes it.
     */
    private val dequeueErrorRunnable = Runnable { logDequeueError() }
    private val seekForwardRunnable = Runnable { seekForward() }

    // related
    private var relatedPage = 1
    private var hasMoreRelated = false
    private var relatedLoading = false
    private var relatedGlue: ListRow? = null
    private val relatedAdapter = ArrayObjectAdapter(CardPresenter2())
    /**
     * Header id marking the related row, which lets the selection listener tell it apart from the
     * files row.
     */
    private val relatedRowId = 5L

    // audio selection
    private var audioLanguage: String? = null
    /**
     * True from opening the audio dialog until onTracksChanged records the chosen track or the
     * dialog's negative button is pressed.
     */
    private var audioSelectionPending = false

    // seek position reported by the seek UI
    private var contentPosition = 0L
    /**
     * Statistic key file/<id> of the playing file. A change starts a new window, and
     * sendPlaybackStats posts nothing while it is empty.
     */
    private var currentKey = ""
    /**
     * Host of the last completed load. It stays empty until a load completes, which keeps windows
     * from being posted before then.
     */
    private var currentHost = ""

    // statistic
    private var statFrequency = 5L
    /**
     * Read from remote config together with statFrequency; a window is dropped when its stall or
     * watch seconds exceed their sum.
     */
    private var statInaccuracy = 1L
    /**
     * Refreshed on each statistic tick and sent with every posted window.
     */
    private var deviceId = ""
    /**
     * Wall-clock ms after which the play URL counts as expired. An expire of 3600 gives now +
     * 3,600,000. A missing expire gives now itself, so any later player error takes the expired
     * path.
     */
    private var urlExpiresAt: Long? = null

    /**
     * Start of the current statistic window, posted as the from timestamp.
     */
    private lateinit var fromDate: Date
    /**
     * Formats both window bounds as UTC text, whatever the device time zone.
     */
    private val utcFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }

    // skips the intro of the current file
    private val controlClickListener = View.OnClickListener { view ->
        currentFile?.introDuration?.let { intro ->
            introSkipper?.seekTo((intro * 1000).toLong())
            // Hides the button only when the file has an intro duration. After the seek to
            // intro*1000 ms the ticker in initPlayer keeps it hidden, since the position is no
            // longer before the intro end.
            view.visibility = View.GONE
        }
    }

    /**
     * Builds the fragment with the argument bundle that onCreate reads: file, movie, page,
     * start_from, trailer, files and the related ids and names.
     */
    companion object {
        fun newInstance(args: Bundle): PlaybackFragment {
            return PlaybackFragment().apply { arguments = args }
        }
    }

    /**
     * Calls the base with false whatever the argument, so a hide here never runs the animation.
     */
    override fun hideControlsOverlay(b: Boolean) {
        super.hideControlsOverlay(false)
    }

    /**
     * Starts a file and returns without effect while no movie is loaded. It makes the file
     * current, starts a new statistic window when the key changes, updates titles and the selected
     * card, then requests the play URL. onFileUrlLoaded or handlePlayError takes over from there.
     */
    private fun prepareFile(file: File) {
        val movie = currentMovie ?: return

        currentFile = file

        // Drops a replay queued for an earlier attempt so it cannot prepare again over this one.
        mainHandler.removeCallbacks(replayRunnable)

        // File id 42 gives the key file/42; preparing the same file again keeps the running
        // window.
        val newKey = "file/" + file.id
        if (currentKey != newKey) {
            resetPlaybackTimers()
        }
        currentKey = newKey

        // An unpublished file closes the whole activity rather than playing.
        if (!file.isPublished) {
            requireActivity().finish()
            return
        }
        // The original title is shown only when the app language is not ru and titleOrig is
        // non-empty; otherwise the plain title is used.
        playerGlue?.setTitle(if (AppContainer.language != "ru") if (movie.titleOrig != null && movie.titleOrig!!.isNotEmpty()) movie.titleOrig else movie.title else movie.title)
        // Season 2, episode 5 of a file titled X gives the season_serie text for 2 and 5 followed
        // by ": X"; a non-serial shows just the file title when it has one.
        if (movie.isSerial && file.serialSeason != null && file.serialEpisode != null) {
            playerGlue?.setSubtitle(
                getString(
                    R.string.season_serie,
                    file.serialSeason ?: 0,
                    file.serialEpisode ?: 0
                ) + if (file.title != null) ": " + file.title else ""
            )
        } else if (file.title != null) {
            playerGlue?.setSubtitle(file.title)
        }
        cardSize.setSelectedId(file.id)
        // Re-binds every file card so the highlight follows the new selection.
        filesAdapter.notifyArrayItemRangeChanged(0, filesAdapter.size())

        // Observed on the main thread because onFileUrlLoaded and the error dialogs touch the
        // player and views.
        val b = AppContainer.apiService.getFilePlay(file.id, 1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ h -> onFileUrlLoaded(h) }) { e -> handlePlayError(movie, e) }
        b.addTo(disposables)
    }

    /**
     * Plays a trailer from its dash URL, with no ads, no start second and no URL expiry. Errors
     * show the API messages, and a 401 also opens the login screen.
     */
    private fun playTrailer(trailer: Trailer) {
        val movie = currentMovie
        if (movie != null) {
            playerGlue?.setTitle(movie.title)
            playerGlue?.setSubtitle("Трейлер")
        }
        Singleton.apiService.getTrailerUrl(trailer.id, "dash")
            .enqueue(object : DataCallback<TrailerUrl>() {
                override fun onError(apiError: ApiError) {
                    if (isFragmentInvalid()) return
                    if (apiError.code == 401) {
                        startActivity(
                            Intent(
                                activity,
                                LoginActivity::class.java
                            )
                        )
                    }
                    Toast.makeText(
                        activity,
                        TextUtils.join("\n", apiError.data.flatten()),
                        Toast.LENGTH_SHORT
                    ).show()
                }

                override fun onSuccess(apiSuccess: DataResponse<TrailerUrl>) {
                    if (isFragmentInvalid()) return
                    // A response without data leaves the player untouched.
                    val trailerUrl: TrailerUrl = apiSuccess.data ?: return
                    mediaItem = MediaItem.Builder()
                        .setUri(trailerUrl.url)
                        .build()
                    player?.setMediaItem(mediaItem!!)
                    player?.prepare()
                }
            })
    }

    /**
     * Configures the player for a fetched play URL and returns silently when data or meta is
     * missing.
     */
    private fun onFileUrlLoaded(h: MetaResponse<FileUrl, FilePlayMeta>) {
        val fileUrl = h.data ?: return

        val meta = h.meta ?: return

        urlExpiresAt = System.currentTimeMillis() + 1000 * (fileUrl.expire ?: 0)

        // Refreshed from every play response, so the neighbours always follow the file prepared
        // last.
        prevFile = meta.prev
        nextFile = meta.next

        val mediaItemBuilder = MediaItem.Builder()
            .setUri(fileUrl.url)

        // Ads are attached only when the has_fb_token preference is true or unset, the device
        // reports WebView, and the response carries an ad tag. The ads loader provider then builds
        // the IMA loader.
        if (Singleton.sharedPreferences.getBoolean("has_fb_token", true)) {
            if (requireActivity().packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)) {
                if (fileUrl.adTagUrl != null) {
                    mediaItemBuilder.setAdsConfiguration(
                        MediaItem.AdsConfiguration.Builder(Uri.parse(fileUrl.adTagUrl.toString()))
                            .build()
                    )
                }
            }
        }

        // Restarts the ticker after resetStatsState cancelled it, for example after a player
        // error. With no job yet neither branch runs, and prepareFile's key change has started it
        // instead.
        if (tickJob?.isActive == false) {
            startTick()
        } else if (tickJob?.isCancelled == true) {
            startTick()
        }

        mediaItem = mediaItemBuilder.build()

        player?.setMediaItem(mediaItem!!)
        // Seeking before prepare makes loading begin at the start second; 754 becomes 754000 ms.
        player?.seekTo(startFromSeconds * 1000L)
        player?.prepare()
        // Reapplies the saved speed to the player for the new item; the default is 1.
        onSpeedSelected(
            Singleton.sharedPreferences.getFloat(
                "playback_speed",
                1f
            )
        )
    }

    /**
     * Only an HttpException with a parsable body keeps its HTTP code. Every other failure becomes
     * code 0 with null data. A failure without an HTTP response is shown and the file is requested
     * again after a delay.
     */
    private fun handlePlayError(movie: Movie, e: Throwable) {
        val apiError: ErrorEnvelope<SubscriptionRequiredError?> = if (e is HttpException) {
            val response = e.response()
            val body = response?.errorBody()
            if (body != null) {
                try {
                    val error = Gson().fromJson<SubscriptionRequiredError>(
                        body.charStream(),
                        object : TypeToken<SubscriptionRequiredError?>() {}.type
                    )
                    if (error != null) {
                        ErrorEnvelope(response!!.code(), error)
                    } else {
                        ErrorEnvelope(0, null)
                    }
                } catch (ex: JsonIOException) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ErrorEnvelope(0, null)
                } catch (ex: JsonSyntaxException) {
                    FirebaseCrashlytics.getInstance().recordException(ex)
                    ErrorEnvelope(0, null)
                }
            } else {
                FirebaseCrashlytics.getInstance()
                    .recordException(RuntimeException("No response from server"))
                ErrorEnvelope(0, null)
            }
        } else {
            // The first retry waits 3000 ms and the stored delay then becomes 6000, so repeated
            // network failures back off up to one minute.
            ApiError.fromThrowable(e).data.toast(context)
            mainHandler.postDelayed(replayRunnable, retryDelayMillis)
            retryDelayMillis =
                (retryDelayMillis * 2).coerceAtMost(TimeUnit.MINUTES.toMillis(1))
            ErrorEnvelope(0, null)
        }

        // Only 401 and 402 get dialogs. Code 0 and any other code fall through to the toast, which
        // is skipped when data is null.
        when (apiError.code) {
            401 -> {
                // Logs the account out before asking. Both buttons finish the activity, and
                // setCancelable(false) keeps back from dismissing the dialog.
                AppContainer.billingRepository.logout(requireContext()) { }

                AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTrackDialog))
                    .setTitle(getString(R.string.authorization_error))
                    .setPositiveButton(
                        getString(R.string.login)
                    ) { dialog: DialogInterface, which: Int -> onLoginClicked(dialog, which) }
                    .setNegativeButton(
                        getString(R.string.cancel)
                    ) { dialog: DialogInterface, which: Int -> onLoginCancelled(dialog, which) }
                    .setCancelable(false)
                    .show()
            }

            402 -> {
                val error = apiError.data
                val sdata = error?.data

                if (sdata != null) {
                    // The PIN comes from the loaded user. When it is null, rent or buy opens the
                    // rent dialog directly; otherwise PinVerifyDialog comes first.
                    val pin = currentUser?.data?.pincode

                    // A non-empty required_purchase list means the title must be rented or bought;
                    // anything else is handled as a missing subscription.
                    if (sdata.required_purchase?.isNotEmpty() == true) {
                        AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTrackDialog))
                            .setTitle(sdata.title)
                            .setMessage(sdata.message)
                            .setCancelable(true)
                            .setOnCancelListener { dialog -> onDialogCancelled(dialog) }
                            .setNegativeButton(
                                getString(R.string.cancel)
                            ) { dialog: DialogInterface, which: Int -> onPurchaseDeclined(dialog, which) }
                            .also { b ->
                                if (movie.tvodPrice > 0) {
                                    // Rent and buy buttons appear only for prices above 0, so a
                                    // movie with neither price offers only Cancel or back, and
                                    // both finish the activity.
                                    b.setPositiveButton(
                                        getString(
                                            R.string.rent_movie,
                                            movie.tvodPrice
                                        )
                                    ) { dialog: DialogInterface, which: Int ->
                                        onRentConfirmed(pin, movie, dialog, which)
                                    }
                                }

                                if (movie.estPrice > 0) {
                                    b.setNeutralButton(
                                        getString(
                                            R.string.buy_movie,
                                            movie.estPrice
                                        )
                                    ) { dialog: DialogInterface, which: Int ->
                                        onBuyConfirmed(pin, movie, dialog, which)
                                    }
                                }
                            }
                            .show()
                    } else {
                        showSubscriptionDialog(sdata)
                    }
                } else {
                    // A 402 without subscription data only shows its error.
                    error?.toast(requireContext())
                }
            }

            else -> {
                apiError.data?.toast(context)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundResource(android.R.color.black)
    }

    /**
     * Adds the subtitle view and then the ad frame after the base views, so both are drawn over
     * the video surface.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = super.onCreateView(inflater, container, savedInstanceState) as ViewGroup
        subtitleView = SubtitleView(requireContext())
        root.addView(subtitleView)
        playerAdGroup = FrameLayout(requireContext())
        playerAdGroup.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        root.addView(playerAdGroup)
        return root
    }

    /**
     * Reads the launch arguments, starts the movie, file and file-page fetches they call for, and
     * subscribes to the user, purchase events and remote config.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        deviceId = getDeviceId(requireContext())

        val arguments = arguments ?: return

        // Android 13 and later use the typed getSerializable. Older versions cast with as?, so a
        // value of the wrong type becomes null instead of throwing.
        currentFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("file", File::class.java)
        else
            arguments.getSerializable("file") as? File

        currentMovie = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("movie", Movie::class.java)
        else
            arguments.getSerializable("movie") as? Movie

        pagination = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("page", RowPagination::class.java)
        else
            arguments.getSerializable("page") as? RowPagination

        val startFromArg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("start_from", Int::class.javaObjectType)
        else
            arguments.getSerializable("start_from") as? Int

        // start_from is in seconds; without it playback starts at second 0.
        if (startFromArg != null) {
            startFromSeconds = startFromArg
        }

        val profileId = Singleton.sharedPreferences.getInt("profile_id", -1)

        if (profileId != -1) {
            this.profileId = profileId
        }

        fromDate = Calendar.getInstance().time
        val paginationId = arguments?.getString("pagination_id")
        val paginationTitle = arguments?.getString("pagination_name")

        if (pagination == null) {
            if (paginationId != null) {
                // A pagination built from ids starts at page 0 with hasPages true, so the first
                // loadFilesPage asks for page 1.
                pagination = RowPagination(paginationId, paginationTitle.toString(), 0, true)
            }
        }

        // Without a localized description the movie is fetched again. While needsMovieDetails is
        // set and the movie has not loaded, the resume path does not create the player, and
        // onMovieLoaded does.
        if (currentMovie?.localizedDescription == null) {
            needsMovieDetails = true
            if (currentMovie != null) {
                loadMovie(currentMovie!!.id)
            }
        }

        val fileId = arguments?.getInt("file_id")

        trailer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("trailer", Trailer::class.java)
        else
            arguments.getSerializable("trailer") as? Trailer

        // A file is fetched by id only when neither a trailer nor a file object was passed.
        if (trailer == null && currentFile == null && fileId != null) {
            loadFileById(fileId)
        }

        val files = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arguments.getSerializable("files", ArrayList::class.java)
        else
            arguments.getSerializable("files") as? ArrayList<*>

        // Passed files go straight into the adapter without a progress fetch, and the loop only
        // logs where the current file sits. Without passed files the first page is requested,
        // which needs both a pagination and a movie.
        if (files != null) {
            filesAdapter.addAll(filesAdapter.size(), files)

            val cf = currentFile ?: return
            for (i in 0 until filesAdapter.unmodifiableList<Any>().size) {
                if (cf.id == (filesAdapter.get(i) as File).id) {
                    Logger.log("file index: %s", i)
                }
            }
        } else {
            loadFilesPage()
        }

        // The progress bar appears only when loading takes longer than 3000 ms.
        progressBarManager
            .setInitialDelay(3000L)

        val context: Context = requireContext()

        // Must be set before initPlayer runs, because createMediaSourceFactory reads its data
        // source factory.
        mediaSourceProvider = AdaptiveMediaSourceFactory(context, AppContainer.cacheClient)

        // The user supplies the PIN for purchase dialogs and the user and device ids for
        // statistics; a failure is only printed.
        val b = AppContainer.billingRepository.getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ u -> onUserLoaded(u) }) { exc -> logError(exc) }
        b.addTo(disposables)

        // A purchase event prepares the current file again, which fetches a fresh play URL for the
        // newly bought title.
        val b1 = EventBus.observe(MovieBoughtEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { e -> onReloadEvent(e) }
        b1.addTo(disposables)

        // The intervals arrive asynchronously; until then the 5 s and 1 s defaults of the fields
        // apply.
        Firebase.remoteConfig.fetchAndActivate().addOnCompleteListener { task ->
            onStatIntervalLoaded(task)
        }
    }

    /**
     * On API levels above 23 the player lives until destroy. The chosen audio format id is saved
     * for the next session, and disposing the composite ends every Rx subscription added to it,
     * the intro ticker among them.
     */
    override fun onDestroy() {
        Logger.log("ACTIVITY DESTROY")
        if (Util.SDK_INT > 23) {
            releasePlayer()
        }

        Singleton.sharedPreferences
            .edit {
                putString(
                    "AUDIO_SELECTION",
                    audioLanguage
                )
            }

        super.onDestroy()

        disposables.dispose()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        Logger.log("ACTIVITY STOP")
        super.onStop()
    }

    /**
     * Drops the current statistic window without posting, saves the position to the server and
     * pauses. On API 23 and below the player is also released here, matching initPlayer in
     * onResume.
     */
    @TargetApi(Build.VERSION_CODES.N)
    override fun onPause() {
        Logger.log("ACTIVITY PAUSED")
        super.onPause()
        resetStatsState()

        player?.let { p ->
            val position = p.currentPosition
            resumePosition = position

            // 125400 ms saves second 125; saveProgressAt skips positions under 10 s.
            saveProgressAt((position / 1000).toInt())
        }

        playerGlue?.let { glue ->
            if (glue.isPlaying) {
                glue.pause()
            }
        }

        if (Util.SDK_INT <= 23) {
            releasePlayer()
        }
        mainHandler.removeCallbacks(showControlsRunnable)
    }

    override fun onResume() {
        Logger.log("ACTIVITY RESUMED")
        super.onResume()
        // While details are still loading, onMovieLoaded builds the player instead. Otherwise a
        // player is built on old API levels or when none exists, and initPlayer's own flag stops
        // duplicates.
        if (!needsMovieDetails || movieDetailsLoaded) {
            if (Util.SDK_INT <= 23 || player == null) initPlayer()
        }

        if (tickJob?.isActive == false) {
            startTick()
        } else if (tickJob?.isCancelled == true) {
            startTick()
        }

        // A saved position becomes the start second for the next URL fetch, so 125400 ms gives
        // 125.
        if (resumePosition != null) {
            startFromSeconds = (resumePosition!! / 1000).toInt()
            playerGlue?.playWhenPrepared()
        }
    }

    /**
     * Controls stay hidden while an ad plays, and with no player nothing is shown. The base is
     * always called with false, so no animation runs.
     */
    override fun showControlsOverlay(b: Boolean) {
        if (player?.isPlayingAd == false) {
            super.showControlsOverlay(false)
        }
    }

    override fun onVerificationCancelled() {
        requireActivity().finish()
    }

    override fun getPlayer(): ExoPlayer? {
        return player
    }

    /**
     * Detaches the ads loader before releasing the player, then drops every player-bound object so
     * the next initPlayer builds a fresh set.
     */
    private fun releasePlayer() {
        playerInitialized = false

        adsLoader?.setPlayer(null)
        player?.release()
        player = null
        trackSelector = null
        adsLoader?.release()
        adsLoader = null
        introTicker?.let { disposables.remove(it) }
        introTicker = null

        playerGlue = null
        introSkipper = null
    }

    /**
     * Restarts the current file from where the player stands: 754321 ms becomes start second 754,
     * prepareFile fetches a fresh URL, and onFileUrlLoaded seeks there.
     */
    private fun replayVideo() {
        Logger.log("Player.REPLAY")
        player?.let { p ->
            startFromSeconds = (p.currentPosition / 1000).toInt()
        }

        currentFile?.let { load ->
            prepareFile(load)
        }
    }

    /**
     * Starts a new statistic window at now without posting the old one. Open play or buffer
     * intervals keep running but restart at now, the counters go to 0, and the ticker restarts so
     * a changed statFrequency takes effect.
     */
    private fun resetPlaybackTimers() {
        val now = Calendar.getInstance().time
        val currentTimeMillis = now.time

        if (playStart != 0L) playStart = currentTimeMillis
        if (bufferStart != 0L) bufferStart = currentTimeMillis

        bytesLoaded = 0L
        watchedMillis = 0L
        stallMillis = 0L

        fromDate = now

        tickJob?.cancel()
        startTick()
    }

    private fun showControls() {
        // Runs from showControlsRunnable and goes through the override above, which calls the base
        // with false.
        hideControlsOverlay(true)
    }

    private fun seekForward() {
        // Moves playback 1 s ahead; it is posted only for one device model while buffering stalls,
        // and READY cancels it.
        player?.let { p ->
            p.seekTo(p.currentPosition + TimeUnit.SECONDS.toMillis(1))
        }
    }

    // re-applies the saved audio language to the audio renderer
    private fun applyAudioSelection() {
        // audioLanguage holds the Format id recorded in onTracksChanged and kept in preferences,
        // so it is matched against format ids, not language codes.
        val language = audioLanguage ?: return

        val parameters = trackSelector?.buildUponParameters() ?: return
        val mappedTrackInfo = trackSelector?.currentMappedTrackInfo ?: return
        val trackGroups = mappedTrackInfo.getTrackGroups(C.TRACK_TYPE_AUDIO) ?: return

        var override: l_2.SelectionOverride? = null
        // The loop has no break, so when several formats share the id the last one found wins.
        for (i in 0 until trackGroups.length) {
            val group = trackGroups.get(i)
            for (j in 0 until group.length) {
                if (language == group.getFormat(j).id) {
                    override = l_2.SelectionOverride(i, j)
                }
            }
        }

        // Without a match the selector keeps the rus audio preference set in initPlayer.
        if (override != null) {
            parameters.setSelectionOverride(C.TRACK_TYPE_AUDIO, trackGroups, override)
            trackSelector?.setParameters(parameters)
        }
    }

    fun isFragmentInvalid(): Boolean {
        // Async callbacks use this to return before touching views or requireActivity once the
        // fragment has left its activity.
        return !isAdded || isDetached || isRemoving
    }

    private fun logDequeueError() {
        // The message text is fixed; only the stack trace and the Crashlytics record come from
        // this call.
        val ex: Throwable =
            Exception("\u0421odec dequeueOutputBufferIndex() error: INFO_TRY_AGAIN_LATER")
        ex.printStackTrace()
        FirebaseCrashlytics.getInstance().recordException(ex)
    }

    // api calls

    private fun loadFileProgresses(files: ArrayList<File>) {
        // Both the success and the error callback append the files, so a page still appears when
        // the progress request fails.
        val ids: List<Int> = files.map { it.id }

        val b = Singleton.apiService.getFileProgresses(ids)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ g -> onFileProgressesLoaded(files, g) }
            ) { e -> onFileProgressesError(files, e) }

        b.addTo(disposables)
    }

    private fun loadFileById(fileId: Int) {
        // Read here so onFileLoaded can fetch the movie when none was passed; Bundle.getInt gives
        // 0 for a missing key.
        val movieId = arguments?.getInt("movie_id")

        val b = Singleton.apiService.getFile(fileId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ h -> onFileLoaded(movieId, h) }
            ) { e -> onFileLoadError(e) }

        b.addTo(disposables)
    }

    /**
     * Requests the next page of 30 files in serial order. It returns early when there is no
     * activity, no pagination, no more pages, a request in flight or no movie.
     */
    private fun loadFilesPage() {
        val activity = activity ?: return
        val pagination = this@PlaybackFragment.pagination ?: return
        if (!pagination.hasPages) {
            return
        }
        if (filesLoading) return

        val params = HashMap<String, String>()
        params["per_page"] = "30"
        params["page"] = (pagination.currentPage + 1).toString()
        params["sort[]"] = "serial_order,asc"

        if (currentMovie != null) {
            val movie = currentMovie!!

            if (movie.isSerial) {
                // For serials the pagination id serves as the serial_season filter value.
                params["filter[]"] = "serial_season," + pagination.id
            }

            filesLoading = true
            Singleton.apiService.getFiles(movie.id, params)
                .enqueue(object : DataMetaCallback<ArrayList<File>, FilesMeta>() {
                    override fun onSuccess(apiSuccess: MetaResponse<ArrayList<File>, FilesMeta>) {
                        // Cleared before the validity check, so a response that arrives after the
                        // fragment left still unblocks later calls.
                        filesLoading = false
                        if (isFragmentInvalid()) return

                        val files = apiSuccess.data ?: return
                        val meta = apiSuccess.meta ?: return

                        loadFileProgresses(files)
                        // Meta currentPage 2 with more pages makes the next call request page 3.
                        meta.pagination?.let { p ->
                            pagination.hasPages = p.hasMorePages
                            pagination.currentPage = p.currentPage
                        }
                    }

                    override fun onError(apiError: ApiError) {
                        filesLoading = false
                        if (isFragmentInvalid()) return

                        Toast.makeText(
                            activity,
                            TextUtils.join("\n", apiError.data.flatten()),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                })
        }
    }

    private fun loadMovie(movieId: Int) {
        // Fetches the movie; a failure closes the activity, and success builds the player through
        // onMovieLoaded.
        val b = Singleton.apiService.getMovie(movieId)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ g -> onMovieLoaded(g) }
            ) { e -> onMovieLoadError(e) }

        b.addTo(disposables)
    }

    /**
     * Builds the track selector, player, listeners, control glue and rows, then starts the current
     * file or the trailer. It runs once until releasePlayer clears playerInitialized.
     */
    private fun initPlayer() {
        if (playerInitialized) return

        playerInitialized = true

        val context = context ?: return

        val sharedPreferences = Singleton.sharedPreferences
        // The saved audio format id is applied later by applyAudioSelection each time playback
        // starts.
        audioLanguage = sharedPreferences.getString("AUDIO_SELECTION", null)

        if (trackSelector == null) {
            val factory = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()

            trackSelector = l_2(context, factory).also {
                it.setParameters(
                    it.buildUponParameters()
                        .setPreferredAudioLanguage("rus")
                        .setIgnoredTextSelectionFlags(1)
                )
            }
        }

        // DefaultLoadControl gets a 60000 ms min buffer and a 66000 ms max buffer, and needs 5000
        // ms buffered both to start and to resume after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(60000, (60000 * 1.1).toInt(), 5000, 5000)
            .build()

        val exoPlayer = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector!!)
            .setMediaSourceFactory(createMediaSourceFactory())
            .setLoadControl(loadControl)
            .build()
        // Playback starts by itself as soon as a prepared item is ready.
        exoPlayer.playWhenReady = true

        // counts loaded bytes per host for the playback statistic
        exoPlayer.addAnalyticsListener(object : AnalyticsListener {
            override fun onLoadCompleted(eventTime: AnalyticsListener.EventTime, loadEventInfo: com.google.android.exoplayer2.source.LoadEventInfo, mediaLoadData: com.google.android.exoplayer2.source.MediaLoadData) {
                val host = loadEventInfo.uri.host.toString()
                // A new host starts a new window before these bytes are counted, so the bytes
                // belong to the new host's window.
                if (host != currentHost) {
                    resetPlaybackTimers()
                }
                bytesLoaded += loadEventInfo.bytesLoaded
                currentHost = host
                super.onLoadCompleted(eventTime, loadEventInfo, mediaLoadData)
            }
        })

        exoPlayer.addListener(object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                val cause = error.cause

                // Whatever the error, an expired URL goes straight to a backoff replay, which
                // fetches a new URL.
                if (urlExpiresAt != null) {
                    if (System.currentTimeMillis() > urlExpiresAt!!) {
                        mainHandler.postDelayed(replayRunnable, retryDelayMillis)
                        retryDelayMillis =
                            (retryDelayMillis * 2).coerceAtMost(TimeUnit.MINUTES.toMillis(1))

                        resetStatsState()
                        return
                    }
                }

                if (cause is HttpDataSource.InvalidResponseCodeException) {
                    when (cause.responseCode) {
                        // After 3 s the same item is reloaded and playback jumps 10 s past where
                        // it stopped, so 125000 ms resumes at 135000 ms.
                        404 -> {
                            mainHandler.postDelayed({
                                val pos = exoPlayer.currentPosition
                                mediaItem?.let {
                                    exoPlayer.setMediaItem(it)
                                    exoPlayer.prepare()
                                }
                                exoPlayer.seekTo(pos + 10_000)
                            }, 3000)
                        }

                        // A 403 fetches a new URL with backoff, the same way a network failure
                        // does.
                        403 -> {
                            mainHandler.postDelayed(replayRunnable, retryDelayMillis)
                            retryDelayMillis =
                                (retryDelayMillis * 2).coerceAtMost(TimeUnit.MINUTES.toMillis(1))
                        }

                        else -> mainHandler.postDelayed({
                            // Other HTTP codes reload the same URL after 3 s at the same position,
                            // without backoff.
                            val pos = exoPlayer.currentPosition
                            mediaItem?.let {
                                exoPlayer.setMediaItem(it)
                                exoPlayer.prepare()
                            }
                            exoPlayer.seekTo(pos)
                        }, 3000)
                    }
                } else {
                    // Any cause that is not an HTTP response code also fetches a new URL with
                    // backoff.
                    mainHandler.postDelayed(replayRunnable, retryDelayMillis)
                    retryDelayMillis =
                        (retryDelayMillis * 2).coerceAtMost(TimeUnit.MINUTES.toMillis(1))
                }

                // Every path except the expired one, which reset earlier and returned, ends by
                // dropping the statistic window without posting.
                resetStatsState()
            }

            override fun onCues(cues: List<com.google.android.exoplayer2.text.Cue>) {
                subtitleView?.setCues(cues)
            }

            override fun onPlayWhenReadyChanged(z: Boolean, i: Int) {
                (context as? PlayerBaseActivity)?.setPlaying(exoPlayer.playWhenReady)
                super.onPlayWhenReadyChanged(z, i)
            }

            override fun onPlaybackStateChanged(i: Int) {
                super.onPlaybackStateChanged(i)
                // Any state change stops the periodic progress save, and only STATE_READY starts
                // it again below.
                playbackHandler.removeMessages(0)

                if (i == Player.STATE_IDLE) {
                    // Reaching idle also resets the backoff, so the next failure waits 3000 ms
                    // again.
                    retryDelayMillis = 3000L
                    Logger.log("Player.STATE_IDLE")
                } else if (i == Player.STATE_BUFFERING) {
                    Logger.log("Player.STATE_BUFFERING")
                    // Opens a stall interval and closes any open watch interval.
                    bufferStart = System.currentTimeMillis()

                    if (playStart != 0L) {
                        watchedMillis += System.currentTimeMillis() - playStart
                        playStart = 0
                    }
                } else if (i == Player.STATE_READY) {
                    if (tickJob?.isActive == false) {
                        startTick()
                    } else if (tickJob?.isCancelled == true) {
                        startTick()
                    }

                    if (bufferStart != 0L) {
                        // Buffering from 10000 to 12300 ms adds 2300 to stallMillis.
                        stallMillis += System.currentTimeMillis() - bufferStart
                        bufferStart = 0
                    }

                    // READY while paused closes the watch interval instead of opening one.
                    if (exoPlayer.isPlaying) {
                        playStart = System.currentTimeMillis()
                    } else {
                        if (playStart != 0L) {
                            watchedMillis += System.currentTimeMillis() - playStart
                            playStart = 0
                        }
                    }
                    retryDelayMillis = 3000L

                    Logger.log(
                        "Player.STATE_READY; isPlayingAd:%s",
                        exoPlayer.isPlayingAd
                    )

                    if (exoPlayer.isPlayingAd) {
                        hideControlsOverlay(false)
                    }

                    // Message 0 saves progress right away and then every minute while the state
                    // stays READY.
                    playbackHandler.sendEmptyMessage(0)
                    mainHandler.removeCallbacks(dequeueErrorRunnable)

                    if ("MiProjM05" == Build.MODEL) {
                        mainHandler.removeCallbacks(seekForwardRunnable)
                    }
                } else if (i == Player.STATE_ENDED) {
                    Logger.log("Player.STATE_ENDED")

                    // -1 marks the end; saveProgressAt records the file as watched, and next()
                    // then moves to the following file or finishes the activity.
                    saveProgressAt(-1)
                    resetStatsState()

                    playerGlue?.next()
                }
            }

            override fun onIsLoadingChanged(z: Boolean) {
                super.onIsLoadingChanged(z)
                // When loading stops while still buffering and meant to play, a 10 s watchdog is
                // armed. READY removes it, so it fires only for a lasting stall.
                if (!z) {
                    if (exoPlayer.getPlaybackState() == Player.STATE_BUFFERING) {
                        if (exoPlayer.playWhenReady) {
                            if (Build.MODEL == "MiProjM05") {
                                mainHandler.removeCallbacks(seekForwardRunnable)
                                mainHandler.postDelayed(
                                    seekForwardRunnable,
                                    TimeUnit.SECONDS.toMillis(3)
                                )
                            }
                            mainHandler.removeCallbacks(dequeueErrorRunnable)
                            mainHandler.postDelayed(
                                dequeueErrorRunnable,
                                TimeUnit.SECONDS.toMillis(10)
                            )
                        }
                    }
                }
            }

            override fun onIsPlayingChanged(z: Boolean) {
                super.onIsPlayingChanged(z)
                if (z) {
                    applyAudioSelection()
                }
                // With the state callbacks this keeps at most one open watch interval: it opens
                // only when none is open and closes only when one is.
                if (z && playStart == 0L) playStart = System.currentTimeMillis()
                if (!z && playStart != 0L) {
                    watchedMillis += System.currentTimeMillis() - playStart
                    playStart = 0
                }
            }

            override fun onTracksChanged(
                tracks: Tracks
            ) {
                val trackSelections = exoPlayer.currentTrackSelections
                // Runs only once the glue exists, and acts only when its subtitles, previous and
                // next actions all exist.
                val glue = playerGlue ?: return
                val subtitle = glue.subtitlesAction
                val previous = glue.previousAction
                val next = glue.nextAction

                if (subtitle != null && previous != null && next != null) {
                    subtitle.index = 1
                    // Index 0 when the neighbour exists, 1 otherwise.
                    previous.index = (if (prevFile != null) 0 else 1)
                    next.index = (if (nextFile != null) 0 else 1)

                    val audioSelection = trackSelections.get(C.TRACK_TYPE_AUDIO) as com.google.android.exoplayer2.trackselection.ExoTrackSelection?
                    if (audioSelectionPending) {
                        // The group's first format must be audio before the selection is trusted.
                        // The stored value is the selected format id, which onDestroy writes to
                        // preferences.
                        val sampleMimeType = audioSelection?.trackGroup?.getFormat(0)?.sampleMimeType
                        if (sampleMimeType != null && sampleMimeType.startsWith("audio")) {
                            audioLanguage = audioSelection.selectedFormat.id
                            audioSelectionPending = false
                        }
                    }

                    // enable the subtitles action when a text renderer has tracks
                    val mappedTrackInfo = trackSelector?.currentMappedTrackInfo
                    if (mappedTrackInfo != null) {
                        for (r in 0 until exoPlayer.rendererCount) {
                            if (exoPlayer.getRendererType(r) == C.TRACK_TYPE_TEXT && mappedTrackInfo.getTrackGroups(r).length > 0) {
                                subtitle.index = 0
                            }
                        }
                    }

                    // The action indices changed in place, so each adapter has to re-bind its
                    // action.
                    playerGlue?.notifyActionChanged(
                        subtitle,
                        playerGlue?.controlsRow?.secondaryActionsAdapter as ArrayObjectAdapter
                    )
                    playerGlue?.notifyActionChanged(
                        previous,
                        playerGlue?.controlsRow?.primaryActionsAdapter as ArrayObjectAdapter
                    )
                    playerGlue?.notifyActionChanged(
                        next,
                        playerGlue?.controlsRow?.primaryActionsAdapter as ArrayObjectAdapter
                    )
                }
            }
        })

        player = exoPlayer

        // The third argument is the adapter's position update period in ms.
        val skipper = LeanbackPlayerAdapter(context, exoPlayer, 1000)
        introSkipper = skipper

        val glue = PlayerControlGlue(
            context,
            skipper,
            object : PlayerControlGlue.ActionListener {
                override fun onNext() {
                    // Walks the files adapter with an identity lookup first and then an id match,
                    // since the playing File may be a different object from its card. After the
                    // last file the activity finishes.
                    if (filesAdapter.size() == 0) {
                        activity?.finish()
                    }

                    startFromSeconds = 0
                    val file = currentFile ?: return
                    var currentIndex = filesAdapter.indexOf(file)

                    if (currentIndex == -1) {
                        for (i in 0 until filesAdapter.unmodifiableList<Any>().size) {
                            if (file.id == (filesAdapter.get(i) as File).id) {
                                currentIndex = i
                                break
                            }
                        }
                    }

                    // With 10 files and the current one at index 3, the file at index 4 plays from
                    // second 0; at index 9 the activity finishes.
                    if (currentIndex < filesAdapter.size() - 1) {
                        prepareFile(
                            filesAdapter.get(currentIndex + 1) as File
                        )
                    } else {
                        activity?.finish()
                    }
                }

                override fun onAudioTrackClicked() {
                    // Opens the dialog for the first audio renderer only and marks a pending
                    // selection for onTracksChanged to record.
                    if (trackSelector?.currentMappedTrackInfo == null) {
                        return
                    }

                    for (i in 0 until exoPlayer.rendererCount) {
                        if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                            val wrapper = ContextThemeWrapper(
                                context,
                                R.style.AppTrackDialog
                            )
                            TrackSelectionDialogBuilder(
                                wrapper,
                                getString(R.string.audio_track),
                                trackSelector!!,
                                i
                            )
                                .setShowDisableOption(true)
                                .setTrackNameProvider(
                                    TrackLabelFormatter(
                                        resources
                                    )
                                )
                                .setAllowAdaptiveSelections(false)
                                .build()
                                .also { dialog ->
                                    dialog.setOnShowListener {
                                        // The negative button gets its own click listener that
                                        // clears audioSelectionPending before dismissing.
                                        dialog.getButton(
                                            DialogInterface.BUTTON_NEGATIVE
                                        ).setOnClickListener {
                                            audioSelectionPending = false
                                            dialog.dismiss()
                                        }
                                    }
                                    dialog.show()
                                }
                            audioSelectionPending = true
                            break
                        }
                    }
                }

                override fun onInfoClicked() {
                    val infoDialog = PlayerInfoDialogFragment.newInstance()
                    infoDialog.show(
                        childFragmentManager,
                        PlayerInfoDialogFragment::class.java.name
                    )
                }

                override fun onPrevious() {
                    // Unlike onNext, the id loop has no break, so the last file with a matching id
                    // decides. At index 0 nothing happens.
                    startFromSeconds = 0
                    val file = currentFile ?: return
                    var currentIndex = filesAdapter.indexOf(file)
                    if (currentIndex == -1) {
                        for (i in 0 until filesAdapter.unmodifiableList<Any>().size) {
                            if (file.id == (filesAdapter.get(i) as File).id) {
                                currentIndex = i
                            }
                        }
                    }
                    if (currentIndex > 0) {
                        prepareFile(
                            filesAdapter.get(currentIndex - 1) as File
                        )
                    }
                }

                override fun onSpeedClicked() {
                    // The chosen speed comes back through onSpeedSelected.
                    PlaybackSpeedDialog.newInstance(playbackSpeed)
                        .show(childFragmentManager, "playback_speed_dialog")
                }

                override fun onSubtitlesClicked() {
                    if (trackSelector?.currentMappedTrackInfo == null) {
                        return
                    }

                    for (i in 0 until exoPlayer.rendererCount) {
                        if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_TEXT) {
                            val wrapper = ContextThemeWrapper(
                                context,
                                R.style.AppTrackDialog
                            )
                            TrackSelectionDialogBuilder(
                                wrapper,
                                getString(R.string.subtitles),
                                trackSelector!!,
                                i
                            )
                                .setShowDisableOption(true)
                                .setAllowAdaptiveSelections(false)
                                .build()
                                .show()
                            break
                        }
                    }
                }

                override fun onVideoTrackClicked() {
                    // Adaptive selection is allowed for video only; the audio and subtitle dialogs
                    // set it to false.
                    if (trackSelector?.currentMappedTrackInfo == null) {
                        return
                    }

                    for (i in 0 until exoPlayer.rendererCount) {
                        if (exoPlayer.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                            val wrapper = ContextThemeWrapper(
                                context,
                                R.style.AppTrackDialog
                            )
                            TrackSelectionDialogBuilder(
                                wrapper,
                                getString(R.string.video_track),
                                trackSelector!!,
                                i
                            )
                                .setAllowAdaptiveSelections(true)
                                .build()
                                .show()
                            break
                        }
                    }
                }

                override fun onControlsInteraction() {
                    // Each interaction restarts the 3 s timer, so showControlsRunnable runs 3 s
                    // after the last one.
                    mainHandler.removeCallbacks(showControlsRunnable)
                    mainHandler.postDelayed(showControlsRunnable, 3000)
                }

                override fun onBrightnessChanged(mode: Int) {
                    // Mode 0 forces full brightness and mode 1 sets brightness 0; other modes
                    // change nothing.
                    if (mode == 0) {
                        activity?.window?.attributes?.screenBrightness =
                            WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
                    } else if (mode == 1) {
                        activity?.window?.attributes?.screenBrightness = 0F
                    }
                }
            }
        )

        glue.setHost(VideoSupportFragmentGlueHost(this@PlaybackFragment))
        // The glue starts playing on its own once the player is prepared.
        glue.playWhenPrepared()
        glue.setSeekEnabled(true)
        glue.setControlsOverlayAutoHideEnabled(true)

        glue.skipIntroButton?.setOnClickListener(controlClickListener)

        // shows the skip-intro button while the intro is playing
        val displ =
            Observable.interval(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val button = glue.skipIntroButton
                    if (button != null) {
                        // With a 90 s intro, position 45500 ms gives 45, which is below 90, so the
                        // button shows; from 90000 ms on it hides.
                        button.visibility =
                            if ((currentFile?.introDuration ?: 0) > TimeUnit.MILLISECONDS.toSeconds(
                                    exoPlayer.currentPosition
                                ))
                                View.VISIBLE
                            else
                                View.GONE
                    }
                    // Sets the skip listener again whenever the glue's button has none.
                    if (glue.skipIntroButton
                            ?.hasOnClickListeners() == false
                    ) {
                        glue.skipIntroButton
                            ?.setOnClickListener(controlClickListener)
                    }
                }
        displ.addTo(disposables)
        introTicker = displ

        playerGlue = glue

        // A file takes precedence over a trailer; with neither, nothing is prepared here.
        currentFile?.let { prepareFile(it) } ?: trailer?.let { playTrailer(it) }

        val paginationId = arguments?.getString("pagination_id")
        val paginationTitle = arguments?.getString("pagination_name")
        // Builds a pagination even without the argument ids, because the files row below needs a
        // header name.
        if (pagination == null) {
            pagination = RowPagination(paginationId.toString(), paginationTitle.toString(), 0, true)
        }

        val presenterSelector = ClassPresenterSelector()
        // Maps the glue's controls row to its own presenter and every ListRow to a
        // ListRowPresenter.
        presenterSelector.addClassPresenter(glue.controlsRow.javaClass, glue.playbackRowPresenter)
        presenterSelector.addClassPresenter(ListRow::class.java, ListRowPresenter())
        val rowsAdapter = ArrayObjectAdapter(presenterSelector)
        rowsAdapter.add(glue.controlsRow)

        val filesRow = ListRow(HeaderItem(pagination!!.name), filesAdapter)
        // The files row is shown only for serials, although filesAdapter is filled for every
        // movie.
        if (currentMovie?.isSerial == true) {
            rowsAdapter.add(filesRow)
        }

        setOnItemViewClickedListener(ItemViewClickedListener())
        setOnItemViewSelectedListener(ItemViewSelectedListener())
        setAdapter(rowsAdapter)
        setPlaybackSeekUiClient(object : PlaybackSeekUi.Client() {
            override fun isSeekEnabled(): Boolean {
                return true
            }

            // Leanback passes true when the seek was cancelled, so only a committed seek jumps to
            // the last reported position and resumes.
            override fun onSeekFinished(finished: Boolean) {
                Logger.log("finished: $finished")
                if (!finished) {
                    skipper.seekTo(contentPosition)
                    skipper.play()
                }
            }

            override fun onSeekPositionChanged(position: Long) {
                contentPosition = position
            }

            override fun onSeekStarted() {
                contentPosition = 0L
                // Playback pauses while the user scrubs; onSeekPositionChanged then tracks the
                // target.
                skipper.pause()
                Logger.log("started")
            }
        })
        setControlsOverlayAutoHideEnabled(true)
        hideControlsOverlay(false)
        // Related movies load once the rows adapter exists, because a non-empty first page adds
        // its row to it.
        loadRelatedMovies()

        // The info card row goes to index 1, right below the controls, and only when details had
        // to be fetched.
        if (needsMovieDetails) {
            currentMovie?.let { movie ->
                val infoAdapter = ArrayObjectAdapter(SideInfoCardPresenter(200f, 244f))
                infoAdapter.add(movie)
                rowsAdapter.add(1, ListRow(infoAdapter))
            }
        }
    }

    private fun createMediaSourceFactory(): MediaSource.Factory {
        // DRM license requests use the same data source factory as the media. Ads use the
        // playerAdGroup container, and each ad configuration gets a new IMA loader.
        val loader = com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider()
        loader.setDrmHttpDataSourceFactory(mediaSourceProvider.dataSourceFactory)

        return DefaultMediaSourceFactory(mediaSourceProvider.dataSourceFactory)
            .setDrmSessionManagerProvider(loader)
            .setAdViewProvider { playerAdGroup }
            .setAdsLoaderProvider { provideAdsLoader(it) }
    }

    private fun createAdsLoader(): AdsLoader {
        // Releases any previous loader first so only one stays bound. VAST and media loads time
        // out after 3000 ms, and the IMA language is ru.
        val settings = ImaSdkFactory.getInstance().createImaSdkSettings()
        settings.setLanguage("ru")
        settings.setDebugMode(false)

        adsLoader?.release()
        adsLoader = com.google.android.exoplayer2.ext.ima.ImaAdsLoader.Builder(requireContext())
            .setFocusSkipButtonWhenAvailable(true)
            .setVastLoadTimeoutMs(3000)
            .setMediaLoadTimeoutMs(3000)
            .setImaSdkSettings(settings)
            .build()

        adsLoader?.setPlayer(player)

        return adsLoader!!
    }

    private fun provideAdsLoader(it: MediaItem.AdsConfiguration): AdsLoader {
        // The ad configuration is not inspected; each call builds a fresh loader.
        return createAdsLoader()
    }

    // STATISTIC

    private fun saveProgressAt(seconds: Int) {
        // Posts progress for the current file and mirrors it on the File object and the event bus;
        // -1 marks the end of the file.
        val file = currentFile ?: return

        // Seconds 0 to 9 are not saved, so leaving a file in its first seconds keeps its server
        // progress; -1 still passes.
        if (seconds in 0..9) {
            return
        }

        // More than 80% counts as watched: a 3000 s file at second 2401 gets position -1. A file
        // keeps -1 once set, because the else branch writes only when the position is not -1.
        if (file.duration != null && seconds > file.duration!!.toInt() * 0.8) {
            file.position = -1
        } else {
            if (file.position != -1) {
                file.position = seconds
            }
        }

        EventBus.post(FileUpdatedEvent(file))

        val apiService = Singleton.apiService
        // The third argument is 1 for a watched file and 0 otherwise; the response is ignored.
        apiService.postFilePlayed(
            file.id,
            seconds,
            if (file.position != -1) 0 else 1,
            profileId
        ).enqueue(object : DataCallback<Any>() {
            override fun onSuccess(apiSuccess: DataResponse<Any>) {}
        })

        // A watched file also posts second 0 for the next file.
        if (file.position == -1 && nextFile != null) {
            apiService.postFilePlayed(nextFile!!.id, 0, 0, profileId)
                .enqueue(object : DataCallback<Any>() {
                    override fun onSuccess(apiSuccess: DataResponse<Any>) {}
                })
        }
    }

    /**
     * Runs on each ticker tick. It closes the window at now and posts it when there is a key, a
     * host and any bytes, stall or watch time.
     */
    private fun sendPlaybackStats() {
        val calendar = Calendar.getInstance()
        val nowDate = calendar.time
        calendar.timeZone = TimeZone.getTimeZone("UTC")

        val now = nowDate.time
        // Open intervals are cut at now and restarted at now, so a stall that spans two ticks is
        // split between their windows.
        if (bufferStart != 0L) {
            stallMillis += now - bufferStart
            bufferStart = now
        }

        if (playStart != 0L) {
            watchedMillis += now - playStart
            playStart = now
        }

        try {
            deviceId = getDeviceId(requireContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (currentKey.isNotEmpty() &&
            currentHost.isNotEmpty() &&
            (bytesLoaded > 0 || stallMillis > 0 || watchedMillis > 0)
        ) {
            // Milliseconds become seconds: a 2300 ms stall gives 2.3.
            val smilis = if (stallMillis > 0) stallMillis / 1000f else 0f
            val wmilis = if (watchedMillis > 0) watchedMillis / 1000f else 0f

            // A window is not posted when its stall or watch time exceeds statFrequency +
            // statInaccuracy seconds. With 5 and 1, 6.4 s watched is dropped. This early return
            // first clears the counters and fromDate.
            if (smilis > statFrequency + statInaccuracy) {
                clearStatWindow(nowDate)
                return
            }

            if (wmilis > statFrequency + statInaccuracy) {
                clearStatWindow(nowDate)
                return
            }

            val service = Singleton.statService

            // Both window bounds go out as UTC text, from fromDate to now.
            val b = service.postStat(
                currentUser?.id,
                currentUser?.device?.id,
                currentKey,
                currentHost,
                bytesLoaded,
                smilis,
                wmilis,
                utcFormatter.format(fromDate),
                utcFormatter.format(now),
                deviceId
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onStatSent() }) { it2: Throwable -> onStatError(it2) }

            b.addTo(disposables)
        }

        // The counters clear even when nothing was posted, so each window covers only the time
        // since the last tick.
        bytesLoaded = 0
        watchedMillis = 0
        stallMillis = 0

        fromDate = nowDate
    }

    /**
     * Drops the current window without posting and stops the ticker. STATE_READY, onResume or a
     * new URL starts it again.
     */
    private fun resetStatsState() {
        playStart = 0;
        bufferStart = 0;
        bytesLoaded = 0;
        watchedMillis = 0;
        stallMillis = 0;
        fromDate = Calendar.getInstance().time
        tickJob?.cancel()
    }

    private fun startTick() {
        // Returns while a live job exists. Otherwise it launches a ticker every statFrequency
        // seconds on lifecycleScope, which cancels it when the fragment is destroyed.
        if (tickJob != null && tickJob?.isActive != false && tickJob?.isCancelled != true) {
            return
        }

        tickJob = tickerFlow(
            statFrequency,
            TimeUnit.SECONDS
        ).onEach { sendPlaybackStats() }.launchIn(lifecycleScope)
    }

    private fun clearStatWindow(nowDate: Date) {
        // Same reset as the end of sendPlaybackStats, used where a window is dropped instead of
        // posted.
        bytesLoaded = 0
        watchedMillis = 0
        stallMillis = 0
        fromDate = nowDate
    }

    private fun onStatSent() {
    }

    private fun onStatError(it: Throwable) {
    }

    // STATISTIC END

    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
        // Reached after PinVerifyDialog accepts the PIN requested by onRentConfirmed or
        // onBuyConfirmed. It opens the matching rent dialog, with -1 days for a purchase.
        val movie = currentMovie ?: return

        when (screen) {
            PinVerifyDialog.PinScreen.TVOD -> {
                val dialog = MovieRentDialogFragment.newInstance(
                    movie,
                    movie.tvodPrice,
                    movie.tvodDays,
                    "tvod"
                )
                dialog.show(
                    requireActivity().supportFragmentManager,
                    "movie_rent"
                )
            }

            PinVerifyDialog.PinScreen.EST -> {
                val dialog = MovieRentDialogFragment.newInstance(
                    movie,
                    movie.estPrice,
                    -1,
                    "est"
                )
                dialog.show(
                    requireActivity().supportFragmentManager,
                    "movie_rent"
                )
            }

            else -> Throwable("Unknown type")
        }
    }

    override fun onSpeedSelected(speed: Float) {
        // Also called from onFileUrlLoaded with the saved preference; the value is remembered for
        // the speed dialog but not written back to preferences here.
        playbackSpeed = speed
        player?.setPlaybackParameters(PlaybackParameters(speed))
    }

    private fun onUserLoaded(u: UserMe?) {
        currentUser = u
    }

    private fun logError(e: Throwable) {
        e.printStackTrace()
    }

    private fun onReloadEvent(event: MovieUpdatedEvent) {
        // Preparing again fetches a fresh URL for the current file after a purchase.
        currentFile?.let { prepareFile(it) }
    }

    private fun onStatIntervalLoaded(it: Task<Boolean>) {
        // Reads both values whether or not the fetch succeeded. A frequency of 0 falls back to 5
        // s, and resetPlaybackTimers restarts the ticker at the new period.
        statFrequency = Firebase.remoteConfig.getLong("stat_sending_frequency")
        statInaccuracy = Firebase.remoteConfig.getLong("stat_sending_inaccuracy")

        if (statFrequency == 0L) {
            statFrequency = 5L
        }
        Logger.log("EXO EXO: interval:${statFrequency}")
        resetPlaybackTimers()
    }

    private fun onDialogCancelled(dialog: DialogInterface) {
        requireActivity().finish()
    }

    fun showSubscriptionDialog(data: SubscriptionRequiredError.Data) {
        // Buying opens the subscription screen with the required services and closes the player;
        // cancelling closes it too.
        AlertDialog.Builder(ContextThemeWrapper(requireContext(), R.style.AppTrackDialog))
            .setTitle(data.title)
            .setMessage(data.message)
            .setPositiveButton(
                R.string.buy_subscription
            ) { _: DialogInterface?, _: Int ->
                SubscriptionsActivity.start(
                    context,
                    data.required_services
                )
                activity?.finish()
            }
            .setCancelable(true)
            .setOnCancelListener { activity?.finish() }
            .show()
    }

    private fun onLoginClicked(dialog: DialogInterface, which: Int) {
        // Opens login and closes the player, so a new session starts once the user returns.
        LoginActivity.start(
            activity
        )
        dialog.dismiss()
        activity?.finish()
    }

    private fun onLoginCancelled(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        activity?.finish()
    }

    private fun onPurchaseDeclined(dialog: DialogInterface, which: Int) {
        requireActivity().finish()
    }

    private fun onRentConfirmed(
        pin: String?,
        movie: Movie,
        dialog: DialogInterface,
        which: Int
    ) {
        // Without a PIN the rent dialog opens at once; with one, PinVerifyDialog checks it first
        // and onScreenVerified opens the dialog.
        if (pin == null) {
            val d = MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod"
            )

            d.show(requireActivity().supportFragmentManager, "movie_rent")
        } else {
            val d = PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.TVOD, pin)
            d.show(childFragmentManager, "pin")
        }
    }

    private fun onBuyConfirmed(
        pin: String?,
        movie: Movie,
        dialog: DialogInterface,
        which: Int
    ) {
        // Same flow as renting, but with the purchase price and -1 days.
        if (pin == null) {
            val d = MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est"
            )

            d.show(requireActivity().supportFragmentManager, "movie_rent")
        } else {
            val d = PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.EST, pin)
            d.show(childFragmentManager, "pin")
        }
    }

    private fun onFileProgressesLoaded(
        files: ArrayList<File>,
        h: MetaResponse<Map<Int, Int>, *>
    ) {
        // Maps file id to saved second. Files missing from a non-empty map get 0, and an empty or
        // missing map leaves positions as they were. A map of 7 to 300 sets file 7 to 300 and
        // every other file to 0.
        val data = h.data
        if (data != null && data.isNotEmpty()) {
            for (file in files) {
                file.position = h.data?.get(file.id) ?: 0
            }
        }

        filesAdapter.addAll(filesAdapter.size(), files)
    }

    private fun onFileProgressesError(files: ArrayList<File>, e: Throwable) {
        filesAdapter.addAll(filesAdapter.size(), files)
        ApiError.fromThrowable(e).data.toast(context)
    }

    private fun onFileLoaded(movieId: Int?, h: MetaResponse<FileResponse, *>) {
        // Only stores the file; the player prepares it later, and a missing movie is fetched so
        // onMovieLoaded can build the player.
        val fr = h.data ?: return
        currentFile = fr.file

        if (currentMovie == null && movieId != null) {
            loadMovie(movieId)
        }
    }

    private fun onFileLoadError(e: Throwable) {
        e.printStackTrace()
        requireActivity().finish()
    }

    private fun onMovieLoaded(g: DataResponse<Movie>) {
        // A response without data returns before setting the flag, so onResume keeps waiting for
        // details.
        currentMovie = g.data ?: return
        movieDetailsLoaded = true
        loadFilesPage()

        initPlayer()
    }

    private fun onMovieLoadError(e: Throwable) {
        e.printStackTrace()
        requireActivity().finish()
    }

    private fun loadRelatedMovies() {
        // Requests 20 related movies for relatedPage, passing the profile when one is set;
        // relatedLoading blocks paging until the answer arrives.
        val p = currentMovie ?: return

        relatedLoading = true

        val profile = Singleton.sharedPreferences.getInt("profile_id", -1)

        Singleton.apiService.getMovieRelated(p.id, relatedPage, 20,
            if (profile != -1) profile else null)
            .enqueue(object : DataCallback<ArrayList<Movie>>() {
                override fun onError(apiError: ApiError) {
                    super.onError(apiError)
                    relatedLoading = false
                }

                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Movie>>) {
                    if (isFragmentInvalid()) return
                    relatedLoading = false

                    val movies = apiSuccess.data

                    // The related row is created and appended only on the first page with results;
                    // later pages only append to its adapter.
                    if (relatedPage == 1) {
                        if (movies != null && movies.size > 0) {
                            relatedAdapter.addAll(relatedAdapter.size(), movies)

                            if (relatedGlue == null) {
                                val hr = HeaderItem(
                                    relatedRowId,
                                    getString(R.string.related_movies)
                                )
                                relatedGlue = ListRow(hr, relatedAdapter)

                                (adapter as ArrayObjectAdapter).add(relatedGlue)
                            }
                        }
                    } else {
                        if (movies != null && movies.size > 0) {
                            relatedAdapter.addAll(relatedAdapter.size(), movies)
                        }
                    }

                    // The page advances even when a page came back empty; hasMoreRelated decides
                    // whether selection asks again.
                    relatedPage++

                    apiSuccess.meta?.let { m ->
                        m.pagination?.let { p ->
                            hasMoreRelated = p.hasMorePages
                        }
                    }
                }
            })
    }

    /**
     * Holds the fragment weakly so queued messages do not keep a destroyed fragment alive. Message
     * 0 saves progress and schedules itself again one minute later while the fragment stays added.
     */
    private class PlaybackHandler(context: PlaybackFragment) : Handler(Looper.getMainLooper()) {
        private val fragmentRef: WeakReference<PlaybackFragment> = WeakReference(context)

        override fun handleMessage(msg: Message) {
            val playbackFragment = fragmentRef.get()

            if (playbackFragment != null) {
                if (!playbackFragment.isFragmentInvalid()) {
                    if (msg.what == 0) {
                        playbackFragment.player?.let { p ->
                            val position = p.currentPosition
                            playbackFragment.resumePosition = position
                            playbackFragment.saveProgressAt((position / 1000).toInt())
                        }

                        // Removing first keeps only one save queued even if message 0 was sent
                        // twice.
                        removeMessages(0)
                        sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1))
                    }
                }
            }
        }
    }

    private inner class ItemViewClickedListener : OnItemViewClickedListener {
        /**
         * Clicking the playing file resumes it, and another file starts from its saved position. A
         * related movie opens its details and closes the player.
         */
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is File) {

                if (currentFile != null && item.id == currentFile!!.id) {
                    player?.let { p ->
                        if (!p.isPlaying) {
                            p.playWhenReady = true
                        }
                    }
                } else {
                    // A card with saved position 300 starts at second 300.
                    startFromSeconds = item.position
                    prepareFile(item)
                }
                hideControlsOverlay(true)
            } else if (item is Movie) {
                DetailsActivity.startWithMovie(requireActivity(), item)
                requireActivity().finish()
            }
        }
    }

    private inner class ItemViewSelectedListener : OnItemViewSelectedListener {
        /**
         * Loads more when the selection reaches the end: any item in the related row while more
         * pages exist, or the last card of the files row.
         */
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is File || (item is Movie && row.headerItem?.id == relatedRowId)) {
                if (row is ListRow) {
                    if (row.headerItem
                            .id == relatedRowId
                    ) {
                        if (!relatedLoading && hasMoreRelated) {
                            loadRelatedMovies()
                        }
                    } else {
                        val adapter = row.adapter as ArrayObjectAdapter
                        // With 30 files loaded, selecting index 29 requests the next page;
                        // loadFilesPage ignores repeats while a request is in flight.
                        if (adapter.indexOf(item) >= adapter.size() - 1) {
                            loadFilesPage()
                        }
                    }
                }
            }
        }
    }
}
