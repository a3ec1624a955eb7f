/*
 * Shows one person's movies on a Leanback browse screen, with one horizontal row per role: actor,
 * director, producer and scenarist. onCreate reads the person from the arguments and calls
 * loadPerson, which fetches the person again. For each role with a positive count it adds a row,
 * stores a RowPagination and requests the first page. RowSelectedListener asks for more pages when
 * the last loaded card of a row gets focus, and fetchSectionMovies appends them to that role's
 * adapter. Header ids 1 to 4 link each row to its section key, and loadingSections allows at most
 * one request per section at a time.
 */
package app.person

import android.os.Build
import android.os.Bundle

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter

import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse

import app.fragments.BrowseRealmFragment
import app.state.RowPagination

import presenters.CardPresenter2

import uz.allplay.apptv.R
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.model.Person

class PersonDetailsFragment : BrowseRealmFragment() {

    private lateinit var person: Person
    private var profileId: Int? = null
    /**
     * Keyed by section name; an entry exists only for roles whose row was added, so
     * fetchSectionMovies does nothing for any other role.
     */
    private val sectionStates = HashMap<String, RowPagination>()
    /**
     * Sections with a page request in flight; both callbacks remove the entry, so a failed section
     * can be requested again on a later selection.
     */
    private val loadingSections = HashSet<String>()

    /**
     * The ListRows built in loadPerson wrap these adapters, so appending movies here updates the
     * visible row.
     */
    private val actorRow = ArrayObjectAdapter(CardPresenter2())
    private val directorRow = ArrayObjectAdapter(CardPresenter2())
    private val producerRow = ArrayObjectAdapter(CardPresenter2())
    private val scenaristRow = ArrayObjectAdapter(CardPresenter2())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without arguments the method returns before setting the person, listeners or adapter.
        val arguments = arguments ?: return

        // The typed getSerializable overload exists from API 33; older versions use the untyped
        // call and a cast, and in both branches !! throws when the "person" argument is missing or
        // of another type.
        @Suppress("DEPRECATION")
        person = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> arguments.getSerializable("person", Person::class.java)!!
            else -> (arguments.getSerializable("person") as? Person)!!
        }

        // -1 marks that no profile is stored; profileId then stays null and is sent as null with
        // each movie request.
        val profileId = AppContainer.instance.sharedPreferences.getInt("profile_id", -1)
        if (profileId != -1) this.profileId = profileId

        onItemViewClickedListener = ItemClickListener()
        onItemViewSelectedListener = RowSelectedListener()

        adapter = ArrayObjectAdapter(ListRowPresenter())

        title = person.localizedName ?: person.name

        headersState = 3
        isHeadersTransitionOnBackEnabled = true

        // Only the id of the passed person is used; loadPerson replaces the stored person with the
        // fetched one.
        loadPerson(person)
    }

    /**
     * Get movies by section from API
     */
    private fun fetchSectionMovies(section: String, person: Person) {
        val pagination = this.sectionStates[section]

        // No state means the role got no row; hasPages false means the last response reported no
        // further pages.
        if (pagination == null || !pagination.hasPages) {
            return
        }
        // add returns false when the section is already loading, so selecting the last card again
        // does not start a duplicate request.
        if (!loadingSections.add(section)) return

        // Asks for the page after currentPage, 30 movies per page; the first call from loadPerson
        // has currentPage 0 and so asks for page 1.
        AppContainer.instance.apiService.getPersonMovies(
            person.id,
            pagination.id,
            (pagination.currentPage + 1),
            30,
            profileId
        ).enqueue(object : DataCallback<ArrayList<Movie>>() {
            // Pagination is left unchanged, so the next fetch asks for the same page again.
            override fun onError(apiError: ApiError) {
                loadingSections.remove(section)
            }

            override fun onSuccess(apiSuccess: DataResponse<ArrayList<Movie>>) {
                loadingSections.remove(section)
                // When the fragment is unavailable, the page is dropped and the pagination is not
                // advanced.
                if (isUnavailable) return

                val movies = apiSuccess.data

                if (movies != null && movies.size > 0) {
                    // Appends at the end of the role's adapter; a section string matching none of
                    // the four keys drops the movies.
                    if (section == "actor") {
                        actorRow.addAll(actorRow.size(), movies)
                    }
                    if (section == "director") {
                        directorRow.addAll(directorRow.size(), movies)
                    }
                    if (section == "producer") {
                        producerRow.addAll(producerRow.size(), movies)
                    }
                    if (section == "scenarist") {
                        scenaristRow.addAll(scenaristRow.size(), movies)
                    }
                }

                // The next page comes from the response meta, not from how many movies arrived;
                // for example, currentPage 1 with hasMorePages true makes the next call ask for
                // page 2. Without meta the state stays as it was.
                val meta = apiSuccess.meta
                if (meta != null) {
                    val metaPagination = meta.pagination
                    if (metaPagination != null) {
                        // pagination is the same object held in sectionStates, so these writes
                        // update the stored state.
                        pagination.hasPages = metaPagination.hasMorePages
                        pagination.currentPage = metaPagination.currentPage
                    }
                }
            }
        })
    }

    private fun loadPerson(person: Person) {
        // Shown before the request and hidden on both outcomes, unless the fragment is unavailable
        // by then.
        progressBarManager.show()

        AppContainer.instance.apiService.getPerson(person.id).enqueue(object : DataCallback<Person>() {
            override fun onError(apiError: ApiError) {
                if (isUnavailable) return

                progressBarManager.hide()
            }

            override fun onSuccess(apiSuccess: DataResponse<Person>) {
                if (isUnavailable) return

                progressBarManager.hide()

                // A response with no data leaves the screen without rows.
                val person = apiSuccess.data ?: return

                // Stored so that RowSelectedListener fetches later pages for the fetched person.
                this@PersonDetailsFragment.person = person

                // Rows are added in this fixed order, each with its own header id (1 actor, 2
                // director, 3 producer, 4 scenarist), which RowSelectedListener maps back to the
                // section.
                if (person.asActorCount > 0) {
                    val header = getString(R.string.actor_in, person.asActorCount)
                    val listRowHeader = HeaderItem(1L, header)
                    val listRow = ListRow(listRowHeader, actorRow)

                    (adapter as ArrayObjectAdapter?)?.add(listRow)

                    // Page 0 with hasPages true makes the first fetch ask for page 1; the name
                    // falls back to name, and !! throws if both names are null.
                    val rowPagination = RowPagination("actor", person.localizedName ?: person.name!!, 0, true)
                    sectionStates["actor"] = rowPagination

                    // The state has to be stored before this call, because fetchSectionMovies
                    // returns early without it.
                    fetchSectionMovies("actor", person)
                }

                if (person.asDirectorCount > 0) {
                    val header = getString(R.string.director_in, person.asDirectorCount)
                    val listRowHeader = HeaderItem(2L, header)
                    val listRow = ListRow(listRowHeader, directorRow)

                    (adapter as ArrayObjectAdapter?)?.add(listRow)

                    val rowPagination = RowPagination("director", person.localizedName ?: person.name!!, 0, true)
                    sectionStates["director"] = rowPagination

                    fetchSectionMovies("director", person)
                }

                if (person.asProducerCount > 0) {
                    val header = getString(R.string.producer_in, person.asProducerCount)
                    val listRowHeader = HeaderItem(3L, header)
                    val listRow = ListRow(listRowHeader, producerRow)

                    (adapter as ArrayObjectAdapter?)?.add(listRow)

                    val rowPagination = RowPagination("producer", person.localizedName ?: person.name!!, 0, true)
                    sectionStates["producer"] = rowPagination

                    fetchSectionMovies("producer", person)
                }

                if (person.asScenaristCount > 0) {
                    val header = getString(R.string.scenarist_in, person.asScenaristCount)
                    val listRowHeader = HeaderItem(4L, header)
                    val listRow = ListRow(listRowHeader, scenaristRow)

                    (adapter as ArrayObjectAdapter?)?.add(listRow)

                    val rowPagination = RowPagination("scenarist", person.localizedName ?: person.name!!, 0, true)
                    sectionStates["scenarist"] = rowPagination

                    fetchSectionMovies("scenarist", person)
                }
            }
        })
    }

    /**
     * Opens the movie details screen and passes the card's main image as the shared view; the cast
     * requires that the card view is an ImageCardView.
     */
    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // A detached fragment has no activity, so the click is ignored.
            val activity = activity ?: return

            if (item is Movie) {
                DetailsActivity.launcher.startWithSharedView(
                    activity,
                    item,
                    (itemViewHolder.view as ImageCardView).mainImageView
                )
            }
        }
    }

    /**
     * Loads more pages as the user scrolls: a row fetches its next page once focus reaches its
     * last loaded card.
     */
    private inner class RowSelectedListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            if (item is Movie && row is ListRow) {
                // Every row built in loadPerson wraps an ArrayObjectAdapter, which is what this
                // cast expects.
                val adapter = row.adapter as ArrayObjectAdapter

                // load the next page when the last loaded item is selected
                if (adapter.indexOf(item) >= adapter.size() - 1) {
                    val person = this@PersonDetailsFragment.person
                    // These ids must match the header ids given in loadPerson, or the row never
                    // loads more pages.
                    val id = row.headerItem.id
                    if (id == 1L) {
                        fetchSectionMovies("actor", person)
                    }
                    if (id == 2L) {
                        fetchSectionMovies("director", person)
                    }
                    if (id == 3L) {
                        fetchSectionMovies("producer", person)
                    }
                    if (id == 4L) {
                        fetchSectionMovies("scenarist", person)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Stores the person under the "person" key that onCreate reads back.
         */
        fun newInstance(person: Person) = PersonDetailsFragment().apply {
            setArguments(Bundle().apply {
                putSerializable("person", person)
            })
        }
    }
}
