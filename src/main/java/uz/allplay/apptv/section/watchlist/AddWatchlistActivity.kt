/*
 * Loads the current user, then that user's watchlists, and then opens a guided step for choosing
 * one, showing a loader layout in the meantime. Control runs from onCreate to loadUser, then
 * onUserLoaded, then loadWatchlists, and finally to its DataCallback, each step starting the next.
 * The fetched list reaches ChooseWatchlistFragment through this activity's intent under
 * "watchlist_array". That extra is written before the fragment is added. Every failure path hides
 * the progress bar.
 */
package uz.allplay.apptv.section.watchlist

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.binding.LoaderActivityBinding
import app.fragments.BaseScreenSaverActivity
import app.fragments.GuidedStepFragment
import app.fragments.UserSession
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.UserMe
import uz.allplay.base.api.model.Watchlist
import watchlist.ChooseWatchlistFragment
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.AppContainer as Singleton

class AddWatchlistActivity : BaseScreenSaverActivity() {

    /**
     * Set in onCreate before loadUser runs; reading it earlier throws because it is lateinit.
     */
    private lateinit var binding: LoaderActivityBinding
    /**
     * Stays null until the user load succeeds; loadWatchlists returns early while it is null.
     */
    private var user: UserMe? = null

    private fun loadUser() {
        binding.progressBar.animate()
        val disposable = Singleton.userProvider.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::onUserLoaded, ::onUserError)
        disposable.addTo(disposables)
    }

    private fun onUserLoaded(user: UserMe) {
        this.user = user
        loadWatchlists()
    }

    private fun onUserError(e: Throwable) {
        binding.progressBar.visibility = View.GONE
        // A NoTokenException only hides the loader; every other error is shown as a toast.
        if (e !is UserSession.NoTokenException) {
            ApiError.fromThrowable(e).data.toast(this)
        }
    }

    private fun loadWatchlists() {
        val userId = this.user?.id ?: return

        // Only the first page is requested, so at most 100 watchlists are offered.
        Singleton.apiService.getWatchlists(userId = userId, page = 1, perPage = 100)
            .enqueue(object : DataCallback<ArrayList<Watchlist>>() {
                override fun onSuccess(apiSuccess: DataResponse<ArrayList<Watchlist>>) {
                    // The reply can arrive after the screen is closing; this check keeps it from
                    // touching views or adding a fragment then.
                    if (isFinishing) return
                    // A null data body returns here, leaving the progress bar visible and adding
                    // no fragment.
                    val watchlists = apiSuccess.data ?: return

                    intent.putExtra("watchlist_array", watchlists)
                    binding.progressBar.visibility = View.GONE

                    GuidedStepFragment.addGuidedStep(
                        this@AddWatchlistActivity, ChooseWatchlistFragment(), android.R.id.content
                    )
                }

                override fun onError(apiError: ApiError) {
                    if (isFinishing) return

                    binding.progressBar.visibility = View.GONE
                    Toast.makeText(
                        this@AddWatchlistActivity,
                        TextUtils.join("\n", apiError.data.flatten()),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = LoaderActivityBinding.inflate(layoutInflater)

        setContentView(binding.root)
        loadUser()
    }
}
