package app.movie.details

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.e_2
import androidx.leanback.app.g_2
import androidx.leanback.widget.b_2
import androidx.leanback.widget.d_2
import androidx.leanback.widget.f1_2
import androidx.leanback.widget.j_2
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.m_2
import androidx.leanback.widget.n_2
import androidx.leanback.widget.o0_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.w0_2
import androidx.leanback.widget.x0_2
import androidx.leanback.widget.y1_2
import androidx.leanback.widget.z_2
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
import uz.allplay.apptv.util.MovieChangedEvent
import uz.allplay.apptv.util.PaletteMapper
import uz.allplay.apptv.util.RxBus
import uz.allplay.apptv.util.Singleton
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

class MovieDetailsFragment : g_2(), c1.b_2.d_2, PinVerifyDialog.PinVerifyListener {
    private var watchlist: Watchlist? = null
    private var rating: Int? = null
    private var realm: Realm? = null
    private var profileId: Int? = null
    private var fileContinue: FileContinue? = null
    private lateinit var movieDetailsPresenter: MovieDetailsPresenter2
    private lateinit var detailsDescriptionPresenter: MovieDetailsPresenter
    private var playLabel: String = ""

    private val relatedAdapter = d_2(CardPresenter2())
    private val actionsAdapter = d_2()
    private val actorsAdapter = d_2(PersonCardPresenter())
    private val directorsAdapter = d_2(PersonCardPresenter())
    private val producersAdapter = d_2(PersonCardPresenter())
    private val scenaristsAdapter = d_2(PersonCardPresenter())

    private val disposables = s8.a_2()
    private var page = 1
    private var hasMorePages = false
    private var loading = false

    private var userMe: UserMe? = null

    private var movie: Movie? = null
    private lateinit var trailersAction: b_2
    private var trailer: Trailer? = null

    private var pincode: String? = null
    private lateinit var classPresenterSelector: j_2
    private lateinit var objectAdapter: d_2
    private lateinit var detailsOverviewRow: n_2

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        realm = Realm.m0()

        val activity = B() ?: return
        val args = G() ?: return
        val movieId = args.getInt(ARG_MOVIE_ID)
        // On API 33 and up the typed getSerializable overload is used. Older releases need the
        // untyped call plus a cast, which yields null on a type mismatch.
        if (Build.VERSION.SDK_INT >= 33) {
            movie = args.getSerializable(ARG_MOVIE, Movie::class.java)
        } else {
            @Suppress("DEPRECATION")
            movie = args.getSerializable(ARG_MOVIE) as? Movie
        }
        trailersAction = b_2(2, d0().getString(R.string.trailers))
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
        val savedProfileId = Singleton.sharedPreferences.getInt("profile_id", -1)
        if (savedProfileId != -1) {
            profileId = savedProfileId
        }
        n9.a_2.a(
            Singleton.userProvider
                .getUser(true)
                .g(r8.b_2.c())
                .h({ userMe: UserMe -> this.onUserLoaded(userMe) },
                    { error: Throwable -> this.onUserError(error) }),
            disposables
        )

        n9.a_2.a(
            RxBus.listen(LoadMoreRelatedEvent::class.java)
                .filter { shouldReloadRelated(it) }
                .observeOn(r8.b_2.c())
                .subscribe { onLoadRelatedEvent(it) },
            disposables
        )

        n9.a_2.a(
            RxBus.listen(AuthChangedEvent::class.java)
                .observeOn(r8.b_2.c())
                .subscribe { onFileContinueEvent(it) },
            disposables
        )

        n9.a_2.a(
            RxBus.listen(MovieChangedEvent::class.java)
                .observeOn(r8.b_2.c())
                .subscribe { onMovieEvent(it) },
            disposables
        )

        n9.a_2.a(
            RxBus.listen(RatingResponse::class.java)
                .observeOn(r8.b_2.c())
                .subscribe {
                    onRatingUpdated(it)
                },
            disposables
        )

        // A movie passed in the arguments is used directly. Otherwise it is fetched by id, and
        // setupRows runs once the response arrives.
        if (movie == null) {
            loadMovie(movieId)
        } else {
            setupRows()
        }
    }

    override fun V0() {
        super.V0()
        // Disposing here stops every Rx subscription and pending Rx request started by this
        // fragment.
        this.disposables.d()
    }

    private fun setupRows() {
        classPresenterSelector = j_2()
        val listRowPresenter = x0_2()
        listRowPresenter.b0(false)
        classPresenterSelector.c(w0_2::class.java, listRowPresenter)
        objectAdapter = d_2(classPresenterSelector)
        f3(ItemClickListener())
        // setupPresenters must run before setupDetailsOverview. It registers the overview
        // presenter in classPresenterSelector and creates movieDetailsPresenter, which later rent
        // and rating callbacks use.
        setupPresenters()
        setupDetailsOverview()
        e3(objectAdapter)

        movie?.poster?.url_340x450?.let {
            val backgroundLoader = BackgroundLoader(U1())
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
        Singleton.apiService.getMovieCreators(movie.id)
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
                        val actorsHeader = m0_2(k0(R.string.actors))
                        // Rows are appended in the order actors, directors, scenarists, producers.
                        // The related row comes from a separate request, so its place among them
                        // depends on which response arrives first.
                        objectAdapter.t(w0_2(actorsHeader, actorsAdapter))
                    }

                    if (creators?.directors?.size ?: 0 > 0) {
                        val directors = creators?.directors ?: listOf()
                        directorsAdapter.u(directorsAdapter.p(), directors)
                        val directorsHeader = m0_2(k0(R.string.directors))
                        objectAdapter.t(w0_2(directorsHeader, directorsAdapter))
                    }

                    if (creators?.scenarists?.size ?: 0 > 0) {
                        val scenarists = creators?.scenarists ?: listOf()
                        scenaristsAdapter.u(scenaristsAdapter.p(), scenarists)
                        val scenaristsHeader = m0_2(k0(R.string.scenarists))
                        objectAdapter.t(w0_2(scenaristsHeader, scenaristsAdapter))
                    }

                    if (creators?.producers?.size ?: 0 > 0) {
                        val producers = creators?.producers ?: listOf()
                        producersAdapter.u(producersAdapter.p(), producers)
                        val producersHeader = m0_2(k0(R.string.producers))
                        objectAdapter.t(w0_2(producersHeader, producersAdapter))
                    }
                }
            })
    }

    private fun updatePlayLabel() {
        val movie = movie ?: return

        val app = Singleton
        // A logged-in user's label depends on a file-continue request and arrives later. A
        // logged-out user gets a label at once, chosen from file and trailer counts.
        if (app.deviceInfo.isLoggedIn()) {
            if (movie.fileCount > 0) {
                n9.a_2.a(
                    app.apiService.getFileContinue(movie.id)
                        .g(r8.b_2.c())
                        .h(
                            { response: DataResponse<FileContinue> ->
                                this.onFileContinueLoaded(movie, response)
                            },
                            { error: Throwable ->
                                this.onFileContinueError(
                                    error
                                )
                            }),
                    disposables
                )
            } else {
                playLabel = if (movie.trailersCount > 0) {
                    // The first trailer is fetched here so the play action (id 1) can start it
                    // when the movie has no files.
                    loadTrailers()
                    d0().getString(R.string.watch_trailer)
                } else {
                    d0().getString(R.string.files_not_found)
                }
                actionsAdapter.A(0, b_2(1, playLabel))
            }
        } else {
            playLabel = if (movie.fileCount > 0) {
                d0().getString(R.string.play_video)
            } else if (movie.trailersCount > 0) {
                d0().getString(R.string.watch_trailer)
            } else {
                d0().getString(R.string.files_not_found)
            }
            actionsAdapter.A(0, b_2(1, playLabel))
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
                k0(R.string.cont)
            } else {
                k0(R.string.watch)
            }

            // The progress episode wins over fileContinue.file. When only prevFile is set, the
            // prefix is dropped and the label becomes view_online.
            if (fileContinue.progress != null) {
                playLabel += " " + l0(
                    R.string.season_serie,
                    fileContinue.progress?.file?.serialSeason ?: 0,
                    fileContinue.progress?.file?.serialEpisode ?: 0
                )
            } else if (fileContinue.file != null) {
                playLabel += " " + l0(
                    R.string.season_serie,
                    fileContinue.file?.serialSeason ?: 0,
                    fileContinue.file?.serialEpisode ?: 0
                )
            } else {
                playLabel = k0(R.string.view_online)
            }
        } else if (fileContinue.progress != null) {
            // Position is in seconds. For example, 4000 s is 66 min, shown as 1 h 6 min; 125 s is
            // 2 min, shown as 2 min 5 s.
            val positionInMin = TimeUnit.SECONDS.toMinutes(fileContinue.progress!!.position)
            // At 60 minutes or more the label shows hours and minutes and drops the seconds. Below
            // that it shows minutes and seconds.
            if (positionInMin >= 60) {
                val hours = TimeUnit.MINUTES.toHours(positionInMin)
                playLabel = l0(
                    R.string.continue_hour_min,
                    hours,
                    positionInMin - hours * 60
                )
            } else {
                playLabel = l0(
                    R.string.continue_min_sec,
                    positionInMin,
                    fileContinue.progress!!.position - TimeUnit.MINUTES.toSeconds(
                        positionInMin
                    )
                )
            }
        } else {
            playLabel = k0(R.string.view_online)
        }
        actionsAdapter.A(0, b_2(1, playLabel))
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
        n9.a_2.a(
            Singleton.apiService
                .getMovie(id)
                .g(r8.b_2.c())
                .h({ movie: DataResponse<Movie> ->
                    this.onMovieLoaded(movie)
                }, { error: Throwable -> this.onMovieError(id, error) }),
            disposables
        )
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
        U1().finish()
    }

    private fun removeSearchedMovie(id: Int, realm: Realm) {
        realm.v0(SearchedMovie::class.java)
            .g("id", id)
            .j()
            .d()
    }

    private fun loadRating() {
        n9.a_2.a(
            Singleton.apiService
                .getMovieRating(movie?.id)
                .g(r8.b_2.c())
                .h({ response: DataResponse<Int> ->
                    this.onRatingLoaded(response)
                }, { error: Throwable -> this.onRatingError(error) }),
            disposables
        )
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

        Singleton.apiService.getMovieRelated(movie.id, page, 20, profileId)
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
                            val header = m0_2(5, k0(R.string.related_movies))
                            objectAdapter.t(w0_2(header, relatedAdapter))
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
        n9.a_2.a(
            Singleton.apiService
                .getMovieRents(movie.id)
                .g(r8.b_2.c())
                .h(
                    { response: MetaResponse<ArrayList<MovieRent>, Meta> ->
                        this.onMovieRentsLoaded(
                            movie,
                            response
                        )
                    },
                    { error: Throwable -> this.onMovieRentsError(error) }),
            disposables
        )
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
                    actionsAdapter.A(0, b_2(1, playLabel))
                }
                movieDetailsPresenter.showRentInfo(k0(R.string.movie_purchased))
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
                    actionsAdapter.A(0, b_2(1, playLabel))
                    movieDetailsPresenter.showRentInfo(
                        l0(
                            R.string.rent_info,
                            format.format(calendar.time)
                        )
                    )
                } else {
                    actionsAdapter.z(1, 1)
                    val label = if (movie.fileCount > 0) {
                        d0().getString(R.string.rent_movie, movie.tvodPrice)
                    } else {
                        d0().getString(R.string.files_not_found)
                    }
                    val rentAction = b_2(9, label)
                    // Ids 8 and 1 are the loading and play entries this class creates. Whether
                    // position 0 holds one of them decides which of the two calls places the rent
                    // entry.
                    val containsRentPlay =
                        listOf(8L, 1L).contains((actionsAdapter.a(0) as b_2).c())
                    if (containsRentPlay) {
                        actionsAdapter.A(0, rentAction)
                    } else {
                        actionsAdapter.s(0, rentAction)
                    }

                    if (movie.estPrice > 0) {
                        val buyLabel = if (movie.fileCount > 0) {
                            d0().getString(R.string.buy_movie, movie.estPrice)
                        } else {
                            d0().getString(R.string.files_not_found)
                        }
                        val buyAction = b_2(10, buyLabel)
                        actionsAdapter.s(0, buyAction)
                    }
                    movieDetailsPresenter.showRentInfo(
                        l0(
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
                    d0().getString(R.string.rent_movie, movie.tvodPrice)
                } else {
                    d0().getString(R.string.files_not_found)
                }
                val rentAction = b_2(9, rentLabel)

                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.a(0) as b_2).c())
                if (containsRentPlay) {
                    actionsAdapter.A(0, rentAction)
                } else {
                    actionsAdapter.s(0, rentAction)
                }
            }

            if (movie.estPrice > 0) {
                val buyLabel = if (movie.fileCount > 0) {
                    d0().getString(R.string.buy_movie, movie.estPrice)
                } else {
                    d0().getString(R.string.files_not_found)
                }
                val buyAction = b_2(10, buyLabel)

                // Same position-0 check as for the rent entry. When both prices are set, the rent
                // entry has already been placed, so this check sees id 9 there.
                val containsRentPlay =
                    listOf(8L, 1L).contains((actionsAdapter.a(0) as b_2).c())
                if (containsRentPlay) {
                    actionsAdapter.A(0, buyAction)
                } else {
                    actionsAdapter.s(0, buyAction)
                }
            }
        }

        // When position 0 still holds the loading or play entry after all branches, it is set back
        // to the play entry with the current playLabel.
        if (listOf(8L, 1L).contains((actionsAdapter.a(0) as b_2).c())) {
            actionsAdapter.A(0, b_2(1, playLabel))
        }
    }

    private fun onMovieRentsError(error: Throwable) {
        // A failed rent lookup still replaces the loading entry with the play label, so the button
        // never stays in the loading state.
        actionsAdapter.A(0, b_2(1, playLabel))
    }

    private fun loadTrailers() {
        val movie = this.movie ?: return
        Singleton.apiService.getMovieTrailers(movie.id)
            .enqueue(object : DataCallback<ArrayList<Trailer>>() {
                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Trailer>>) {
                    if (isStateInvalid()) return
                    this@MovieDetailsFragment.trailer = apiSuccess.data?.firstOrNull()
                }
            })
    }

    private fun onRowSelected(
        itemViewHolder: q1_2.a_2?,
        item: Any?,
        rowViewHolder: y1_2.b_2?,
        row: Any?
    ) {
        if (item is Movie && row is w0_2) {
            // Selecting any movie in the row that carries the header value 5 requests another
            // page. The RxBus filter drops the request while a load is running or when no pages
            // remain.
            if (row.a().c() == 5L) {
                RxBus.publish(LoadMoreRelatedEvent())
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
        actionsAdapter.A(0, b_2(8, d0().getString(R.string.loading)))
        updatePlayLabel()
    }

    private fun onMovieEvent(event: MovieChangedEvent) {
        movieDetailsPresenter.resetRentInfo()
        // updateActions clears the adapter and puts the loading entry back at position 0 before
        // updatePlayLabel runs, matching the order used in setupRows.
        updateActions()
        updatePlayLabel()
    }

    private fun removeFromWatchlist(watchlistId: Int, onRemove: (Boolean) -> Unit) {
        val activity: e_2 = B() ?: return
        val movie = movie ?: return

        Singleton.apiService.postWatchlistRemoveMovie(watchlistId, movie.id)
            .enqueue(object : DataCallback<Any>() {
                override fun onError(error: ApiError) {
                    if (isStateInvalid()) return
                    val context = I()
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
        actionsAdapter.s(0, b_2(8, d0().getString(R.string.loading)))
        if (movie.fileCount > 0) {
            actionsAdapter.t(b_2(12, k0(R.string.all_files)))
        }
        if (watchlist == null && movie.watchlistId == 0) {
            actionsAdapter.t(
                b_2(
                    4,
                    d0().getString(R.string.add_to_list)
                )
            )
        } else {
            actionsAdapter.t(
                b_2(
                    5,
                    d0().getString(R.string.remove_from_list)
                )
            )
        }
        if (movie.trailersCount > 0) {
            // The same trailersAction instance is reused on every rebuild.
            actionsAdapter.t(trailersAction)
        }
        actionsAdapter.t(b_2(3, d0().getString(R.string.comments)))
        // The cinema entry appears only while inCinemaTill is still in the future.
        if (movie.inCinemaTill != null && movie.inCinemaTill!! > Date()) {
            actionsAdapter.t(
                b_2(
                    7,
                    d0().getString(R.string.in_cinema)
                )
            )
        }
        actionsAdapter.t(b_2(11, d0().getString(R.string.rate)))
    }

    private fun setupDetailsOverview() {
        val context = B() ?: return
        val movie = movie ?: return

        detailsOverviewRow = n_2(movie)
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
        val context = B() ?: return
        val movie = movie ?: return

        detailsDescriptionPresenter = MovieDetailsPresenter(context)
        movieDetailsPresenter = MovieDetailsPresenter2(
            detailsDescriptionPresenter,
            m_2()
        )
        movieDetailsPresenter.V(z_2().apply { c(context, "hero") })
        movieDetailsPresenter.X(true)
        movieDetailsPresenter.W { action ->
            onActionClicked(
                movie,
                context,
                action
            )
        }
        classPresenterSelector.c(n_2::class.java, movieDetailsPresenter)
    }

    private fun onActionClicked(
        movie: Movie,
        activity: e_2,
        action: b_2
    ) {
        val actionId = action.c()
        if (actionId == 1L) {
            if (Singleton.deviceInfo.isLoggedIn()) {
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
                                    l0(R.string.num_season, fileContinue.file?.serialSeason)
                                },
                                0,
                                true
                            )
                        }
                        PlaybackActivity.launcher.start(
                            W1(),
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
                                W1(),
                                movie,
                                it
                            )
                        }
                    } else {
                        Toast.makeText(
                            activity,
                            k0(R.string.no_files_yet),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } else {
                Toast.makeText(W1(), R.string.you_are_not_logged_in, Toast.LENGTH_SHORT).show()
                LoginActivity.launcher.start(W1())
            }
        } else if (actionId == 12L) {
            FilesActivity.launcher.start(W1(), movie)
        } else if (actionId == 9L) {
            MovieRentDialogFragment.newInstance(
                movie,
                movie.tvodPrice,
                movie.tvodDays,
                "tvod",
                pincode
            )
                .P2(
                    X1(),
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
                X1(),
                "movie_rent_dialog"
            )
        } else if (actionId == 2L) {
            TrailersActivity.launcher.start(W1(), movie)
        } else if (actionId == 5L) {
            if (Singleton.deviceInfo.isLoggedIn()) {
                val removing =
                    b_2(6, d0().getString(R.string.removing))
                val index = actionsAdapter.w(action)
                actionsAdapter.A(index, removing)
                // Removal can run for both the intent's watchlist and movie.watchlistId. Each
                // success swaps the removing entry back to add-to-list.
                watchlist?.let {
                    removeFromWatchlist(it.id) { result ->
                        if (result) {
                            val addToList = b_2(
                                4,
                                d0().getString(R.string.add_to_list)
                            )
                            actionsAdapter.A(actionsAdapter.w(removing), addToList)
                        }
                    }
                }
                if (movie.watchlistId != 0) {
                    removeFromWatchlist(movie.watchlistId) { result ->
                        if (result) {
                            val addToList = b_2(
                                4,
                                d0().getString(R.string.add_to_list)
                            )
                            actionsAdapter.A(actionsAdapter.w(removing), addToList)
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
            val detailsIntent =
                Intent(
                    I(),
                    AfishaActivity::class.java
                )
            detailsIntent.putExtra("movie", movie)
            detailsIntent.putExtra("bg_color_int", detailsDescriptionPresenter.backgroundColor)
            v2(detailsIntent)
        } else if (actionId == 11L) {
            RatingDialog.newInstance(movie, rating).P2(
                X1(),
                "add_rating_dialog"
            )
        } else if (actionId == 3L) {
            CommentsActivity.launcher.start(activity, movie)
        }
    }

    private fun showAddToWatchlist() {
        val activity = B() ?: return
        val intent = Intent(activity, AddWatchlistActivity::class.java)
        intent.putExtra("movie", this.movie)
        v2(intent)
    }

    private fun showLoginRequired() {
        Toast.makeText(B(), k0(R.string.you_are_not_logged_in), Toast.LENGTH_SHORT)
            .show()
        v2(Intent(B(), LoginActivity::class.java))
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
                    X1(),
                    "movie_rent_dialog"
                )

            PinVerifyDialog.Screen.EST -> MovieRentDialogFragment.newInstance(
                movie,
                movie.estPrice,
                -1,
                "est"
            ).P2(
                X1(),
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

    private inner class ItemClickListener : f1_2 {
        override fun a(
            itemViewHolder: q1_2.a_2,
            item: Any?,
            rowViewHolder: y1_2.b_2,
            row: v1_2
        ) {
            val activity = B() ?: return
            if (item is Movie) {
                val icon =
                    (itemViewHolder.a as o0_2).getMainImageView()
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
         * movie may be null. In that case movieId is used to fetch it.
         */
        fun newInstance(movie: Movie?, movieId: Int): MovieDetailsFragment {
            val arguments = Bundle()
            arguments.putSerializable(ARG_MOVIE, movie)
            arguments.putInt(ARG_MOVIE_ID, movieId)

            val fragment = MovieDetailsFragment()
            fragment.f2(arguments)
            return fragment
        }
    }
}
