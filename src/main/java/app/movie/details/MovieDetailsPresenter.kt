/*
 * Binds a Movie into the vh_details layout for a Leanback row. onCreateViewHolder inflates the
 * layout, and the inner ViewHolder fills each label from the movie, hiding labels whose value is
 * missing. onBindViewHolder ignores items that are not Movie. The read-more button opens
 * DescriptionActivity with the movie and backgroundColor. The click reads backgroundColor from the
 * presenter at that moment, so a color set after binding still reaches the activity.
 */
package app.movie.details

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import app.binding.MovieDetailBinding
import uz.allplay.apptv.R
import uz.allplay.apptv.section.description.DescriptionActivity
import uz.allplay.base.api.model.Movie

/**
 * Shows a movie's title, languages, duration, ratings, genres, countries and description.
 */
class MovieDetailsPresenter(val context: Context)
    : Presenter() {

    /**
     * Defaults to 0 until the owner sets it; it is sent as the bg_color_int extra.
     */
    var backgroundColor: Int = 0

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any) {
        if (item is Movie) {
            val vh = viewHolder as ViewHolder
            vh.bind(item)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup): Presenter.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        val view = layoutInflater.inflate(R.layout.vh_details, parent, false)
        return ViewHolder(view)
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder) {

    }

    /**
     * Inner, so bind can use the presenter's context and backgroundColor.
     */
    inner class ViewHolder(itemView: View) : Presenter.ViewHolder(itemView) {

        private val binding = MovieDetailBinding.bind(itemView)

        fun bind(movie: Movie) {
            binding.nameLabel.text = movie.title
            if (!TextUtils.isEmpty(movie.titleOrig)) {
                // The leading space and parentheses let this label follow the title, e.g. "
                // (Original Title)".
                binding.originalLabel.text = " (${movie.titleOrig})"
            } else {
                binding.originalLabel.visibility = View.GONE
            }

            movie.langs?.let {
                if (it.isNotEmpty()) {
                    binding.langsLabel.visibility = View.VISIBLE
                    binding.langsLabel.text = TextUtils.join(", ", it)
                }
            }

            if (movie.duration != 0) {
                // Integer division by 60 drops the remainder: 5400 gives 90, and 5459 also gives
                // 90.
                binding.duration.text = context.getString(R.string.duration, movie.duration / 60)
            } else {
                binding.duration.visibility = View.GONE
            }

            if (movie.age != null && movie.age != 0) {
                // An age of 16 shows as "16+"; null and 0 both hide the label.
                binding.age.text = "${movie.age}+"
            } else {
                binding.age.visibility = View.GONE
            }

            val genres = movie.genres

            if (genres != null && genres.size > 0) {
                // Each genre uses its localized name and falls back to the plain name when that is
                // null.
                binding.genreLabel.text = TextUtils.join(", ", genres.map {
                    it.localizedName ?: it.name
                })
            } else {
                binding.genreLabel.visibility = View.GONE
            }

            val countries = (movie.countries?.map {
                it.localizedName ?: it.name
            })

            var countriesLabel = if (countries != null) TextUtils.join(", ", countries) else ""
            // The year follows a comma only when some country text exists. Null or empty countries
            // give just the year; countries A and B give "A, B, <year>".
            countriesLabel += if (countriesLabel == "") movie.year.toString() else ", ${movie.year}"

            binding.countryAndYearLabel.text = countriesLabel

            if (movie.ratingKp != null) {
                val ratingCount = movie.ratingCountKp
                val ctd = when {
                    // Counts above 1000 show in whole thousands with the К suffix, so 25400
                    // becomes " (25К)", while exactly 1000 stays " (1000)". A null or zero count
                    // adds nothing.
                    ratingCount != null && ratingCount > 0 -> {
                        " (${if (ratingCount > 1000) "${ratingCount / 1000}К" else ratingCount})"
                    }
                    else -> {
                        ""
                    }
                }

                // "%.1f" rounds to one decimal in the default locale, so 7.46 becomes "7.5", and
                // the separator may be a comma.
                binding.kpLabel.text = context.resources.getString(
                    R.string.kinopoisk,
                    ("%.1f".format(movie.ratingKp) + ctd)
                )

                binding.kpLabel.visibility = View.VISIBLE
            } else {
                binding.kpLabel.visibility = View.GONE
            }

            if (movie.ratingImdb != null) {
                val ratingCount = movie.ratingCountImdb
                // Same count formatting as for ratingKp above.
                val ctd = if (ratingCount != null && ratingCount > 0) {
                    " (${if (ratingCount > 1000) "${ratingCount / 1000}К" else ratingCount})"
                } else {
                    ""
                }

                binding.imdbLabel.text = context.resources.getString(
                    R.string.imdb,
                    ("%.1f".format(movie.ratingImdb) + ctd)
                )

                binding.imdbLabel.visibility = View.VISIBLE
            } else {
                binding.imdbLabel.visibility = View.GONE
            }

            // localizedDescription is used whenever it is not null.
            binding.descriptionLabel.text = movie.localizedDescription ?: movie.description

            binding.readMoreButton.text = context.resources.getString(R.string.read_more)

            binding.readMoreButton.setOnClickListener {
                val intent = Intent(context, DescriptionActivity::class.java).apply {
                    putExtra("movie", movie)
                    putExtra("bg_color_int", backgroundColor)
                }
                context.startActivity(intent)
            }
        }
    }
}
