/*
 * Fetches the category list and shows one pager tab per category. Each tab is built on demand as a
 * CategoryMoviesFragment that gets the filter map held in selectedFilters. That map changes only
 * through FilterChangedEvent on the EventBus: the filter button opens FilterDialogFragment, and
 * the reset item posts an empty map, so both paths reach the fragment through its bus
 * subscription. onViewCreated must create the adapter before subscribing to loadCategories,
 * because the success callback clears and fills it.
 */
package app.movie.details

import pager.ChannelPagerAdapter
import android.app.AlertDialog
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import api.client.ApiError
import com.bumptech.glide.Glide
import app.binding.CinemaFragmentBinding
import app.fragments.RealmFragment
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import app.state.RowPagination
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.FilterChangedEvent

class CategoryFilterFragment : RealmFragment() {
    /**
     * Keyed by category name, so two categories with the same name leave only the last entry here,
     * though each still gets its own tab.
     */
    private val filterItems = HashMap<String, RowPagination>()
    private var selectedFilters = HashMap<String, String>()
    private lateinit var adapter: ChannelPagerAdapter

    companion object Factory {
        fun create(): CategoryFilterFragment {
            return CategoryFilterFragment().apply {
                arguments = Bundle()
            }
        }
    }

    /**
     * Set only between onCreateView and onDestroyView; the binding getter throws if it is read
     * outside that window.
     */
    private var _binding: CinemaFragmentBinding? = null

    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflating through a cloned inflater applies the AppCompat theme to this layout without
        // changing the host activity's theme.
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.Theme_AppCompat)
        _binding = CinemaFragmentBinding.inflate(inflater.cloneInContext(contextThemeWrapper), container, false)
        return binding.root
    }

    override fun onDestroyView() {
        _binding = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        Glide.with(view)
            .load(R.drawable.ic_filter_outline_white_24dp)
            .into(binding.filter)

        binding.filter.setOnClickListener {
            showFilterMenu()
        }

        binding.filter.isFocusable = true

        adapter = ChannelPagerAdapter(childFragmentManager)

        // The request's result is posted to the main thread, so it arrives after this method
        // finishes. By then the adapter below is already attached to the pager when the callback
        // fills it.
        loadCategories().subscribe()

        binding.viewPager.adapter = adapter
        binding.viewPager.setKeyEventsEnabled(true)
        binding.tabLayout.setupWithViewPager(binding.viewPager)

        binding.viewPager.requestFocus()

        // Replaces the whole map with the event's map, so an empty map from the reset item makes
        // showFilterMenu skip its menu the next time.
        EventBus.observe(FilterChangedEvent::class.java)
            .subscribe { event ->
                selectedFilters = event.filters
            }
            .addTo(disposables)
    }

    private fun loadCategories(): Completable {
        return Completable.create { emitter ->
            val disposable = AppContainer.apiService.getCategories()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    val categories = response.data ?: return@subscribe

                    // With null data the callback returns before this point, so the Completable
                    // neither completes nor errors and the tabs stay as they were. Clearing here
                    // makes a repeated load replace the tabs instead of appending to them.
                    adapter.clear()

                    for (category in categories) {
                        val categoryId = category.id
                        val categoryName = category.name
                        // Categories missing an id or a name get no tab and no pagination entry.
                        if (categoryName != null && categoryId != null) {
                            filterItems[categoryName] = RowPagination(categoryId, categoryName, 0, true)

                            // The page reads the filters current at the time it is created
                            adapter.addPage(ChannelPagerAdapter.PageItem(categoryName) {
                                CategoryMoviesFragment.newInstance(category, selectedFilters)
                            })
                        }
                    }

                    adapter.notifyDataSetChanged()

                    emitter.onComplete()
                }, { error ->
                    ApiError.fromThrowable(error).data.toast(context)
                    // The API error is shown to the user first; the Completable then fails with
                    // the original throwable.
                    emitter.onError(error)
                })

            disposable.addTo(disposables)
        }
    }

    private fun showFilterMenu() {
        // With filters set, a two-item dialog offers editing (index 0) or resetting (index 1);
        // with no filters the filter dialog opens directly.
        if (selectedFilters.isNotEmpty()) {
            val b = AlertDialog.Builder(requireActivity())
            b.setItems(arrayOf("Фильтр", "Сбросить")) { di, w ->
                when (w) {
                    0 -> {
                        FilterDialogFragment.newInstance(selectedFilters).show(
                            childFragmentManager, "filter"
                        )
                    }
                    1 -> {
                        // Posting an empty map, instead of clearing selectedFilters here, lets the
                        // bus subscription in onViewCreated apply the reset like any other filter
                        // change.
                        EventBus.post(FilterChangedEvent(hashMapOf()))
                    }
                }

                di.dismiss()
            }
            b.show()
        } else {
            FilterDialogFragment.newInstance(selectedFilters).show(
                childFragmentManager, "filter"
            )
        }
    }
}
