package app.movie.details

import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.leanback.widget.DetailsOverviewLogoPresenter
import androidx.leanback.widget.DetailsOverviewRow
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import app.util.UiUtils

import uz.allplay.apptv.R
import uz.allplay.base.api.model.Movie

/**
 * Full-width details presenter that adds its own horizontal row of rating badges and an optional
 * info text above the actions, and shifts the logo vertically as the row changes state; the row
 * and badge views live in fields, so one set of them is kept per presenter instance.
 */
class MovieDetailsPresenter2(detailsPresenter: Presenter, logoPresenter: DetailsOverviewLogoPresenter) :
    FullWidthDetailsOverviewRowPresenter(detailsPresenter, logoPresenter) {
    /**
     * Rating views are created once, with each badge added to actionsLayout only when its rating
     * is shown; they are reused across binds and never rebuilt except the allplay view in
     * updateRating.
     */
    private var kinopoiskView: TextView? = null
    private var imdbView: TextView? = null
    private var allplayView: TextView? = null
    /**
     * Stays null until the first onBindRowViewHolder; setInfoText, clearInfoText and updateRating
     * do nothing useful before then, and addAllplayRating throws.
     */
    private var actionsLayout: LinearLayout? = null
    private var infoView: TextView? = null
    /**
     * Last state seen by onLayoutLogo; starts at 1 to match the initial state below, so the first
     * layout in state 1 does not move the logo.
     */
    private var previousState = 1

    init {
        // Rows start in state 1, the same value previousState assumes.
        setInitialState(1)
    }

    override fun onLayoutLogo(viewHolder: FullWidthDetailsOverviewRowPresenter.ViewHolder, viewState: Int, transition: Boolean) {
        super.onLayoutLogo(viewHolder, viewState, transition)
        // The logo view must exist and carry margin layout params, or the cast below throws.
        val viewGroup = viewHolder.logoViewHolder?.view
        val logoParams =
            viewGroup?.layoutParams as ViewGroup.MarginLayoutParams
        logoParams.marginStart =
            viewGroup.resources.getDimensionPixelSize(R.dimen.lb_details_v2_logo_margin_start)
        // Centres the logo on the bottom edge of the blank area: for a blank height of 160px and a
        // logo 120px high, the top margin is 160 - 60 = 100px.
        val logoTopMargin = viewGroup.resources.getDimensionPixelSize(R.dimen.lb_details_v2_blank_height) - (logoParams.height / 2)
        logoParams.topMargin = logoTopMargin

        // Distance the logo travels between states, e.g. actions 56px + description margin 24px +
        // 120 * 2 / 3 = 80px gives 160px; integer division drops any fraction of the logo term.
        val delta =
            viewGroup.resources.getDimensionPixelSize(R.dimen.lb_details_v2_actions_height) +
                viewGroup.resources.getDimensionPixelSize(R.dimen.lb_details_v2_description_margin_top) +
                (logoParams.height * 2 / 3)

        // Shift the logo down when entering state 0 from state 1, and up when leaving state 0
        when (viewHolder.state) {
            // translationYBy is relative, so shifts add up; pairing each move with previousState
            // keeps every downward shift matched by one upward shift, and entering 0 from any
            // state other than 1 leaves the logo where it is.
            0 -> if (previousState == 1) {
                viewGroup.animate().translationYBy(delta.toFloat())
            }
            1 -> if (previousState == 0) {
                viewGroup.animate().translationYBy(-delta.toFloat())
            }
            else -> if (previousState == 0) {
                viewGroup.animate().translationYBy(-delta.toFloat())
            }
        }
        // Must be recorded after the when, so the next call compares against this layout's state.
        previousState = viewHolder.state
        // Reassigning the params is what makes the changed start and top margins take effect.
        viewGroup.layoutParams = logoParams
    }


    /**
     * Builds the info view lazily on the first call and inserts it ahead of the rating badges;
     * later calls only swap the text. Returns silently while actionsLayout is null.
     */
    fun setInfoText(info: String) {
        if (infoView == null) {
            val context = actionsLayout?.context ?: return
            infoView = TextView(context)
            val sideMargin = UiUtils.dpToPx(context, 10f)
            val spacing = UiUtils.dpToPx(context, 16f)
            infoView?.textSize = 16f
            infoView?.setTextColor(Color.WHITE)
            infoView?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                // 16dp before the text and 20dp after it, separating it from the first badge.
                setMargins(
                    spacing,
                    0,
                    sideMargin + sideMargin,
                    0
                )
            }
            infoView?.text = info
            actionsLayout?.addView(infoView, 0)
            // The row may still be gone if no rating was shown, so adding text must reveal it.
            actionsLayout?.visibility = View.VISIBLE
        } else {
            infoView?.text = info
        }
    }

    /**
     * Dropping the reference makes the next setInfoText create and insert a fresh view; the row
     * itself is left visible even if nothing remains in it.
     */
    fun clearInfoText() {
        actionsLayout?.removeView(infoView)
        infoView = null
    }

    /**
     * Creates the allplay badge only when allplayView is null, so a second call does nothing
     * unless the field was cleared first, as updateRating does. Requires actionsLayout to be set,
     * or the !! throws.
     */
    fun addAllplayRating(movie: Movie) {
        val sideMargin = UiUtils.dpToPx(actionsLayout!!.context, 10f)
        val spacing = UiUtils.dpToPx(actionsLayout!!.context, 4f)

        if (allplayView == null) {
            allplayView = TextView(actionsLayout!!.context)

            allplayView?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, 0, sideMargin, 0)
            }

            allplayView?.compoundDrawablePadding = spacing

            val drawable = VectorDrawableCompat.create(
                actionsLayout!!.context.resources,
                R.drawable.ic_allplay,
                actionsLayout!!.context.theme
            )

            allplayView?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)

            // A zero allplay rating counts as none, unlike the IMDb and Kinopoisk badges where
            // only null hides the badge.
            if (movie.ratingAllplay != null && movie.ratingAllplay != 0.0) {
                allplayView?.setTextColor(
                    ContextCompat.getColor(
                        actionsLayout!!.context,
                        when {
                            // Colour bands: 7.0 and above is good, 5.0 up to 7.0 is normal, lower
                            // is bad; 6.4 gives rating_normal.
                            movie.ratingAllplay!! >= 7.0 -> R.color.rating_good
                            movie.ratingAllplay!! >= 5.0 -> R.color.rating_normal
                            else -> R.color.rating_bad
                        }
                    )
                )

                val count = movie.ratingCountAllplay
                val countText = when {
                    // Counts above 1000 are shown in whole thousands with the suffix К: 25400
                    // gives " (25К)", while exactly 1000 gives " (1000)". A null or non-positive
                    // count adds nothing.
                    count != null && count > 0 -> if (count > 1000) " (${count / 1000}К)" else " ($count)"
                    else -> ""
                }

                val style = StyleSpan(Typeface.BOLD)
                val relative = RelativeSizeSpan(0.8f)
                val spannable = SpannableStringBuilder()

                // The Double is printed as is, so 8.0 shows as "8.0" and 7.25 as "7.25".
                spannable.append("${movie.ratingAllplay}")
                // Applied before the count is appended, so the range 0..length is the rating
                // digits only.
                spannable.setSpan(
                    style,
                    0,
                    spannable.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                spannable.append(countText)
                // Covers just the appended count; when countText is empty the span has zero
                // length.
                spannable.setSpan(
                    relative,
                    spannable.length - countText.length,
                    spannable.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )

                allplayView?.text = spannable
                allplayView?.visibility = View.VISIBLE
                // Appends after any views already present, so at first bind it comes before the
                // IMDb and Kinopoisk badges.
                actionsLayout?.addView(allplayView)
                actionsLayout?.visibility = View.VISIBLE
            } else {
                // The hidden view is never attached, which updateRating relies on when it checks
                // the parent.
                allplayView?.visibility = View.GONE
            }
        }
    }

    /**
     * Shows the movie's new rating of the app's own users and its count: the old view is dropped and built anew by
     * addAllplayRating, in its place after the info text. Does nothing before the first bind.
     */
    fun updateRating(movie: Movie) {
        val layout = actionsLayout ?: return
        layout.removeView(allplayView)
        allplayView = null
        addAllplayRating(movie)
        // Only an attached view is moved; indexOfChild returns -1 when infoView is null or not in
        // the row, so the badge then goes to index 0.
        allplayView?.takeIf { it.parent == layout }?.let {
            layout.removeView(it)
            layout.addView(it, layout.indexOfChild(infoView) + 1)
        }
    }

    /**
     * The row and badges are built only on the first bind of this presenter; later binds just
     * reapply the two background colours, and their ratings stay those of the first movie unless
     * updateRating refreshes the allplay one.
     */
    override fun onBindRowViewHolder(vh: RowPresenter.ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)

        // Assumes the holder comes from this presenter and the item is a DetailsOverviewRow
        // holding a Movie; anything else throws ClassCastException.
        val vdvh = vh as FullWidthDetailsOverviewRowPresenter.ViewHolder
        vdvh.overviewView.apply {
            setBackgroundColor(this@MovieDetailsPresenter2.backgroundColor)
            // The rating row is inserted into the grandparent of actionsRow, not the actions row
            // itself.
            val root = vdvh.actionsRow.parent.parent as ViewGroup
            val detailsRow = item as DetailsOverviewRow

            val movie = detailsRow.item as Movie

            val spacing = UiUtils.dpToPx(context, 4f)
            val sideMargin = UiUtils.dpToPx(context, 10f)
            val offsetMargin = UiUtils.dpToPx(context, 20f)


            if (actionsLayout == null) {
                actionsLayout = LinearLayout(context).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Start margin is 40dp plus the actions row's own left margin, or plus 0
                        // when its params carry no margins; top and bottom get 10dp.
                        setMargins(offsetMargin * 2 + ((vdvh.actionsRow.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin
                            ?: 0), sideMargin, 0, sideMargin)
                    }
                }

                addAllplayRating(movie)

                // No layout params are set, so the LinearLayout supplies its defaults when the
                // view is added, giving no margin between it and the allplay badge.
                if (imdbView == null) {
                    imdbView = TextView(context).apply {
                        compoundDrawablePadding = spacing
                        val drawable = VectorDrawableCompat.create(
                            context.resources,
                            R.drawable.ic_imdb,
                            context.theme
                        )
                        setCompoundDrawablesWithIntrinsicBounds(
                            drawable, null, null, null
                        )
                    }
                    // Only null hides this badge; a 0.0 rating is still shown, in the bad colour.
                    if (movie.ratingImdb != null) {
                        imdbView?.setTextColor(
                            ContextCompat.getColor(context, when {
                                movie.ratingImdb!! >= 7.0 -> R.color.rating_good
                                movie.ratingImdb!! >= 5.0 -> R.color.rating_normal
                                else -> R.color.rating_bad
                            })
                        )

                        val count = movie.ratingCountImdb
                        val countText = when {
                            count != null && count > 0 -> if (count > 1000) " (${count / 1000}К)" else " ($count)"
                            else -> ""
                        }

                        val style = StyleSpan(Typeface.BOLD)
                        val relative = RelativeSizeSpan(0.8f)
                        val spannable = SpannableStringBuilder()

                        spannable.append("${movie.ratingImdb}")
                        spannable.setSpan(
                            style,
                            0,
                            spannable.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        spannable.append(countText)
                        spannable.setSpan(
                            relative,
                            spannable.length - countText.length,
                            spannable.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )

                        imdbView?.text = spannable
                        imdbView?.visibility = View.VISIBLE
                        actionsLayout!!.addView(imdbView)
                    } else {
                        imdbView?.visibility = View.GONE
                    }
                }
                // This badge gets a 10dp start margin and twice the drawable padding of the other
                // two.
                if (kinopoiskView == null) {
                    kinopoiskView = TextView(context).apply {
                        layoutParams =
                            LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ).apply { setMargins(sideMargin, 0, 0, 0) }
                        compoundDrawablePadding = spacing + spacing
                        val drawable =
                            VectorDrawableCompat.create(
                            context.resources,
                            R.drawable.ic_kinopoisk,
                            context.theme
                        )
                        setCompoundDrawablesWithIntrinsicBounds(
                            drawable, null, null, null
                        )
                    }
                    if (movie.ratingKp != null) {
                        kinopoiskView?.setTextColor(
                            ContextCompat.getColor(context, when {
                                movie.ratingKp!! >= 7.0 -> R.color.rating_good
                                movie.ratingKp!! >= 5.0 -> R.color.rating_normal
                                else -> R.color.rating_bad
                            })
                        )

                        val count = movie.ratingCountKp
                        val countText = when {
                            count != null && count > 0 -> if (count > 1000) " (${count / 1000}К)" else " ($count)"
                            else -> ""
                        }

                        val style = StyleSpan(Typeface.BOLD)
                        val relative = RelativeSizeSpan(0.8f)
                        val spannable = SpannableStringBuilder()

                        spannable.append("${movie.ratingKp}")
                        spannable.setSpan(
                            style,
                            0,
                            spannable.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        spannable.append(countText)
                        spannable.setSpan(
                            relative,
                            spannable.length - countText.length,
                            spannable.length,
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )

                        kinopoiskView?.text = spannable
                        kinopoiskView?.visibility = View.VISIBLE
                        actionsLayout!!.addView(kinopoiskView)

                    } else {
                        kinopoiskView?.visibility = View.GONE
                    }
                }
                // Hidden rating views are never added. The row is always inserted, but gone until at least
                // one rating is shown. Index 0 places it first in the grandparent of actionsRow.
                if (actionsLayout?.childCount != 0) {
                    root.addView(actionsLayout, 0)
                }
                // When the branch above has already added the layout its parent is set, so the
                // layout is added to root only once.
                if (actionsLayout?.parent == null) {
                    actionsLayout?.visibility = View.GONE
                    root.addView(actionsLayout, 0)
                }
            }

            // Reapplied on every bind, after the superclass has set up the overview view.
            findViewById<View>(R.id.details_overview_actions_background)?.setBackgroundColor(
                this@MovieDetailsPresenter2.actionsBackgroundColor
            )
        }
    }

}
