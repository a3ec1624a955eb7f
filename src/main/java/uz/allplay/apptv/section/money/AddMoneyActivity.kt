/*
 * Shows a loading state, fetches the current user through the billing repository and, once the
 * user arrives, opens a guided payment-methods step built from that user. Any failure closes the
 * screen instead. onCreate starts the only load, and its callbacks run on the main thread while
 * the subscription is held in disposables.
 */
package uz.allplay.apptv.section.money

import android.content.Context
import android.content.Intent
import android.os.Bundle
import api.client.ApiError
import app.fragments.BaseScreenSaverActivity
import app.fragments.GuidedStepFragment
import app.fragments.UserSession
import app.payment.PaymentMethodsFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.UserMe

class AddMoneyActivity : BaseScreenSaverActivity() {

    companion object Launcher{
        fun start(context: Context?) {
            // A null context makes this a no-op.
            if (context == null) return
            val intent = Intent(context, AddMoneyActivity::class.java)
            context.startActivity(intent)
        }
    }

    private fun loadUser(){
        getHolder().showLoading()
        AppContainer.instance.billingRepository.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onUserLoaded(it)
            },{
                onUserLoadFailed(it)
            })
            .addTo(disposables)
    }

    private fun onUserLoaded(user: UserMe){
        getHolder().hideLoading()
        GuidedStepFragment
            .addGuidedStep(this,
                PaymentMethodsFragment.newInstance(user),
                android.R.id.content)
    }

    private fun onUserLoadFailed(e: Throwable){
        getHolder().hideLoading()
        finish()
        // A missing session token closes the screen without a toast; every other error is
        // converted to an ApiError and its data is shown as a toast.
        if (e is UserSession.NoTokenException) return
        ApiError.fromThrowable(e).data.toast(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUser()
    }
}
