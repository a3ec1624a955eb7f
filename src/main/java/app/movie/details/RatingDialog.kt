/*
 * Shows a dialog where the user rates a movie with a star bar and submits the rating. newInstance
 * packs the movie and an optional starting rating into the arguments, and onViewCreated reads them
 * back, fills the views and wires up the bar and the button. The bar listener keeps the rating
 * field and the number label in step. The button posts that field to the API, broadcasts the reply
 * on EventBus and closes the dialog.
 */
package app.movie.details

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.Toast
import api.client.ApiError
import api.client.DataResponse
import app.binding.RatingItemBinding
import app.fragments.DisposableFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Movie
import uz.allplay.base.api.response.RatingResponse
import io.reactivex.rxkotlin.addTo
import com.jakewharton.rxbinding3.view.clicks
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.AppContainer as Singleton

class RatingDialog : DisposableFragment() {
    /**
     * Whole-star value that will be sent; it starts at the initial rating and is overwritten on
     * each bar change.
     */
    private var rating = 0
    private lateinit var binding :RatingItemBinding
    companion object Factory {

        fun newInstance(movie: Movie, allplayRating: Int?) = RatingDialog().apply {
            arguments = Bundle().apply {
                // The rating key is stored only when it is non-null, so a null rating reads back
                // as 0 and the dialog opens at zero stars.
                if(allplayRating != null) putInt("rating_allplay", allplayRating)
                putSerializable("movie",movie)
            }
        }
    }

    override fun getTheme(): Int {
        return R.style.AppCardDialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.add_rating_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = RatingItemBinding.bind(view)
        val ratingAllplay = requireArguments().getInt("rating_allplay")
        // Throws if the movie argument is missing, so the dialog must be built through
        // newInstance.
        val movie = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requireArguments().getSerializable("movie",
            Movie::class.java) else requireArguments().getSerializable("movie") as? Movie)!!
        binding.ratingStar.text = ratingAllplay.toString()
        binding.ratingBar.rating = ratingAllplay.toFloat()

        // Uses the localized title when the language is Russian and the original title for any
        // other language.
        binding.movieTitle.text = if(Singleton.language == "ru")  movie.title else movie.titleOrig
        binding.nameView.text = getString(R.string.rate)
        rating = ratingAllplay
        binding.ratingBar.setOnRatingBarChangeListener { ratingBar, fl, b -> onRatingChanged(ratingBar,fl,b) }
        binding.rateButton.clicks().subscribe { onRateClicked(movie,it) }.addTo(disposables)
    }

    private fun onRatingChanged(ratingBar: RatingBar, ratingFloat: Float, b: Boolean) {
       // Fractional bar values are truncated, so 3.5 stars is sent as 3.
       rating = ratingFloat.toInt()
        binding.ratingStar.text = rating.toString()
    }

    private fun onRateClicked(movie: Movie, p: Unit) {
        if(rating != -1) {
            // The reply is handled on the main thread because the callbacks update the UI, and the
            // subscription is added to disposables.
            AppContainer.apiService
                .postMovieRating(movie.id, rating)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({onRatingPosted(it)},{onRatingError(it)}).addTo(disposables)
        }
    }

    private fun onRatingError(it: Throwable) {
        it.printStackTrace()
        ApiError.showError(it, context)
    }

    private fun onRatingPosted(it: DataResponse<*>) {
        // A reply with no RatingResponse data stops here silently: nothing is broadcast and the
        // dialog stays open.
        val data = it.data as RatingResponse? ?: return
        EventBus.post(data)
        Toast.makeText(requireContext(),getString(R.string.thanks_for_the_rating),Toast.LENGTH_SHORT).show()
        dismiss()
    }
}
