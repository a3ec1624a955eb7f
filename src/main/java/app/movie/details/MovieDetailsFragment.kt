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
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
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
import io.reactivex.android.schedulers.AndroidSchedulers

class MovieDetailsFragment : DetailsSupportFragment(), c1.b_2.d_2, PinVerifyDialog.PinVerifyListener {
    private var watchlist: Watchlist? = null
    private var rating: Int? = null
    private var realm: Realm? = null
    private var profileId: Int? = null
    private var fileContinue: FileContinue? = null
    private lateinit var movieDetailsPresenter: MovieDetailsPresenter2
    private lateinit var detailsDescriptionPresenter: MovieDetailsPresenter
    private var playLabel: String = ""

    private val relatedAdapter = ArrayObjectAdapter(CardPresenter2())
    private val actionsAdapter = ArrayObjectAdapter()
    private val actorsAdapter = ArrayObjectAdapter(PersonCardPresenter())
    private val directorsAdapter = ArrayObjectAdapter(PersonCardPresenter())
    private val producersAdapter = ArrayObjectAdapter(PersonCardPresenter())
    private val scenaristsAdapter = ArrayObjectAdapter(PersonCardPresenter())

    private val disposables = io.reactivex.disposables.CompositeDisposable()
    private var page = 1
    private var hasMorePages = false
    private var loading = false

    private var userMe: UserMe? = null

    private var movie: Movie? = null
    private lateinit var trailersAction: Action
    private var trailer: Trailer? = null

    private var pincode: String? = null
    private lateinit var classPresenterSelector: ClassPresenterSelector
    private lateinit var objectAdapter: ArrayObjectAdapter
    private lateinit var detailsOverviewRow: DetailsOverviewRow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        realm = Realm.m0()

        val activity = activity ?: return
        val args = arguments ?: return
        val movieId = args.getInt(ARG_MOVIE_ID)
        // On API 33 and up the typed getSerializable overload is used. Older releases need the
        // untyped call plus a cast, which yields null on a type mismatch.
        if (Build.VERSION.SDK_INT >= 33) {
            movie = args.getSerializable(ARG_MOVIE, Movie::class.java)
        } else {
            @Suppress("DEPRECATION")
            movie = args.getSerializable(ARG_MOVIE) as? Movie
        }
        trailersAction = Action(2, resources.getString(R.string.trailers))
        // The watchlist comes from the host activity's intent, not from the fragment arguments.
        // When it is set, updateActions offers removal instead of adding.
        val intent = activity.intent
        if (Build.VERSION.SDK_INT >= 33) {
            watchlist = intent.getSerializableExtra("watchlist", Watchlist::class.java)
        } else {
            @Suppress("DEPRECATION")
            watchlist = intent.getSerializableExtra("watchlist") as? Watchlist
        }

        g3 { itemViewHolder, item, rowViewHolder, row ->
            onRowSelected(itemViewHolder, item, rowViewHolder, row)
        }

        // -1 marks a missing profile. profileId then stays null and is passed as null to the
        // related-movies request.
        val savedProfileId = AppContainer.sharedPreferences.getInt("profile_id", -1)
        if (savedProfileId != -1) {
            profileId = savedProfileId
        }
        AppContainer.billingRepository
                .getUser(true)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ userMe: UserMe -> this.onUserLoaded(userMe) },
                    { error: Throwable -> this.onUserError(error) }).addTo(disposables)

        EventBus.observe(LoadMoreRelatedEvent::class.java)
                .filter { shouldReloadRelated(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onLoadRelatedEvent(it) }.addTo(disposables)

        EventBus.observe(AuthChangedEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onFileContinueEvent(it) }.addTo(disposables)

        EventBus.observe(MovieBoughtEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { onMovieEvent(it) }.addTo(disposables)

        EventBus.observe(RatingResponse::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    onRatingUpdated(it)
                }.addTo(disposables)

        // A movie passed in the arguments is used directly. Otherwise it is fetched by id, and
        // setupRows runs once the response arrives.
        if (movie == null) {
            loadMovie(movieId)
        } else {
            setupRows()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposing here stops every Rx subscription and pending Rx request started by this
        // fragment.
        this.disposables.d()
    }

    private fun setupRows() {
        classPresenterSelector = ClassPresenterSelector()
        val listRowPresenter = ListRowPresenter()
        listRowPresenter.b0(false)
        classPresenterSelector.c(ListRow::class.java, listRowPresenter)
        objectAdapter = ArrayObjectAdapter(classPresenterSelector)
        f3(ItemClickListener())
        // setupPresenters must run before setupDetailsOverview. It registers the overview
        // presenter in classPresenterSelector and creates movieDetailsPresenter, which later rent
        // and rating callbacks use.
        setupPresenters()
        setupDetailsOverview()
        e3(objectAdapter)

        movie?.poster?.url_340x450?.let {
            val backgroundLoader = BackgroundLoader(requireActivity())
            backgroundLoader.loadBackground(it)
        }

        // updatePlayLabel writes position 0 of actionsAdapter. updateActions filled that position
        // with the loading entry (id 8) during setupDetailsOverview.
        updatePlayLabel()
        loadCreators()
        loadRelatedMovies2()
        loadRating()
    }

    private fun loadCreators() {
        val movie = movie ?: return
        AppContainer.apiService.getMovieCreators(movie.id)
            .enqueue(object : DataCallback<CreatorsResponse>() {
                override fun onSuccess(apiSuccess: DataResponse<CreatorsResponse>) {
                    // Enqueued callbacks are not held in disposables, so each one checks
                    // isStateInvalid before touching adapters or resources.
                    if (isStateInvalid()) return
                    val creators = apiSuccess.data
                    // Elvis binds tighter than ">", so this reads (size ?: 0) > 0 and a null list
                    // counts as empty. The same pattern guards every creator and related row.
                    if (creators?.actors?.size ?: 0 > 0) {
                        val actors = creators?.actors ?: listOf()
                        actorsAdapter.u(actorsAdapter.p(), actors)
                        val actorsHeader = HeaderItem(getString(R.string.actors))
                        // Rows are appended in the order actors, directors, scenarists, producers.
                        // The related row comes from a separate request, so its place among them
                        // depends on which response arrives first.
                        objectAdapter.t(ListRow(actorsHeader, actorsAdapter))
                    }

                    if (creators?.directors?.size ?: 0 > 0) {
                        val directors = creators?.directors ?: listOf()
                        directorsAdapter.u(directorsAdapter.p(), directors)
                        val directorsHeader = HeaderItem(getString(R.string.directors))
                        objectAdapter.t(ListRow(directorsHeader, directorsAdapter))
                    }

                    if (creators?.scenarists?.size ?: 0 > 0) {
                        val scenarists = creators?.scenarists ?: listOf()
                        scenaristsAdapter.u(scenaristsAdapter.p(), scenarists)
                        val scenaristsHeader = HeaderItem(getString(R.string.scenarists))
                        objectAdapter.t(ListRow(scenaristsHeader, scenaristsAdapter))
                    }

                    if (creators?.producers?.size ?: 0 > 0) {
                        val producers = creators?.producers ?: listOf()
                        producersAdapter.u(producersAdapter.p(), producers)
                        val producersHeader = HeaderItem(getString(R.string.producers))
                        objectAdapter.t(ListRow(producersHeader, producersAdapter))
                    }
                }
            })
    }

    private fun updatePlayLabel() {
        val movie = movie ?: return

        val app = AppContainer
        // A logged-in user's label depends on a file-continue request and arrives later. A
        // logged-out user gets a label at once, chosen from file and trailer counts.
        if (app.deviceInfo.isNotEmpty) {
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
                    // The first trailer is fetched here so the play action (id 1) can start it
                    // when the movie has no files.
                    loadTrailers()
                    resources.getString(R.string.watch_trailer)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                actionsAdapter.A(0, Action(1, playLabel))
            }
        } else {
            playLabel = if (movie.fileCount > 0) {
                resources.getString(R.string.play_video)
            } else if (movie.trailersCount > 0) {
                resources.getString(R.string.watch_trailer)
            } else {
                resources.getString(R.string.files_not_found)
            }
            actionsAdapter.A(0, Action(1, playLabel))
        }
    }

    private fun onFileContinueLoaded(
        movie: Movie,
        response: DataResponse<FileContinue>
    ) {
        val fileContinue = response.data ?: return
        this.fileContinue = fileContinue

        // A serial gets a season/episode label only when there is saved progress or a previous
        // file. Otherwise it falls through to the position-based or view-online label below.
        if (movie.isSerial && (fileContinue.progress != null || fileContinue.prevFile != null)) {
            playLabel = if (fileContinue.progress != null) {
                getString(R.string.cont)
            } else {
                getString(R.string.watch)
            }

            // The progress episode wins over fileContinue.file. When only prevFile is set, the
            // prefix is dropped and the label becomes view_online.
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
            // Position is in seconds. For example, 4000 s is 66 min, shown as 1 h 6 min; 125 s is
            // 2 min, shown as 2 min 5 s.
            val positionInMin = TimeUnit.SECONDS.toMinutes(fileContinue.progress!!.position)
            // At 60 minutes or more the label shows hours and minutes and drops the seconds. Below
            // that it shows minutes and seconds.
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
        actionsAdapter.A(0, Action(1, playLabel))
        // Rents are only fetched from here, after a file-continue response, so rent and buy
        // entries appear only for logged-in users on movies with files.
        if (!movie.isFree && (movie.tvodPrice > 0 || movie.estPrice > 0)) {
            loadMovieRents()
        }
    }

    private fun onFileContinueError(error: Throwable) {
        error.printStackTrace()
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

    private fun onMovieError(id: Int, error: Throwable) {
        error.printStackTrace()
        // After a failed load, SearchedMovie records with this id are deleted from Realm, then the
        // host activity is closed.
        realm?.i0 { realm ->
            removeSearchedMovie(
                id,
                realm
            )
        }
        requireActivity().finish()
    }

    private fun removeSearchedMovie(id: Int, realm: Realm) {
        realm.v0(SearchedMovie::class.java)
            .g("id", id)
            .j()
            .d()
    }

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

    private fun loadRelatedMovies2() {
        val movie = this.movie ?: return
        this.loading = true

        AppContainer.apiService.getMovieRelated(movie.id, page, 20, profileId)
            .enqueue(object : DataCallback<ArrayList<Movie>>() {
                override fun onError(apiError: ApiError) {
                    super.onError(apiError)
                    loading = false
                }

                override fun onSuccess(response: DataResponse<ArrayList<Movie>>) {
                    // Returning here leaves loading set to true, so later load-more events are
                    // filtered out by shouldReloadRelated.
                    if (isStateInvalid()) return
                    loading = false
                    val movies = response.data
                    // Only the first page creates the related row with header id 5. Later pages
                    // only append to relatedAdapter, which is already attached to that row.
                    if (page == 1) {
                        if (movies?.size ?: 0 > 0) {
                            relatedAdapter.u(relatedAdapter.p(), movies ?: listOf())
                            // The 5 is the value onRowSelected compares against to recognise the
                            // related row.
                            val header = HeaderItem(5, getString(R.string.related_movies))
                            objectAdapter.t(ListRow(header, relatedAdapter))
                        }
                    } else {
                        if (movies?.size ?: 0 > 0) {
                            relatedAdapter.u(relatedAdapter.p(), movies ?: listOf())
                        }
                    }
                    response.meta?.pagination?.let {
                        hasMorePages = it.hasMorePages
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

    private fun onMovieRentsLoaded(movie: Movie, response: MetaResponse<ArrayList<MovieRent>, Meta>) {
        // The pincode is kept for the rent and buy dialogs opened by action ids 9 and 10. Only the
        // first rent in the list is considered.
        pincode = (response.meta as Meta?)?.pincode
        val rent = response.data?.firstOrNull()

        if (rent != null) {
            // An "est" rent counts as a purchase and never expires. No rent or buy entries are
            // added for it.
            if (rent.type == "est") {
                if (fileContinue != null) {
                    actionsAdapter.A(0, Action(1, playLabel))
                }
                movieDetailsPresenter.showRentInfo(getString(R.string.movie_purchased))
            } else {
                val calendar = Calendar.getInstance()
                // watch_expired_at takes priority over expired_at. If both are null, the calendar
                // keeps the time it was created, which is not later than the second getInstance
                // reading, so the rent is treated as expired.
                if (rent.watch_expired_at != null) {
                    calendar.time = rent.watch_expired_at!!
                } else if (rent.expired_at != null) {
                    calendar.time = rent.expired_at!!
                }
                // Day, full month name, year and 24-hour time, in the device's default locale.
                val format: DateFormat = SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault())

                if (calendar.timeInMillis > Calendar.getInstance().timeInMillis) {
                    actionsAdapter.A(0, Action(1, playLabel))
                    movieDetailsPresenter.showRentInfo(
                        getString(
                            R.string.rent_info,
                            format.format(calendar.time)
                        )
                    )
                } else {
                    actionsAdapter.z(1, 1)
                    val label = if (movie.fileCount > 0) {
                        resources.getString(R.string.rent_movie, movie.tvodPrice)
                    } else {
                        resources.getString(R.string.files_not_found)
                    }
                    val rentAction = Action(9, label)
                    // Ids 8 and 1 are the loading and play entries this class creates. Whether
                    // position 0 holds one of them decides which of the two calls places the rent
                    // entry.
                    val containsRentPlay =
                        listOf(8L, 1L).contains((actionsAdapter.a(0) as Action).c())
                    if (containsRentPlay) {
                        actionsAdapter.A(0, rentAction)
                    } else {
                        actionsAdapter.s(0, rentAction)
                    }

                    if (movie.estPrice > 0) {
                        val buyLabel = if (movie.fileCount > 0) {
                            resources.getString(R.string.buy_movie, movie.estPrice)
                        } else {
                            resources.getString(R.string.files_not_found)
                        }
                        val buyAction = Action(10, buyLabel)
                        actionsAdapter.s(0, buyAction)
                    }
                    movieDetailsPresenter.showRentInfo(
                        getString(
                            R.string.rent_expired,
                            format.format(calendar.time)
                        )
                    )
                }
            }
        } else {
            actionsAdapter.z(1, 1)

            if (movie.tvodPrice > 0) {
                val rentLabel = if (movie.fileCount > 0) {
                    resources.getString(R.string.rent_movie, movie.tvodPrice)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                val rentAction = Action(9, rentLabel)

                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.a(0) as Action).c())
                if (containsRentPlay) {
                    actionsAdapter.A(0, rentAction)
                } else {
                    actionsAdapter.s(0, rentAction)
                }
            }

            if (movie.estPrice > 0) {
                val buyLabel = if (movie.fileCount > 0) {
                    resources.getString(R.string.buy_movie, movie.estPrice)
                } else {
                    resources.getString(R.string.files_not_found)
                }
                val buyAction = Action(10, buyLabel)

                // Same position-0 check as for the rent entry. When both prices are set, the rent
                // entry has already been placed, so this check sees id 9 there.
                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.a(0) as Action).c())
                if (containsRentPlay) {
                    actionsAdapter.A(0, buyAction)
                } else {
                    actionsAdapter.s(0, buyAction)
                }
            }
        }

        // When position 0 still holds the loading or play entry after all branches, it is set back
        // to the play entry with the current playLabel.
        if (listOf(8L, 1L).contains((actionsAdapter.a(0) as Action).c())) {
            actionsAdapter.A(0, Action(1, playLabel))
        }
    }

    private fun onMovieRentsError(error: Throwable) {
        // A failed rent lookup still replaces the loading entry with the play label, so the button
        // never stays in the loading state.
        actionsAdapter.A(0, Action(1, playLabel))
    }

    private fun loadTrailers() {
        val movie = this.movie ?: return
        AppContainer.apiService.getMovieTrailers(movie.id)
            .enqueue(object : DataCallback<ArrayList<Trailer>>() {
                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Trailer>>) {
                    if (isStateInvalid()) return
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
        if (item is Movie && row is ListRow) {
            // Selecting any movie in the row that carries the header value 5 requests another
            // page. The RxBus filter drops the request while a load is running or when no pages
            // remain.
            if (row.a().c() == 5L) {
                EventBus.post(LoadMoreRelatedEvent())
            }
        }
    }

    private fun onRatingUpdated(response: RatingResponse) {
        // The user's own rating is refetched, and the aggregate rating from the event is copied
        // into the movie before the presenter redraws it.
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
        // Together these flags allow only one related request at a time and stop once the server
        // reports no further pages.
        return !this.loading && this.hasMorePages
    }

    private fun onLoadRelatedEvent(event: LoadMoreRelatedEvent) {
        loadRelatedMovies2()
    }

    private fun onFileContinueEvent(event: AuthChangedEvent) {
        // After an auth change, the loading entry is shown until updatePlayLabel produces the
        // label for the new login state.
        actionsAdapter.A(0, Action(8, resources.getString(R.string.loading)))
        updatePlayLabel()
    }

    private fun onMovieEvent(event: MovieBoughtEvent) {
        movieDetailsPresenter.resetRentInfo()
        // updateActions clears the adapter and puts the loading entry back at position 0 before
        // updatePlayLabel runs, matching the order used in setupRows.
        updateActions()
        updatePlayLabel()
    }

    private fun removeFromWatchlist(watchlistId: Int, onRemove: (Boolean) -> Unit) {
        val activity: FragmentActivity = activity ?: return
        val movie = movie ?: return

        AppContainer.apiService.postWatchlistRemoveMovie(watchlistId, movie.id)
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

    private fun updateActions() {
        val movie = this.movie ?: return
        actionsAdapter.v()
        // Position 0 is reserved for the play or loading entry. Rent and buy entries are placed
        // relative to it in onMovieRentsLoaded.
        actionsAdapter.s(0, Action(8, resources.getString(R.string.loading)))
        if (movie.fileCount > 0) {
            actionsAdapter.t(Action(12, getString(R.string.all_files)))
        }
        if (watchlist == null && movie.watchlistId == 0) {
            actionsAdapter.t(
                Action(
                    4,
                    resources.getString(R.string.add_to_list)
                )
            )
        } else {
            actionsAdapter.t(
                Action(
                    5,
                    resources.getString(R.string.remove_from_list)
                )
            )
        }
        if (movie.trailersCount > 0) {
            // The same trailersAction instance is reused on every rebuild.
            actionsAdapter.t(trailersAction)
        }
        actionsAdapter.t(Action(3, resources.getString(R.string.comments)))
        // The cinema entry appears only while inCinemaTill is still in the future.
        if (movie.inCinemaTill != null && movie.inCinemaTill!! > Date()) {
            actionsAdapter.t(
                Action(
                    7,
                    resources.getString(R.string.in_cinema)
                )
            )
        }
        actionsAdapter.t(Action(11, resources.getString(R.string.rate)))
    }

    private fun setupDetailsOverview() {
        val context = activity ?: return
        val movie = movie ?: return

        detailsOverviewRow = DetailsOverviewRow(movie)
        // Add images and action buttons to the details view
        detailsOverviewRow.m(
            androidx.core.content.a_2.e(context, R.drawable.poster_placeholder)
        )
        movie.poster?.url_340x450?.let {
            // The Glide target is sized 340x450, matching the poster URL used. The placeholder is
            // set first so the row has an image before the load completes.
            com.bumptech.glide.c_2.x(context)
                .n()
                .G0(it)
                .d()
                .l(R.drawable.poster_placeholder)
                .x0(
                    object : i2.c_2<Drawable>(340, 450) {
                        override fun i(
                            resource: Drawable,
                            transition: j2.d_2<in Drawable>?
                        ) {
                            detailsOverviewRow.m(resource)
                            // The loaded poster bitmap is also passed to c1.b_2 along with this
                            // fragment, which implements c1.b_2.d_2.
                            c1.b_2.b(resource.toBitmap()).a(this@MovieDetailsFragment)
                        }

                        override fun m(placeholder: Drawable?) {
                            detailsOverviewRow.m(placeholder)
                        }
                    })
        }
        updateActions()
        detailsOverviewRow.l(actionsAdapter)

        objectAdapter.t(detailsOverviewRow)
    }

    private fun setupPresenters() {
        val context = activity ?: return
        val movie = movie ?: return

        detailsDescriptionPresenter = MovieDetailsPresenter(context)
        movieDetailsPresenter = MovieDetailsPresenter2(
            detailsDescriptionPresenter,
            DetailsOverviewLogoPresenter()
        )
        movieDetailsPresenter.V(FullWidthDetailsOverviewSharedElementHelper().apply { c(context, "hero") })
        movieDetailsPresenter.X(true)
        movieDetailsPresenter.W { action ->
            onActionClicked(
                movie,
                context,
                action
            )
        }
        classPresenterSelector.c(DetailsOverviewRow::class.java, movieDetailsPresenter)
    }

    private fun onActionClicked(
        movie: Movie,
        activity: FragmentActivity,
        action: Action
    ) {
        val actionId = action.c()
        if (actionId == 1L) {
            if (AppContainer.deviceInfo.isNotEmpty) {
                if (movie.fileCount > 0) {
                    // Play does nothing until the file-continue response has been stored, and the
                    // same applies to a missing trailer below.
                    fileContinue?.let { fileContinue ->
                        var seasonData: RowPagination? = null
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
                        PlaybackActivity.start(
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
                            PlaybackActivity.startTrailer(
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
            MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod",
                pincode
            )
                .P2(
                    parentFragmentManager,
                    "movie_rent_dialog"
                )
        } else if (actionId == 10L) {
            MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est",
                pincode
            ).P2(
                parentFragmentManager,
                "movie_rent_dialog"
            )
        } else if (actionId == 2L) {
            TrailersActivity.start(requireContext(), movie)
        } else if (actionId == 5L) {
            if (AppContainer.deviceInfo.isNotEmpty) {
                val removing =
                    Action(6, resources.getString(R.string.removing))
                val index = actionsAdapter.w(action)
                actionsAdapter.A(index, removing)
                // Removal can run for both the intent's watchlist and movie.watchlistId. Each
                // success swaps the removing entry back to add-to-list.
                watchlist?.let {
                    removeFromWatchlist(it.id) { result ->
                        if (result) {
                            val addToList = Action(
                                4,
                                resources.getString(R.string.add_to_list)
                            )
                            actionsAdapter.A(actionsAdapter.w(removing), addToList)
                        }
                    }
                }
                if (movie.watchlistId != 0) {
                    removeFromWatchlist(movie.watchlistId) { result ->
                        if (result) {
                            val addToList = Action(
                                4,
                                resources.getString(R.string.add_to_list)
                            )
                            actionsAdapter.A(actionsAdapter.w(removing), addToList)
                        }
                    }
                }
            } else {
                showLoginRequired()
            }
        } else if (actionId == 4L) {
            if (AppContainer.deviceInfo.isNotEmpty) {
                showAddToWatchlist()
            } else {
                showLoginRequired()
            }
        } else if (actionId == 7L) {
            val detailsIntent =
                Intent(
                    context,
                    AfishaActivity::class.java
                )
            detailsIntent.putExtra("movie", movie)
            detailsIntent.putExtra("bg_color_int", detailsDescriptionPresenter.backgroundColor)
            startActivity(detailsIntent)
        } else if (actionId == 11L) {
            RatingDialog.newInstance(movie, rating).P2(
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
     * True once the fragment's state no longer allows UI updates. Async callbacks drop their
     * result in that case.
     */
    fun isStateInvalid(): Boolean {
        return !this.w0() || this.x0() || this.E0()
    }

    override fun onVerificationCancelled() {
    }

    override fun onScreenVerified(screen: PinVerifyDialog.Screen) {
        val movie = movie ?: return

        when (screen) {
            // Unlike the action-click path, these dialogs are opened without the pincode.
            PinVerifyDialog.Screen.TVOD -> MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod"
            )
                .P2(
                    parentFragmentManager,
                    "movie_rent_dialog"
                )

            PinVerifyDialog.Screen.EST -> MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est"
            ).P2(
                parentFragmentManager,
                "movie_rent_dialog"
            )

            else -> throw Exception("Unknown screen type")
        }
    }

    override fun r(palette: c1.b_2?) {
        // A null argument leaves the colors unchanged. The offset color is also stored for
        // AfishaActivity through detailsDescriptionPresenter.
        palette?.let {
            val backgroundColors = PaletteMapper.fromPalette(it)
            this.movieDetailsPresenter.S(backgroundColors.limit)
            this.movieDetailsPresenter.T(backgroundColors.offset)
            this.detailsDescriptionPresenter.backgroundColor = backgroundColors.offset
            detailsOverviewRow.n(movie)
            objectAdapter.x(objectAdapter.w(detailsOverviewRow), 1)
        }
    }

    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun a(
            itemViewHolder: Presenter.ViewHolder,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            val activity = activity ?: return
            if (item is Movie) {
                val icon =
                    (itemViewHolder.a as ImageCardView).getMainImageView()
                DetailsActivity.startWithSharedView(
                    activity,
                    item,
                    icon
                )
            }
            if (item is Person) {
                PersonActivity.start(activity, item)
            }
        }
    }

    companion object {
        private const val ARG_MOVIE = "movie"
        private const val ARG_MOVIE_ID = "movie_id"

        /**
         * movie may be null. In that case movieId is used to fetch it.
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
