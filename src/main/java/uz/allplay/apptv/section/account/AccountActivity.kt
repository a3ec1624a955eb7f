/*
 * Shows a progress bar while the current user is loaded. On success it places a ProfileFragment
 * guided step over the content, and on failure it shows an API error toast.
 */
package uz.allplay.apptv.section.account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import addcard.ProfileFragment
import api.client.ApiError
import app.binding.LoaderActivityBinding
import app.fragments.GuidedStepFragment
import app.fragments.BaseScreenSaverActivity
import app.fragments.UserSession
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.UserMe

class AccountActivity : BaseScreenSaverActivity() {

    private lateinit var binding: LoaderActivityBinding

    private fun loadAccount() {
        binding.progressBar.animate()

        AppContainer.userProvider.getUser(true).observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                onAccountLoaded(user)
            }, { e ->
                onAccountError(e)
            })
            .addTo(disposables)
    }

    private fun onAccountLoaded(user: UserMe) {
        binding.progressBar.visibility = View.GONE
        // ProfileFragment is created without arguments, so the loaded user is passed by storing it
        // as the "user" extra on this activity's intent.
        intent.putExtra("user", user)
        GuidedStepFragment.addGuidedStep(this, ProfileFragment.newInstance(), android.R.id.content)
    }

    private fun onAccountError(e: Throwable) {
        binding.progressBar.visibility = View.GONE
        // A missing token ends silently, with only the progress bar hidden and no fragment or
        // toast shown.
        if (e is UserSession.NoTokenException) return
        ApiError.fromThrowable(e).data.toast(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoaderActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)

        loadAccount()
    }

    companion object {
        fun start(context: Context?) {
            // A null context, such as the activity of a detached fragment, is ignored.
            if (context == null) return
            context.startActivity(Intent(context, AccountActivity::class.java))
        }
    }
}
