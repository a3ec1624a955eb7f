/*
 * Shows a movie's comments in a Leanback browse screen: one row holds a single leave-comment card,
 * and another holds comments loaded page by page from the API. onCreate reads the movie from the
 * arguments, builds the adapters and calls setupRows, which adds the card row and starts the first
 * load. Selecting the last comment in its row calls loadComments for the next page, and isLoading
 * together with hasPages keeps requests from overlapping or running past the end. Posted comments
 * arrive through EventBus and are inserted at the front of the list as text.
 */
package app.comments

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import api.client.ApiError
import api.client.DataMetaCallback
import api.client.MetaResponse
import background.BackgroundLoader
import app.fragments.BrowseRealmFragment
import presenters.TextCardPresenter
import app.state.RowPagination
import uz.allplay.apptv.R
import uz.allplay.apptv.section.comments.SendCommentActivity
import uz.allplay.apptv.section.description.DescriptionActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.CommentPostedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.base.api.meta.CommentsMeta
import uz.allplay.base.api.model.Comment
import uz.allplay.base.api.model.Movie
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class CommentsFragment : BrowseRealmFragment() {
    /**
     * Backs the comment row; it is built in onCreate with CommentPresenter and grows with each
     * loaded page and each new post.
     */
    private var commentsAdapter: ArrayObjectAdapter? = null

    private lateinit var movie: Movie

    private var commentsPaging = RowPagination("comments", "Комментарии", 0, true)

    /**
     * Set while a request is in flight so that repeated end-of-list selections don't fire
     * duplicate page requests; both callbacks clear it.
     */
    private var isLoading = false

    private fun addComment(s: String) {
        // Inserts the posted text at index 0, where CommentPresenter wraps it in a Comment.
        // Because it is a String here, the click and end-of-list checks for Comment items skip it.
        commentsAdapter?.add(0, s)
    }

    private fun onEndReached() {
        loadComments()
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        val activity = activity ?: return

        val args = arguments ?: return

        commentsAdapter = ArrayObjectAdapter(CommentPresenter(activity))

        // The typed getSerializable overload exists only from API 33, so older versions cast
        // instead. The !! throws if the argument is missing or is not a Movie.
        movie = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getSerializable("movie", Movie::class.java)
        } else {
            args.getSerializable("movie") as? Movie
        })!!

        onItemViewClickedListener = CommentRowClickListener()
        onItemViewSelectedListener = CommentSelectionListener()

        // The rows adapter must exist before setupRows, which adds the first row to it and then
        // triggers loading.
        adapter = ArrayObjectAdapter(ListRowPresenter())

        setupRows()

        val imageUrl = movie.poster?.url_340x450

        if (imageUrl != null) {
            BackgroundLoader(activity).loadBackground(imageUrl)
        }

        // Delivered on the main thread because addComment changes the adapter behind the visible
        // row; the subscription is added to disposables.
        val disposable = EventBus.observe(CommentPostedEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { addComment(it.comment) }
        disposable.addTo(disposables)
    }

    private fun loadComments() {
        val activity = activity ?: return
        if (isLoading) return
        if (!commentsPaging.hasPages) {
            return
        }

        progressBarManager.show()
        isLoading = true

        // Requests the page after the last one recorded. Once a response carries pagination,
        // currentPage and hasPages are taken from the server.
        val page = commentsPaging.currentPage + 1

        AppContainer.Instance.apiService.getComments(movie.id, page, null)
            .enqueue(object : DataMetaCallback<ArrayList<Comment>, CommentsMeta>() {
                override fun onSuccess(apiSuccess: MetaResponse<ArrayList<Comment>, CommentsMeta>) {
                    isLoading = false
                    // isLoading is cleared before this early return, so a later call can still
                    // load after a dropped response.
                    if (isUnavailable) {
                        return
                    }
                    progressBarManager.hide()

                    val commentsResponse = apiSuccess.data ?: return
                    val metaResponse = apiSuccess.meta ?: return

                    // For each comment, ratedAs comes from the ratings map keyed by comment id.
                    // mark is looked up in movieRatings under userId_movieId, so user 12 on movie
                    // 345 uses "12_345", and it falls back to 0, which hides the score on the
                    // card. None of this runs when ratings is null.
                    metaResponse.ratings?.let { ratings ->
                        for (comment in commentsResponse) {
                            if (ratings.containsKey(comment.id)) {
                                val rating = ratings.getOrDefault(comment.id, null)
                                if (rating != null) {
                                    comment.ratedAs = rating
                                }
                            }

                            val mark = metaResponse.movieRatings?.get("${comment.user?.id}_${movie.id}")?.mark ?: 0
                            comment.mark = mark
                        }
                    }

                    // Comments are appended after the existing ones. The row itself is added to
                    // the screen only for page 1, because later pages fill the same adapter.
                    if (commentsResponse.size > 0) {
                        commentsAdapter?.addAll(
                            commentsAdapter!!.size(),
                            commentsResponse
                        )

                        if (page == 1) {
                            val header =
                                HeaderItem(0, getString(R.string.comments_to_movie))
                            val row = ListRow(header, commentsAdapter)
                            val rowsAdapter = adapter as ArrayObjectAdapter?
                            rowsAdapter?.add(row)
                        }
                    } else {
                        // An empty response adds a row titled with the nothing-found string over
                        // the same comments adapter.
                        val header =
                            HeaderItem(0, getString(R.string.nothing_found))
                        val rowsAdapter = adapter as ArrayObjectAdapter?
                        rowsAdapter?.add(
                            ListRow(header, commentsAdapter)
                        )
                    }

                    // Without pagination in the meta, the paging state stays unchanged and the
                    // same page is requested next time.
                    metaResponse.pagination?.let {
                        commentsPaging.hasPages = it.hasMorePages
                        commentsPaging.currentPage = it.currentPage
                    }

                    progressBarManager.hide()
                }

                override fun onError(apiError: ApiError) {
                    isLoading = false
                    if (isUnavailable) {
                        return
                    }

                    progressBarManager.hide()

                    // The error messages in apiError.data are flattened and shown one per line in
                    // a short toast.
                    Toast.makeText(activity, TextUtils
                        .join("\n", apiError.data.flatten()), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun setupRows() {
        val activity = activity ?: return
        title = movie.title
        headersState = 3
        isHeadersTransitionOnBackEnabled = true
        ContextCompat.getColor(activity, R.color.fastlane_background)
        // The leave-comment row holds a single string card; the click listener identifies it by
        // comparing its text with the same string resource.
        val gridItemPresenter = ArrayObjectAdapter(TextCardPresenter())
        gridItemPresenter.add(getString(R.string.leave_comment))
        val row =
            ListRow(HeaderItem(1, ""), gridItemPresenter)
        val rowsAdapter = adapter as ArrayObjectAdapter?
        rowsAdapter?.add(row)
        loadComments()
    }

    private inner class CommentRowClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            val context = activity ?: return

            // Comments open DescriptionActivity with both the movie and the comment, and the
            // leave-comment text opens SendCommentActivity with the movie. Other strings, such as
            // posted comments, do nothing.
            if (item is Comment) {
                val startIntent = Intent(context, DescriptionActivity::class.java).apply {
                    putExtra("movie", movie)
                    putExtra("comment", item)
                }

                context.startActivity(startIntent)
            }

            if (item is String) {
                if (item == getString(R.string.leave_comment)) {
                    val startIntent = Intent(context, SendCommentActivity::class.java)
                        .apply {
                            putExtra("movie", movie)
                        }

                    startActivity(startIntent)
                }
            }
        }
    }

    private inner class CommentSelectionListener : OnItemViewSelectedListener {
        override fun onItemSelected(
            itemViewHolder: Presenter.ViewHolder?,
            item: Any?,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Loads the next page when the last item of a comment row is selected: with 20 items,
            // selecting index 19 passes 19 >= 19.
            if (item is Comment && row is ListRow) {
                val listRow: ArrayObjectAdapter = row.adapter as ArrayObjectAdapter
                val index = listRow.indexOf(item)

                if (index >= listRow.size() - 1) {
                    onEndReached()
                }
            }
        }
    }

    companion object {
        /**
         * Stores the movie under "movie", the key that onCreate reads back.
         */
        fun newInstance(movie: Movie): CommentsFragment {
            val commentsFragment = CommentsFragment()
            val args = Bundle().apply {
                putSerializable("movie", movie)
            }

            commentsFragment.arguments = args

            return commentsFragment
        }
    }
}
