/*
 * Shows a vertical grid of one category's movies, fetched page by page from the API service with
 * the category id, profile id and current filters as query parameters. onCreate reads the category
 * and filters from the arguments, seeds the grid with five placeholder items and requests the
 * first page. Selecting an item near the end of the grid requests the next page. A
 * FilterChangedEvent swaps the filters, empties the grid and restarts from page one. Paging state
 * sits in a RowPagination keyed by the category name, and a generation counter lets responses from
 * before a filter change be dropped; clicking a movie opens its details.
 */
package app.movie.details

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import api.client.ApiError
import app.fragments.GridBaseFragment
import app.state.RowPagination
import presenters.CardPresenter2
import presenters.TextCardPresenter
import uz.allplay.apptv.R
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.FilterChangedEvent
import uz.allplay.apptv.util.ScreenUtils
import uz.allplay.apptv.util.UpdateBackground
import uz.allplay.base.api.model.Category
import uz.allplay.base.api.model.Movie
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo as a

/**
 * Loads a grid of posters
 */
class CategoryMoviesFragment : GridBaseFragment() {

    private lateinit var category: Category
    private lateinit var rowAdapter: ListRow

    private var profileId: Int? = null

    private val moviesAdapter = ArrayObjectAdapter(CardPresenter2())

    /**
     * Paging state per row title; the category name is the only key used with it here.
     */
    private val rowPaginations = HashMap<String, RowPagination>()

    private var filters = HashMap<String, String>()

    /**
     * Incremented on each filter change; loadRowPage captures it for each request so that results
     * of requests sent under older filters are discarded.
     */
    private var filterGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On a filter change the grid is emptied and paging is reset to page 0 with hasPages true,
        // so loadRowPage asks for page 1 with the new filters.
        EventBus.observe(FilterChangedEvent::class.java).subscribe {
            filters = it.filters
            filterGeneration++
            moviesAdapter.clear()

            category.name?.let { name ->
                rowPaginations[name]?.currentPage = 0
                rowPaginations[name]?.hasPages = true
                loadRowPage(name)
            }
        }.a(disposables)

        rowAdapter = ListRow(HeaderItem(0, getString(R.string.no_results)), ArrayObjectAdapter(TextCardPresenter()))

        arguments?.let {
            // API 33 added the typed getSerializable overload, and older versions use the untyped
            // one with a cast; a missing argument throws a NullPointerException through !!.
            category = (if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable(PARAM_CATEGORY, Category::class.java)
            } else {
                it.getSerializable(PARAM_CATEGORY) as? Category
            })!!

            filters = (if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable(PARAM_FILTERS, HashMap::class.java)
            } else {
                it.getSerializable(PARAM_FILTERS) as? HashMap<String, String>
            })!! as HashMap<String, String>

            val gridPresenter = VerticalGridPresenter(3, false)
            // The column count comes from ScreenUtils for a width of 180 and replaces the 3 passed
            // to the constructor.
            gridPresenter.numberOfColumns = ScreenUtils.getColumnCount(requireContext(), 180)

            setGridPresenter(gridPresenter)
            setAdapter(moviesAdapter)

            val categoryId = category.id
            val categoryName = category.name

            val skeletonList = listOf(1, 2, 3, 4, 5)
            // Five placeholder entries fill the grid until the first page arrives, and a response
            // reporting page 1 clears them.
            moviesAdapter.addAll(0, skeletonList)

            // Without an id or a name no pagination entry is created, so no page is ever loaded.
            if (categoryId != null && categoryName != null) {
                rowPaginations[categoryName] = RowPagination(categoryId, categoryName, 0, true)
                loadRowPage(categoryName)
            }

            // Get our profile id
            val sharedPreferences = AppContainer.sharedPreferences
            // -1 marks a missing profile id; profileId then stays null and no profile_id parameter
            // is sent.
            val profileId = sharedPreferences.getInt("profile_id", -1)
            if (profileId != -1) {
                this.profileId = profileId
            }

            setOnItemViewClickedListener(ItemClickListener())
            setOnItemViewSelectedListener(SelectionPagingListener())
        }
    }

    /**
     * Loads a specific row pagination page
     */
    private fun loadRowPage(rowTitle: String) {
        // Returns early when the title has no pagination entry or the last response reported no
        // more pages.
        val rowPagination = rowPaginations[rowTitle] ?: return
        if (!rowPagination.hasPages) {
            return
        }

        // Skip if no category id
        val id = category.id ?: return

        val meta = HashMap<String, String>()
        meta["category"] = id
        meta["per_page"] = "30"

        // Requests the page after the last one loaded: after a reset currentPage 0 gives page 1,
        // and after page 2 it asks for page 3.
        meta["page"] = (rowPagination.currentPage + 1).toString()

        profileId?.let {
            meta["profile_id"] = profileId.toString()
        }

        // Filters are added last, so a filter with the key category, per_page, page or profile_id
        // replaces that value.
        meta.putAll(filters)

        val req = AppContainer.apiService.getMovies(meta)
        val requestGeneration = filterGeneration

        val observable = req.observeOn(AndroidSchedulers.mainThread()).subscribe({ response ->
            if (requestGeneration != filterGeneration) return@subscribe
            val data = response.data ?: return@subscribe
            val responseMeta = response.meta ?: return@subscribe
            val pagination = responseMeta.pagination
            if (pagination != null) {
                rowPagination.hasPages = pagination.hasMorePages
                rowPagination.currentPage = pagination.currentPage

                // Page 1 replaces whatever was shown, including placeholders or items from earlier
                // filters.
                if (pagination.currentPage == 1) {
                    moviesAdapter.clear()
                }
            }

            val current = moviesAdapter.unmodifiableList<Any>()
            val filteredData = ArrayList<Movie>()
            for (item in data) {
                // Movies already in the grid, matched by id, are skipped, so a page fetched twice
                // by repeated selections near the end adds nothing twice.
                val isExists = current.any { (it as? Movie)?.id == item.id }
                if (!isExists) {
                    filteredData.add(item)
                }
            }

            moviesAdapter.addAll(moviesAdapter.size(), filteredData)
        }, {
            val error = ApiError.fromThrowable(it)
            error.data.toast(context)
        })

        observable.a(disposables)
    }

    private inner class SelectionPagingListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            if (item is Movie) {
                // Update background
                val backgroundUrl = item.poster?.url_340x450
                if (backgroundUrl != null) {
                    EventBus.post(UpdateBackground(this@CategoryMoviesFragment, backgroundUrl))
                }

                // Load more movies row
                if (moviesAdapter.indexOf(item) >= moviesAdapter.size() - 5) {
                    // Reached when the selected movie is among the last five items; with 30 movies
                    // loaded, selecting index 25 or higher requests the next page.
                    val name = category.name
                    if (name != null) {
                        loadRowPage(name)
                    }
                }
            }
        }
    }

    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder?,
            row: Row?
        ) {
            // Only Movie items open details; any other item, such as a placeholder, shows a
            // file-not-found toast.
            if (item is Movie) {
                // The card's image view is passed as the shared element for the details
                // transition, and the cast relies on the presenter producing an ImageCardView.
                val ivCard = (itemViewHolder.view as ImageCardView).mainImageView
                DetailsActivity.launcher.startWithSharedView(requireActivity(), item, ivCard)
            } else {
                // Show error
                Toast.makeText(context, getString(R.string.file_not_found), 0).show()
            }
        }
    }

    companion object {
        private const val PARAM_CATEGORY = "category"
        private const val PARAM_FILTERS = "params"

        /**
         * Stores the category and filters under the keys that onCreate reads back.
         */
        fun newInstance(category: Category, filters: HashMap<String, String>) =
            CategoryMoviesFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(PARAM_CATEGORY, category)
                    putSerializable(PARAM_FILTERS, filters)
                }
            }
    }
}
