/*
 * Shows a filter dialog that fills its controls from a string map passed in the arguments and, on
 * OK, posts a new map holding only the choices that differ from the defaults. onCreateDialog reads
 * the map, ticks the checkboxes and builds the sort and quality spinners at once. It then starts
 * three API requests, and their success callbacks later fill and reveal the genre, year and
 * country spinners. Each list puts a default entry first (id 0, "0" or empty), and OK leaves that
 * entry out of the result. Reset posts an empty map, while Cancel posts nothing.
 */
package app.movie.details

import android.app.AlertDialog
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import api.client.DataCallback
import api.client.DataResponse
import app.binding.FilterFragmentBinding
import app.fragments.DisposableFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.FilterChangedEvent
import uz.allplay.base.api.model.GenericItem

class FilterDialogFragment : DisposableFragment() {

    /**
     * Set in onCreateDialog, so every setup and populate method, including the delayed API
     * callbacks, must run after that call or the lateinit access throws.
     */
    private lateinit var rootView: FilterFragmentBinding

    companion object Factory {

        /** The companion itself, for callers that name it "FACTORY". */

        val FACTORY: Factory get() = this

        /**
         * The map is stored as a Serializable under "params", the same key that onCreateDialog
         * reads back. Keys it reads are is_3d, is_free, is_multilang, is_has_subtitles, sort,
         * quality, genre, year and country.
         */
        fun newInstance(params: HashMap<String, String>): FilterDialogFragment {
            val bundle = Bundle().also {
                it.putSerializable("params", params)
            }
            return FilterDialogFragment().also { it.arguments = bundle }
        }

    }

    private fun loadCountries(params: HashMap<String, String>) {
        AppContainer.apiService.getCountries().enqueue(object : DataCallback<ArrayList<GenericItem>>() {

            override fun onSuccess(apiSuccess: DataResponse<ArrayList<GenericItem>>) {
                // The response arrives after onCreateDialog has returned, so this check runs
                // before getString and any view access.
                if (isUnavailable()) return
                val list = apiSuccess.data ?: return
                // A prepended id 0 entry makes position 0 mean "no country filter", and the OK
                // handler skips id 0.
                list.add(0, GenericItem(0, getString(R.string.all_countries)))
                populateCountries(list, params)
            }

        })
    }

    private fun populateCountries(list: ArrayList<GenericItem>, params: HashMap<String, String>) {
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list)
        rootView.countries.adapter = adapter
        rootView.countriesWrap.visibility = View.VISIBLE
        // Selects the preset country by id. For example, "5" scans the list and selects the item
        // whose id is 5. Because forEachIndexed is inline, return leaves populateCountries at the
        // first match. With no match the spinner stays at position 0, and a non-numeric value
        // makes toInt throw.
        params["country"]?.toInt()?.let {
            list.forEachIndexed { index, item: GenericItem ->
                if (item.id == it) {
                    rootView.countries.setSelection(index, true)
                    return
                }
            }
        }
    }

    private fun loadGenres(params: HashMap<String, String>) {
        AppContainer.apiService.getGenres().enqueue(object : DataCallback<ArrayList<GenericItem>>() {

            override fun onSuccess(apiSuccess: DataResponse<ArrayList<GenericItem>>) {
                if (isUnavailable()) return
                val list = apiSuccess.data ?: return
                list.add(0, GenericItem(0, getString(R.string.all_genres)))
                populateGenres(list, params)
            }

        })
    }

    private fun populateGenres(list: List<GenericItem>, params: HashMap<String, String>) {
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list)
        rootView.genres.adapter = adapter
        rootView.genresWrap.visibility = View.VISIBLE
        // Same id lookup as for countries, using the "genre" key.
        params["genre"]?.toInt()?.let {
            list.forEachIndexed { index, item ->
                if (item.id == it) {
                    rootView.genres.setSelection(index, true)
                    return
                }
            }
        }
    }

    private fun setupQualityFilter(params: HashMap<String, String>) {
        // The "0" entry is the default that OK never writes. Quality values are compared as raw
        // strings, so "hd" in params selects the HD row.
        val quality = arrayListOf(QualityItem("0", "Любое"))
        quality.addAll(
            arrayListOf(
                QualityItem("sd", "SD"),
                QualityItem("hd", "HD"),
                QualityItem("fullhd", "FullHD"),
                QualityItem("4k", "UHD 4K")
            )
        )
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, quality)
        rootView.quality.adapter = adapter
        params["quality"]?.let {
            quality.forEachIndexed { index, item ->
                if (item.id == it) {
                    rootView.quality.setSelection(index, true)
                    return
                }
            }
        }
    }

    /**
     * toString returns only the name because ArrayAdapter shows each item's toString in text1.
     */
    data class SortItem(
        val id: String,
        val name: String
    ) {
        override fun toString(): String {
            return name
        }
    }

    data class QualityItem(
        val id: String,
        val name: String
    ) {
        override fun toString(): String {
            return name
        }
    }

    private fun setupSortFilter(params: HashMap<String, String>) {
        // Ids are "field,direction" strings that go unchanged into the "sort" key. The empty id
        // means no sort and is never posted.
        val list = listOf(
            SortItem("", getString(R.string.not_selected)),
            SortItem("rating_imdb,desc", getString(R.string.sort_imdb)),
            SortItem("rating_kinopoisk,desc", getString(R.string.sort_kinopoisk)),
            SortItem("rating_allplay,desc", getString(R.string.sort_allplay))
        )
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list)
        rootView.sort.adapter = adapter
        params["sort"]?.let {
            list.forEachIndexed { index, item ->
                if (item.id == it) {
                    rootView.sort.setSelection(index)
                    return
                }
            }
        }
    }

    private fun loadYears(params: HashMap<String, String>) {
        AppContainer.apiService.getYears().enqueue(object : DataCallback<ArrayList<GenericItem>>() {

            override fun onSuccess(apiSuccess: DataResponse<ArrayList<GenericItem>>) {
                if (isUnavailable()) return
                val list = apiSuccess.data ?: return
                list.add(0, GenericItem(0, getString(R.string.all_years)))
                populateYears(list, params)
            }

        })
    }

    private fun populateYears(list: List<GenericItem>, params: HashMap<String, String>) {
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, android.R.id.text1, list)
        rootView.years.adapter = adapter
        rootView.yearsWrap.visibility = View.VISIBLE
        // Same id lookup as for genres, using the "year" key; years are matched by item id, not by
        // list position.
        params["year"]?.toInt()?.let {
            list.forEachIndexed { index, item ->
                if (item.id == it) {
                    rootView.years.setSelection(index, true)
                    return
                }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        rootView = FilterFragmentBinding.inflate(LayoutInflater.from(context))
        // API 33 and later use the typed getSerializable, while older versions use the deprecated
        // form with a safe cast. A missing "params" entry makes !! throw. The unchecked cast
        // relies on newInstance having stored a String-to-String map.
        @Suppress("UNCHECKED_CAST")
        val params = requireArguments().let {
            if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("params", HashMap::class.java)
            } else {
                @Suppress("DEPRECATION")
                it.getSerializable("params") as? HashMap<*, *>
            }
        }!! as HashMap<String, String>
        // A box is ticked only when its value is exactly "1"; any other value or no key leaves it
        // unticked.
        rootView.is3d.isChecked = params["is_3d"] == "1"
        rootView.isFree.isChecked = params["is_free"] == "1"
        rootView.isMultilang.isChecked = params["is_multilang"] == "1"
        rootView.isHasSubtitles.isChecked = params["is_has_subtitles"] == "1"

        // The sort and quality spinners are filled before returning. The load calls only enqueue
        // requests, so the dialog can open with the other three spinners still hidden.
        setupSortFilter(params)
        loadGenres(params)
        loadYears(params)
        loadCountries(params)
        setupQualityFilter(params)

        // The themed wrapper styles the dialog built by AlertDialog.Builder.
        val builder = AlertDialog.Builder(ContextThemeWrapper(requireActivity(), R.style.AppTrackDialog))
        builder.setTitle(R.string.filter)
            .setPositiveButton(R.string.ok) { _, _ ->
                val newParams = hashMapOf<String, String>()
                if (rootView.is3d.isChecked) {
                    newParams["is_3d"] = "1"
                }
                if (rootView.isFree.isChecked) {
                    newParams["is_free"] = "1"
                }
                if (rootView.isMultilang.isChecked) {
                    newParams["is_multilang"] = "1"
                }
                if (rootView.isHasSubtitles.isChecked) {
                    newParams["is_has_subtitles"] = "1"
                }
                // A hard cast works because the sort list is set up synchronously and is never
                // empty. Genre, year and country use as? because their spinners have no adapter
                // until their request succeeds, so selectedItem is null and the key is left out.
                val sort = rootView.sort.selectedItem as SortItem
                if (sort.id != "") {
                    newParams["sort"] = sort.id
                }
                val quality = rootView.quality.selectedItem as? QualityItem
                quality?.let {
                    if (it.id != "0") {
                        newParams["quality"] = it.id
                    }
                }
                val genre = rootView.genres.selectedItem as? GenericItem
                genre?.let {
                    if (it.id != 0) {
                        newParams["genre"] = it.id.toString()
                    }
                }
                val year = rootView.years.selectedItem as? GenericItem
                year?.let {
                    if (it.id != 0) {
                        newParams["year"] = it.id.toString()
                    }
                }
                val country = rootView.countries.selectedItem as? GenericItem
                country?.let {
                    if (it.id != 0) {
                        newParams["country"] = it.id.toString()
                    }
                }
                // Listeners receive the complete replacement filter map, not a change to the
                // previous one.
                EventBus.post(FilterChangedEvent(newParams))
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setNeutralButton(R.string.reset) { _, _ ->
                EventBus.post(FilterChangedEvent(hashMapOf()))
            }
        // The binding root is the dialog content, so the views read in the button handlers are the
        // same ones filled above.
        builder.setView(rootView.root)
        return builder.create()
    }
}
