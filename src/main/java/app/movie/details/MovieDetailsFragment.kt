/*
 * Shows a Leanback details screen for one movie: an overview row with poster, description and
 * action buttons, then rows of cast and crew and a paged row of related movies. onCreate takes the
 * movie from the arguments or loads it by id, and setupRows then builds the presenters and root
 * adapter and starts the creators, related, rating and play-label requests. Index 0 of
 * actionsAdapter is shared state: updateActions puts a loading action there, and updatePlayLabel,
 * onFileContinueLoaded and onMovieRentsLoaded later replace it with a play, rent or buy action.
 * Event-bus subscriptions rerun these steps after login changes, purchases, rating changes and
 * scrolling in the related row. Every Rx subscription is kept in disposables and disposed in
 * onDestroy.
 */
package app.movie.details

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter as d_2
import androidx.leanback.widget.OnItemViewClickedListener as f1_2
import androidx.leanback.widget.ClassPresenterSelector as j_2
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.DetailsOverviewLogoPresenter as m_2
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row as v1_2
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter as x0_2
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewSharedElementHelper
import presenters.CardPresenter2
import presenters.PersonCardPresenter
import background.BackgroundLoader
import io.realm.Realm
import app.settings.PinVerifyDialog
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import api.client.MetaResponse
import app.state.RowPagination
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max
import uz.allplay.apptv.R
import uz.allplay.apptv.section.afisha.AfishaActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.comments.CommentsActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.movie.FilesActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.section.movie.TrailersActivity
import uz.allplay.apptv.section.person.PersonActivity
import uz.allplay.apptv.section.watchlist.AddWatchlistActivity
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.LoadMoreRelatedEvent
import uz.allplay.apptv.util.MovieBoughtEvent
import uz.allplay.apptv.util.PaletteMapper
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.CreatorsResponse
import uz.allplay.base.api.model.FileContinue
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.MovieRent
import uz.allplay.base.api.model.Person
import uz.allplay.base.api.model.SearchedMovie
import uz.allplay.base.api.model.Trailer
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.model.Watchlist
import uz.allplay.base.api.response.RatingResponse
import io.reactivex.rxkotlin.addTo
import androidx.palette.graphics.Palette
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.MovieBoughtEvent as MovieChangedEvent
import uz.allplay.apptv.util.AppContainer as Singleton
import androidx.leanback.widget.Action as b_2
import androidx.fragment.app.FragmentActivity as e_2
import androidx.leanback.widget.DetailsOverviewRow as n_2
import androidx.leanback.widget.ListRow as w0_2
import io.reactivex.disposables.Disposable

/**
 * Implements PaletteAsyncListener so poster colours can restyle the overview row. Implements
 * PinVerifyListener so a verified PIN screen opens the rent or buy dialog.
 */
class MovieDetailsFragment : DetailsSupportFragment(), Palette.PaletteAsyncListener, PinVerifyDialog.PinVerifyListener {
    /**
     * Read from the hosting activity's "watchlist" extra. When it is non-null, updateActions shows
     * the remove-from-list action, and its id is one of the lists the movie is removed from.
     */
    private var watchlist: Watchlist? = null
    /**
     * The value from getMovieRating, passed to RatingDialog. It stays null until that request
     * succeeds.
     */
    private var rating: Int? = null
    private var realm: Realm? = null
    /**
     * Set from the "profile_id" preference only when that value is not the -1 sentinel, then sent
     * with every related-movies request.
     */
    private var profileId: Int? = null
    /**
     * Set only in onFileContinueLoaded. The play action starts playback only while this is
     * non-null, because it supplies the file and the start position.
     */
    private var fileContinue: FileContinue? = null
    /**
     * Assigned in setupPresenters, which runs from setupRows. onMovieEvent, onRatingUpdated,
     * onGenerated and the rent handlers use it, so they depend on setupRows having run.
     */
    private lateinit var movieDetailsPresenter: MovieDetailsPresenter2
    private lateinit var detailsDescriptionPresenter: MovieDetailsPresenter
    /**
     * Text of the primary play action (id 1). It is rebuilt by updatePlayLabel and
     * onFileContinueLoaded and reused when the rent handlers put the play action back at index 0.
     */
    private var playLabel: String = ""

    /**
     * Grows across pages of related movies. It is wrapped in a row of the root adapter only once,
     * when page 1 arrives.
     */
    private val relatedAdapter = d_2(CardPresenter2())
    /**
     * Set as the overview row's actions adapter. Index 0 is always the primary slot (loading,
     * play, rent or buy), and other code replaces it by position.
     */
    private val actionsAdapter = d_2()
    /**
     * The four person adapters are each turned into a row only when their list in the creators
     * response is non-empty.
     */
    private val actorsAdapter = d_2(PersonCardPresenter())
    private val directorsAdapter = d_2(PersonCardPresenter())
    private val producersAdapter = d_2(PersonCardPresenter())
    private val scenaristsAdapter = d_2(PersonCardPresenter())

    private val disposables = io.reactivex.disposables.CompositeDisposable()
    /**
     * Paging state for related movies. page is the next page to request, loading is true while a
     * request is in flight, and hasMorePages comes from the last pagination meta.
     * shouldReloadRelated combines loading and hasMorePages to gate load-more events.
     */
    private var page = 1
    private var hasMorePages = false
    private var loading = false

    private var userMe: UserMe? = null

    private var movie: Movie? = null
    private lateinit var trailersAction: b_2
    /**
     * First trailer from loadTrailers. It is used by the play action when the movie has no files.
     */
    private var trailer: Trailer? = null

    /**
     * Taken from the meta of the rents response and passed to MovieRentDialogFragment when action
     * 9 or 10 is clicked.
     */
    private var pincode: String? = null
    private lateinit var classPresenterSelector: j_2
    /**
     * Root adapter of the details screen. The overview row is added first, and the creator and
     * related rows follow in whatever order their responses arrive.
     */
    private lateinit var objectAdapter: d_2
    private lateinit var detailsOverviewRow: n_2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opened before anything else so that onMovieError can delete cached search entries. It is
        // closed in onDestroy.
        realm = Realm.getDefaultInstance()

        // Without an activity or arguments the method returns here. No rows are set up and no
        // subscriptions are made.
        val activity = activity ?: return
        val args = arguments ?: return
        val movieId = args.getInt(ARG_MOVIE_ID)
        // From API 33 the typed getSerializable overload is used. Older platforms use the
        // deprecated untyped call with a safe cast, which yields null on a type mismatch.
        if (Build.VERSION.SDK_INT >= 33) {
            movie = args.getSerializable(ARG_MOVIE, Movie::class.java)
        } else {
            @Suppress("DEPRECATION")
            movie = args.getSerializable(ARG_MOVIE) as? Movie
        }
        // Created once so that every rebuild of the actions in updateActions adds this same
        // instance.
        trailersAction = Action(2, resources.getString(R.string.trailers))
        val intent = activity.intent
        if (Build.VERSION.SDK_INT >= 33) {
            watchlist = intent.getSerializableExtra("watchlist", Watchlist::class.java)
        } else {
            @Suppress("DEPRECATION")
            watchlist = intent.getSerializableExtra("watchlist") as? Watchlist
        }

        setOnItemViewSelectedListener { itemViewHolder, item, rowViewHolder, row ->
            onRowSelected(itemViewHolder, item, rowViewHolder, row)
        }

        // -1 is the "no profile" default. In that case profileId stays null.
        val savedProfileId = Singleton.sharedPreferences.getInt("profile_id", -1)
        if (savedProfileId != -1) {
            profileId = savedProfileId
        }
        // Loads the current user (the true flag is passed through to getUser). The result is only
        // stored in userMe, and errors are printed.
        AppContainer.billingRepository
                .getUser(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userMe: UserMe -> this.onUserLoaded(userMe) },
                    { error: Throwable -> this.onUserError(error) }).addTo(disposables)

        (Disposable::addTo)(
            EventBus.observe(LoadMoreRelatedEvent::class.java)
                .filter { shouldReloadRelated(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onLoadRelatedEvent(it) },
            disposables
        )

        (Disposable::addTo)(
            EventBus.observe(AuthChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onFileContinueEvent(it) },
            disposables
        )

        (Disposable::addTo)(
            EventBus.observe(MovieBoughtEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onMovieEvent(it) },
            disposables
        )

        (Disposable::addTo)(
            EventBus.observe(RatingResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A changed rating refreshes both the user's rating and the rating shown in
                    // the overview.
                    onRatingUpdated(it)
                },
            disposables
        )

        // Rows are built only once a movie exists. When no movie came in the arguments, setupRows
        // runs from onMovieLoaded instead.
        if (movie == null) {
            loadMovie(movieId)
        } else {
            setupRows()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing cancels pending Rx callbacks so none of them touch the fragment after
        // destruction. DataCallback requests are not part of this and guard themselves with
        // isStateInvalid.
        this.disposables.dispose()
        realm?.close()
    }

    /**
     * The order matters here. setupDetailsOverview calls updateActions, which puts the loading
     * action at index 0, and updatePlayLabel then replaces index 0, so an item must already be
     * there. setupPresenters must also run first, because it creates the presenters that
     * setupDetailsOverview and later handlers use.
     */
    private fun setupRows() {
        classPresenterSelector = j_2()
        val listRowPresenter = x0_2()
        listRowPresenter.shadowEnabled = false
        classPresenterSelector.addClassPresenter(ListRow::class.java, listRowPresenter)
        objectAdapter = d_2(classPresenterSelector)
        onItemViewClickedListener = ItemClickListener()
        setupPresenters()
        setupDetailsOverview()
        adapter = objectAdapter

        // The poster URL is also used as the screen background. With no poster, the background is
        // left unchanged.
        movie?.poster?.url_340x450?.let {
            val backgroundLoader = BackgroundLoader(requireActivity())
            backgroundLoader.loadBackground(it)
        }

        updatePlayLabel()
        loadCreators()
        loadRelatedMovies2()
        loadRating()
    }

    /**
     * Appends each non-empty creator list to its adapter and adds a row for it, in the order
     * actors, directors, scenarists, producers. Request errors are left to DataCallback.
     */
    private fun loadCreators() {
        val movie = movie ?: return
        Singleton.apiService.getMovieCreators(movie.id)
            .enqueue(object : DataCallback<CreatorsResponse>() {
                override fun onSuccess(apiSuccess: DataResponse<CreatorsResponse>) {
                    // The callback is not cancelled in onDestroy, so this check skips work once
                    // the fragment is no longer attached.
                    if (isStateInvalid()) return
                    val creators = apiSuccess.data
                    // The elvis operator binds tighter than the comparison, so this reads as (size
                    // ?: 0) > 0. A null or empty list gives 0 > 0, which is false, so no row is
                    // added.
                    if (creators?.actors?.size ?: 0 > 0) {
                        val actors = creators?.actors ?: listOf()
                        actorsAdapter.addAll(actorsAdapter.size(), actors)
                        val actorsHeader = HeaderItem(getString(R.string.actors))
                        objectAdapter.add(ListRow(actorsHeader, actorsAdapter))
                    }

                    if (creators?.directors?.size ?: 0 > 0) {
                        val directors = creators?.directors ?: listOf()
                        directorsAdapter.addAll(directorsAdapter.size(), directors)
                        val directorsHeader = HeaderItem(getString(R.string.directors))
                        objectAdapter.add(ListRow(directorsHeader, directorsAdapter))
                    }

                    if (creators?.scenarists?.size ?: 0 > 0) {
                        val scenarists = creators?.scenarists ?: listOf()
                        scenaristsAdapter.addAll(scenaristsAdapter.size(), scenarists)
                        val scenaristsHeader = HeaderItem(getString(R.string.scenarists))
                        objectAdapter.add(ListRow(scenaristsHeader, scenaristsAdapter))
                    }

                    if (creators?.producers?.size ?: 0 > 0) {
                        val producers = creators?.producers ?: listOf()
                        producersAdapter.addAll(producersAdapter.size(), producers)
                        val producersHeader = HeaderItem(getString(R.string.producers))
                        objectAdapter.add(ListRow(producersHeader, producersAdapter))
                    }
                }
            })
    }

    /**
     * Chooses the primary action. A logged-in user with files gets an asynchronous
     * continue-watching lookup, and onFileContinueLoaded sets the label. A logged-in user without
     * files gets a trailer label, which also loads the trailer, or files-not-found. A logged-out
     * user gets a label picked from the file and trailer counts alone.
     */
    private fun updatePlayLabel() {
        val movie = movie ?: return

        val app = Singleton
        if (app.deviceInfo.isLoggedIn()) {
            if (movie.fileCount > 0) {
                app.apiService.getFileContinue(movie.id)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                            { response: DataResponse<FileContinue> ->
                                this.onFileContinueLoaded(movie, response)
                            },
                            { error: Throwable ->
                                this.onFileContinueError(
                                    error
                                )
                            }).addTo(disposables)
            } else {
                playLabel = if (movie.trailersCount > 0) {
                    // Loaded here because the play action launches this trailer when there are no
                    // files.
                    loadTrailers()
                    resources.getString(R.string.watch_trailer)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                actionsAdapter.replace(0, Action(1, playLabel))
            }
        } else {
            playLabel = if (movie.fileCount > 0) {
                resources.getString(R.string.play_video)
            } else if (movie.trailersCount > 0) {
                resources.getString(R.string.watch_trailer)
            } else {
                resources.getString(R.string.files_not_found)
            }
            actionsAdapter.replace(0, Action(1, playLabel))
        }
    }

    /**
     * Builds the label from continue-watching data. If the response has no data, the method
     * returns and index 0 keeps whatever action it held, which may be the loading action.
     */
    private fun onFileContinueLoaded(
        movie: Movie,
        response: DataResponse<FileContinue>
    ) {
        val fileContinue = response.data ?: return
        this.fileContinue = fileContinue

        // Serials use season and episode labels. When there is progress, the label reads
        // "continue" plus the season and episode of the in-progress file. When there is only a
        // previous file, it reads "watch" plus the season and episode of file, or view_online if
        // file is null. Missing season or episode numbers show as 0.
        if (movie.isSerial && (fileContinue.progress != null || fileContinue.prevFile != null)) {
            playLabel = if (fileContinue.progress != null) {
                getString(R.string.cont)
            } else {
                getString(R.string.watch)
            }

            if (fileContinue.progress != null) {
                playLabel += " " + getString(
                    R.string.season_serie,
                    fileContinue.progress?.file?.serialSeason ?: 0,
                    fileContinue.progress?.file?.serialEpisode ?: 0
                )
            } else if (fileContinue.file != null) {
                playLabel += " " + getString(
                    R.string.season_serie,
                    fileContinue.file?.serialSeason ?: 0,
                    fileContinue.file?.serialEpisode ?: 0
                )
            } else {
                playLabel = getString(R.string.view_online)
            }
        } else if (fileContinue.progress != null) {
            // Non-serial progress in seconds becomes a continue label. For example, position 4000
            // s is 66 min, which gives 1 h and 66 - 60 = 6 min. Position 150 s is 2 min, which
            // gives 2 min and 150 - 120 = 30 s.
            val positionInMin = TimeUnit.SECONDS.toMinutes(fileContinue.progress!!.position.toLong())
            if (positionInMin >= 60) {
                val hours = TimeUnit.MINUTES.toHours(positionInMin)
                playLabel = getString(
                    R.string.continue_hour_min,
                    hours,
                    positionInMin - hours * 60
                )
            } else {
                playLabel = getString(
                    R.string.continue_min_sec,
                    positionInMin,
                    fileContinue.progress!!.position - TimeUnit.MINUTES.toSeconds(
                        positionInMin
                    )
                )
            }
        } else {
            playLabel = getString(R.string.view_online)
        }
        actionsAdapter.replace(0, Action(1, playLabel))
        // Rents are checked only for paid movies that have a rent or buy price. This runs after
        // playLabel is final, because the rent handlers put the play action back using it.
        if (!movie.isFree && (movie.tvodPrice > 0 || movie.estPrice > 0)) {
            loadMovieRents()
        }
    }

    private fun onFileContinueError(error: Throwable) {
        error.printStackTrace()
        // If the lookup fails, the primary action still becomes a usable play action with the
        // generic label.
        playLabel = getString(R.string.view_online)
        actionsAdapter.replace(0, Action(1, playLabel))
    }

    private fun loadMovie(id: Int) {
        AppContainer.apiService
                .getMovie(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ movie: DataResponse<Movie> ->
                    this.onMovieLoaded(movie)
                }, { error: Throwable -> this.onMovieError(id, error) }).addTo(disposables)
    }

    private fun onMovieLoaded(response: DataResponse<Movie>) {
        val movie = response.data
        if (movie == null) {
            return
        }
        this.movie = movie
        setupRows()
    }

    /**
     * A movie that cannot be loaded is deleted, inside a Realm transaction, from the locally
     * stored search results, and the hosting activity is closed.
     */
    private fun onMovieError(id: Int, error: Throwable) {
        error.printStackTrace()
        realm?.executeTransaction { realm ->
            removeSearchedMovie(
                id,
                realm
            )
        }
        requireActivity().finish()
    }

    private fun removeSearchedMovie(id: Int, realm: Realm) {
        realm.where(SearchedMovie::class.java)
            .equalTo("id", id)
            .findAll()
            .deleteAllFromRealm()
    }

    /**
     * Fetches the user's rating for the current movie. It runs on setup and again after every
     * RatingResponse event.
     */
    private fun loadRating() {
        AppContainer.apiService
                .getMovieRating(movie?.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response: DataResponse<Int> ->
                    this.onRatingLoaded(response)
                }, { error: Throwable -> this.onRatingError(error) }).addTo(disposables)
    }

    private fun onRatingLoaded(response: DataResponse<Int>) {
        this.rating = response.data
    }

    private fun onRatingError(error: Throwable) {
        error.printStackTrace()
    }

    /**
     * Requests the next page of up to 20 related movies for the current profile. loading stays
     * true until a response arrives, which blocks further load-more events.
     */
    private fun loadRelatedMovies2() {
        val movie = this.movie ?: return
        this.loading = true

        Singleton.apiService.getMovieRelated(movie.id, page, 20, profileId)
            .enqueue(object : DataCallback<ArrayList<Movie>>() {
                override fun onError(apiError: ApiError) {
                    super.onError(apiError)
                    // Resetting loading lets a later selection retry the same page, since page was
                    // not advanced.
                    loading = false
                }

                override fun onSuccess(response: DataResponse<ArrayList<Movie>>) {
                    // This returns before loading is reset, but only once the fragment is gone.
                    if (isStateInvalid()) return
                    loading = false
                    val movies = response.data
                    // The first page creates the row with header id 5, which onRowSelected uses to
                    // recognise the related row. Later pages only append to relatedAdapter, which
                    // is already shown.
                    if (page == 1) {
                        if (movies?.size ?: 0 > 0) {
                            relatedAdapter.addAll(relatedAdapter.size(), movies ?: listOf<Movie>())
                            val header = HeaderItem(5, getString(R.string.related_movies))
                            objectAdapter.add(ListRow(header, relatedAdapter))
                        }
                    } else {
                        if (movies?.size ?: 0 > 0) {
                            relatedAdapter.addAll(relatedAdapter.size(), movies ?: listOf<Movie>())
                        }
                    }
                    // The page advances only when more pages exist. For example, page 1 with
                    // hasMorePages true sets page to 2, and the next allowed event requests page
                    // 2.
                    response.meta?.pagination?.let {
                        hasMorePages = it.hasMorePages
                        if (hasMorePages) page++
                    }
                }
            })
    }

    private fun loadMovieRents() {
        val movie = this.movie ?: return
        AppContainer.apiService
                .getMovieRents(movie.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { response: MetaResponse<ArrayList<MovieRent>, Meta> ->
                        this.onMovieRentsLoaded(
                            movie,
                            response
                        )
                    },
                    { error: Throwable -> this.onMovieRentsError(error) }).addTo(disposables)
    }

    /**
     * Only the first rent is considered. A purchase ("est") keeps or restores the play action. Any
     * other rent is compared with its expiry date: while it is valid, the play action stays, and
     * once it has expired, rent and buy actions take the front. With no rent at all, rent and buy
     * actions are offered for whichever prices are set.
     */
    private fun onMovieRentsLoaded(movie: Movie, response: MetaResponse<ArrayList<MovieRent>, Meta>) {
        pincode = (response.meta as Meta?)?.pincode
        val rent = response.data?.firstOrNull()

        if (rent != null) {
            if (rent.type == "est") {
                // fileContinue is set before this handler is reached from onFileContinueLoaded, so
                // the play action returns with the label computed there.
                if (fileContinue != null) {
                    actionsAdapter.replace(0, Action(1, playLabel))
                }
                movieDetailsPresenter.setInfoText(getString(R.string.movie_purchased))
            } else {
                // The expiry is watch_expired_at, else expired_at. If both are null, the calendar
                // keeps the time it was created, which is not later than the now taken below, so
                // the rent counts as expired.
                val calendar = Calendar.getInstance()
                if (rent.watch_expired_at != null) {
                    calendar.time = rent.watch_expired_at!!
                } else if (rent.expired_at != null) {
                    calendar.time = rent.expired_at!!
                }
                val format: DateFormat = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault())

                if (calendar.timeInMillis > Calendar.getInstance().timeInMillis) {
                    actionsAdapter.replace(0, Action(1, playLabel))
                    movieDetailsPresenter.setInfoText(
                        getString(
                            R.string.rent_info,
                            format.format(calendar.time)
                        )
                    )
                } else {
                    // Removes the action at index 1. In the layout updateActions builds for a
                    // movie with files, that is the all-files action.
                    actionsAdapter.removeItems(1, 1)
                    val label = if (movie.fileCount > 0) {
                        resources.getString(R.string.rent_movie, movie.tvodPrice)
                    } else {
                        resources.getString(R.string.files_not_found)
                    }
                    val rentAction = b_2(9, label)
                    // Ids 8 (loading) and 1 (play) mark the primary slot. If it holds either one,
                    // the rent action takes its place; otherwise the rent action is inserted in
                    // front.
                    val containsRentPlay =
                        listOf(8L, 1L).contains((actionsAdapter.get(0) as Action).id)
                    if (containsRentPlay) {
                        actionsAdapter.replace(0, rentAction)
                    } else {
                        actionsAdapter.add(0, rentAction)
                    }

                    // The buy action is always inserted ahead, so with both prices set the front
                    // reads [buy, rent, …].
                    if (movie.estPrice > 0) {
                        val buyLabel = if (movie.fileCount > 0) {
                            resources.getString(R.string.buy_movie, movie.estPrice)
                        } else {
                            resources.getString(R.string.files_not_found)
                        }
                        val buyAction = b_2(10, buyLabel)
                        actionsAdapter.add(0, buyAction)
                    }
                    movieDetailsPresenter.setInfoText(
                        getString(
                            R.string.rent_expired,
                            format.format(calendar.time)
                        )
                    )
                }
            }
        } else {
            // With no rent, the action at index 1 is removed as in the expired case. For example,
            // with both prices set, the loading action at index 0 is replaced by rent (9), and buy
            // (10) is then inserted before it, because index 0 no longer holds id 8 or 1.
            actionsAdapter.removeItems(1, 1)

            if (movie.tvodPrice > 0) {
                val rentLabel = if (movie.fileCount > 0) {
                    resources.getString(R.string.rent_movie, movie.tvodPrice)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                val rentAction = b_2(9, rentLabel)

                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.get(0) as Action).id)
                if (containsRentPlay) {
                    actionsAdapter.replace(0, rentAction)
                } else {
                    actionsAdapter.add(0, rentAction)
                }
            }

            if (movie.estPrice > 0) {
                val buyLabel = if (movie.fileCount > 0) {
                    resources.getString(R.string.buy_movie, movie.estPrice)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                val buyAction = b_2(10, buyLabel)

                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.get(0) as Action).id)
                if (containsRentPlay) {
                    actionsAdapter.replace(0, buyAction)
                } else {
                    actionsAdapter.add(0, buyAction)
                }
            }
        }

        // If neither a rent nor a buy action replaced the primary slot, any loading or play action
        // left there is turned into a play action with the current label.
        if (listOf(8L, 1L).contains((actionsAdapter.get(0) as Action).id)) {
            actionsAdapter.replace(0, Action(1, playLabel))
        }
    }

    /**
     * If the rents lookup fails, the movie is treated as playable, and index 0 becomes the play
     * action.
     */
    private fun onMovieRentsError(error: Throwable) {
        actionsAdapter.replace(0, Action(1, playLabel))
    }

    private fun loadTrailers() {
        val movie = this.movie ?: return
        Singleton.apiService.getMovieTrailers(movie.id)
            .enqueue(object : DataCallback<ArrayList<Trailer>>() {
                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Trailer>>) {
                    if (isStateInvalid()) return
                    // Null when the movie has no trailers in the response.
                    this@MovieDetailsFragment.trailer = apiSuccess.data?.firstOrNull()
                }
            })
    }

    private fun onRowSelected(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Any?
    ) {
        // Selecting any movie card in the row with header id 5 publishes a load-more request. The
        // filter set up in onCreate decides whether a page is actually fetched.
        if (item is Movie && row is w0_2) {
            if (row.headerItem.id == 5L) {
                RxBus.publish(LoadMoreRelatedEvent())
            }
        }
    }

    private fun onRatingUpdated(response: RatingResponse) {
        // Refetches the user's own rating, copies the new aggregate rating and count into the
        // movie, and redraws the rating in the overview.
        loadRating()
        movie?.ratingAllplay = response.ratingAllplay
        movie?.ratingCountAllplay = response.ratingCountAllplay
        movie?.let { movieDetailsPresenter.updateRating(it) }
    }

    private fun onUserLoaded(userMe: UserMe) {
        this.userMe = userMe
    }

    private fun onUserError(error: Throwable) {
        error.printStackTrace()
    }

    private fun shouldReloadRelated(event: LoadMoreRelatedEvent): Boolean {
        return !this.loading && this.hasMorePages
    }

    private fun onLoadRelatedEvent(event: LoadMoreRelatedEvent) {
        loadRelatedMovies2()
    }

    /**
     * Shows loading in the primary slot while updatePlayLabel recomputes it for the new login
     * state.
     */
    private fun onFileContinueEvent(event: AuthChangedEvent) {
        actionsAdapter.replace(0, Action(8, resources.getString(R.string.loading)))
        updatePlayLabel()
    }

    /**
     * After a purchase, the info text is cleared, the actions are rebuilt from scratch with
     * loading at index 0, and updatePlayLabel runs again, which rechecks rents for paid movies.
     */
    private fun onMovieEvent(event: MovieChangedEvent) {
        movieDetailsPresenter.clearInfoText()
        updateActions()
        updatePlayLabel()
    }

    /**
     * Removes the current movie from the given list. onRemove is called only on success, with
     * true, so on failure the caller's "removing" action stays. The error toast joins all messages
     * from the API error with ", ".
     */
    private fun removeFromWatchlist(watchlistId: Int, onRemove: (Boolean) -> Unit) {
        val activity: FragmentActivity = activity ?: return
        val movie = movie ?: return

        Singleton.apiService.postWatchlistRemoveMovie(watchlistId, movie.id)
            .enqueue(object : DataCallback<Any>() {
                override fun onError(error: ApiError) {
                    if (isStateInvalid()) return
                    val context = context
                    if (context != null) {
                        Toast.makeText(
                            context,
                            TextUtils.join(", ", error.data.flatten()),
                            Toast.LENGTH_LONG
                        )
                            .show()
                    }
                }

                override fun onSuccess(apiSuccess: DataResponse<Any>) {
                    if (isStateInvalid()) return
                    Toast.makeText(activity, R.string.success, Toast.LENGTH_LONG).show()
                    onRemove(true)
                }
            })
    }

    /**
     * Rebuilds the action list in a fixed order: loading (8), all files (12) if there are files,
     * add (4) or remove (5) list, trailers (2) if there are trailers, comments (3), in cinema (7)
     * while inCinemaTill is in the future, and rate (11). For example, a movie with files, no
     * trailers, not in a list and not in cinema gives [loading, all files, add to list, comments,
     * rate].
     */
    private fun updateActions() {
        val movie = this.movie ?: return
        actionsAdapter.clear()
        actionsAdapter.add(0, Action(8, resources.getString(R.string.loading)))
        if (movie.fileCount > 0) {
            actionsAdapter.add(Action(12, getString(R.string.all_files)))
        }
        // The remove action is shown when the movie came from a list or the movie itself carries a
        // non-zero watchlistId.
        if (watchlist == null && movie.watchlistId == 0) {
            actionsAdapter.add(
                b_2(
                    4,
                    resources.getString(R.string.add_to_list)
                )
            )
        } else {
            actionsAdapter.add(
                b_2(
                    5,
                    resources.getString(R.string.remove_from_list)
                )
            )
        }
        if (movie.trailersCount > 0) {
            actionsAdapter.add(trailersAction)
        }
        actionsAdapter.add(Action(3, resources.getString(R.string.comments)))
        if (movie.inCinemaTill != null && movie.inCinemaTill!! > Date()) {
            actionsAdapter.add(
                b_2(
                    7,
                    resources.getString(R.string.in_cinema)
                )
            )
        }
        actionsAdapter.add(Action(11, resources.getString(R.string.rate)))
    }

    /**
     * Creates the overview row with a placeholder image, loads the 340x450 poster with Glide, and
     * adds the row to the root adapter. Because this runs in setupRows before any asynchronous row
     * arrives, the overview is always the first row.
     */
    private fun setupDetailsOverview() {
        val context = activity ?: return
        val movie = movie ?: return

        detailsOverviewRow = n_2(movie)
        // Add images and action buttons to the details view
        detailsOverviewRow.setImageDrawable(
            androidx.core.content.ContextCompat.getDrawable(context, R.drawable.poster_placeholder)
        )
        movie.poster?.url_340x450?.let {
            com.bumptech.glide.Glide.with(context)
                .asDrawable()
                .load(it)
                .centerCrop()
                .error(R.drawable.poster_placeholder)
                .into(
                    object : com.bumptech.glide.request.target.CustomTarget<Drawable>(340, 450) {
                        override fun onResourceReady(
                            resource: Drawable,
                            transition: com.bumptech.glide.request.transition.Transition<in Drawable>?
                        ) {
                            // Colours are extracted from the same poster that was just shown, and
                            // onGenerated applies them when ready.
                            detailsOverviewRow.setImageDrawable(resource)
                            // The loaded poster bitmap is also passed to Palette along with this
                            // fragment, which implements Palette.PaletteAsyncListener.
                            Palette.from(resource.toBitmap()).generate(this@MovieDetailsFragment)
                        }

                        override fun onLoadCleared(placeholder: Drawable?) {
                            // When Glide clears the target, the row shows the placeholder drawable
                            // Glide passes, rather than keeping a stale image.
                            detailsOverviewRow.setImageDrawable(placeholder)
                        }
                    })
        }
        // Fills actionsAdapter before it is attached, so the loading action is at index 0 by the
        // time updatePlayLabel runs.
        updateActions()
        detailsOverviewRow.actionsAdapter = actionsAdapter

        objectAdapter.add(detailsOverviewRow)
    }

    private fun setupPresenters() {
        val context = activity ?: return
        val movie = movie ?: return

        // The description presenter is wrapped by the overview presenter, so both need the palette
        // colours applied in onGenerated.
        detailsDescriptionPresenter = MovieDetailsPresenter(context)
        movieDetailsPresenter = MovieDetailsPresenter2(
            detailsDescriptionPresenter,
            m_2()
        )
        // Sets up the shared-element enter transition named "hero" for the overview.
        movieDetailsPresenter.setListener(FullWidthDetailsOverviewSharedElementHelper().apply { setSharedElementEnterTransition(context, "hero") })
        movieDetailsPresenter.isParticipatingEntranceTransition = true
        // The movie and activity captured here are the ones present at setup.
        movieDetailsPresenter.setOnActionClickedListener { action ->
            onActionClicked(
                movie,
                context,
                action
            )
        }
        classPresenterSelector.addClassPresenter(DetailsOverviewRow::class.java, movieDetailsPresenter)
    }

    /**
     * Dispatches on the numeric action id that updateActions and the rent handlers assign. Ids 6
     * (removing) and 8 (loading) have no branch, so clicking them does nothing.
     */
    private fun onActionClicked(
        movie: Movie,
        activity: e_2,
        action: b_2
    ) {
        val actionId = action.id
        // Play. A logged-out user is sent to login. A logged-in user with files plays from
        // fileContinue, and nothing happens while fileContinue is still null. Without files, the
        // loaded trailer is played, or a no-files toast is shown when there are no trailers.
        if (actionId == 1L) {
            if (Singleton.deviceInfo.isLoggedIn()) {
                if (movie.fileCount > 0) {
                    fileContinue?.let { fileContinue ->
                        var seasonData: RowPagination? = null
                        // For serials, the player gets the season of the continue file. The season
                        // name is used if present, otherwise a name formatted from the number; for
                        // example, season 2 with an empty name uses num_season with 2.
                        if (movie.isSerial) {
                            seasonData = RowPagination(
                                fileContinue.file?.serialSeason.toString(),
                                if (!fileContinue.file?.serialSeasonName.isNullOrEmpty()) {
                                    fileContinue.file?.serialSeasonName.toString()
                                } else {
                                    getString(R.string.num_season, fileContinue.file?.serialSeason)
                                },
                                0,
                                true
                            )
                        }
                        PlaybackActivity.launcher.start(
                            requireContext(),
                            movie,
                            fileContinue.file,
                            max(fileContinue.progress?.position ?: 0, 0),
                            null,
                            seasonData
                        )
                    }
                } else {
                    if (movie.trailersCount > 0) {
                        trailer?.let {
                            PlaybackActivity.launcher.startTrailer(
                                requireContext(),
                                movie,
                                it
                            )
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            getString(R.string.no_files_yet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                Toast.makeText(requireContext(), R.string.you_are_not_logged_in, Toast.LENGTH_SHORT).show()
                LoginActivity.start(requireContext())
            }
        } else if (actionId == 12L) {
            FilesActivity.start(requireContext(), movie)
        } else if (actionId == 9L) {
            // Rent dialog using the rent price, the rent days and the pincode from the rents
            // response.
            MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod",
                pincode
            )
                .show(
                    parentFragmentManager,
                    "movie_rent_dialog"
                )
        } else if (actionId == 10L) {
            // Buy dialog using the buy price, with -1 for days.
            MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est",
                pincode
            ).show(
                parentFragmentManager,
                "movie_rent_dialog"
            )
        } else if (actionId == 2L) {
            TrailersActivity.start(requireContext(), movie)
        } else if (actionId == 5L) {
            // The clicked action is swapped for a "removing" action (6). The movie is then removed
            // from the list passed in the intent and from its own watchlistId, whichever exist.
            // Each successful removal swaps "removing" back to add-to-list (4).
            if (Singleton.deviceInfo.isLoggedIn()) {
                val removing =
                    Action(6, resources.getString(R.string.removing))
                val index = actionsAdapter.indexOf(action)
                actionsAdapter.replace(index, removing)
                watchlist?.let {
                    removeFromWatchlist(it.id) { result ->
                        if (result) {
                            val addToList = b_2(
                                4,
                                resources.getString(R.string.add_to_list)
                            )
                            actionsAdapter.replace(actionsAdapter.indexOf(removing), addToList)
                        }
                    }
                }
                if (movie.watchlistId != 0) {
                    removeFromWatchlist(movie.watchlistId) { result ->
                        if (result) {
                            val addToList = b_2(
                                4,
                                resources.getString(R.string.add_to_list)
                            )
                            actionsAdapter.replace(actionsAdapter.indexOf(removing), addToList)
                        }
                    }
                }
            } else {
                showLoginRequired()
            }
        } else if (actionId == 4L) {
            if (Singleton.deviceInfo.isLoggedIn()) {
                showAddToWatchlist()
            } else {
                showLoginRequired()
            }
        } else if (actionId == 7L) {
            // Opens the cinema screen with the movie and the description background colour, which
            // comes from the poster palette once onGenerated has run.
            val detailsIntent =
                Intent(
                    context,
                    AfishaActivity::class.java
                )
            detailsIntent.putExtra("movie", movie)
            detailsIntent.putExtra("bg_color_int", detailsDescriptionPresenter.backgroundColor)
            startActivity(detailsIntent)
        } else if (actionId == 11L) {
            // Passes the last loaded user rating, or null, so the dialog can show it.
            RatingDialog.newInstance(movie, rating).show(
                parentFragmentManager,
                "add_rating_dialog"
            )
        } else if (actionId == 3L) {
            CommentsActivity.start(activity, movie)
        }
    }

    private fun showAddToWatchlist() {
        val activity = activity ?: return
        val intent = Intent(activity, AddWatchlistActivity::class.java)
        intent.putExtra("movie", this.movie)
        startActivity(intent)
    }

    private fun showLoginRequired() {
        Toast.makeText(activity, getString(R.string.you_are_not_logged_in), Toast.LENGTH_SHORT)
            .show()
        startActivity(Intent(activity, LoginActivity::class.java))
    }

    /**
     * Used by the DataCallback handlers, which are not cancelled with disposables, to ignore
     * responses once the fragment is not added, is detached or is being removed.
     */
    fun isStateInvalid(): Boolean {
        return !this.isAdded || this.isDetached || this.isRemoving
    }

    override fun onVerificationCancelled() {
    }

    /**
     * After the PIN is verified, opens the rent or buy dialog for the matching screen. The dialog
     * is built without a pincode, and any other screen type throws.
     */
    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
        val movie = movie ?: return

        when (screen) {
            PinVerifyDialog.PinScreen.TVOD -> MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod"
            )
                .show(
                    parentFragmentManager,
                    "movie_rent_dialog"
                )

            PinVerifyDialog.PinScreen.EST -> MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est"
            ).show(
                parentFragmentManager,
                "movie_rent_dialog"
            )

            else -> throw Exception("Unknown screen type")
        }
    }

    /**
     * Applies the poster colours. limit becomes the overview background, and offset becomes the
     * background of the actions and the description. A null palette leaves the colours unchanged.
     */
    override fun onGenerated(palette: Palette?) {
        palette?.let {
            val backgroundColors = PaletteMapper.fromPalette(it)
            this.movieDetailsPresenter.backgroundColor = backgroundColors.limit
            this.movieDetailsPresenter.actionsBackgroundColor = backgroundColors.offset
            this.detailsDescriptionPresenter.backgroundColor = backgroundColors.offset
            // Setting the item again and notifying a one-item change makes the adapter rebind the
            // overview row, so the new colours are drawn.
            detailsOverviewRow.item = movie
            objectAdapter.notifyArrayItemRangeChanged(objectAdapter.indexOf(detailsOverviewRow), 1)
        }
    }

    /**
     * Handles clicks in the content rows. A movie card opens its details with the card image as
     * the shared element, and a person card opens that person's screen.
     */
    private inner class ItemClickListener : f1_2 {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: v1_2
        ) {
            val activity = activity ?: return
            if (item is Movie) {
                // Cards here are expected to be ImageCardView instances, since the cast assumes
                // it.
                val icon =
                    (itemViewHolder.view as ImageCardView).getMainImageView()
                DetailsActivity.launcher.startWithSharedView(
                    activity,
                    item,
                    icon
                )
            }
            if (item is Person) {
                PersonActivity.launcher.start(activity, item)
            }
        }
    }

    companion object {
        private const val ARG_MOVIE = "movie"
        private const val ARG_MOVIE_ID = "movie_id"

        /**
         * movie may be null. In that case onCreate loads the movie by movieId before any rows are
         * built.
         */
        fun newInstance(movie: Movie?, movieId: Int): MovieDetailsFragment {
            val arguments = Bundle()
            arguments.putSerializable(ARG_MOVIE, movie)
            arguments.putInt(ARG_MOVIE_ID, movieId)

            val fragment = MovieDetailsFragment()
            fragment.arguments = arguments
            return fragment
        }
    }
}
