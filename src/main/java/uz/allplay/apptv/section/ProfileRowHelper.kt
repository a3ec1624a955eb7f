/*
 * Builds a Leanback row of text cards in a browse fragment. When a user can be loaded the row
 * offers account actions, and otherwise it shows a single login entry. A click on a card opens the
 * matching screen. The row is rebuilt from scratch on creation and whenever the event bus reports
 * an auth change or a login event. All subscriptions share one CompositeDisposable that is
 * disposed when the fragment is destroyed, and click routing works only because the cards are the
 * same localized strings the row was filled with.
 */
package uz.allplay.apptv.section

import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import app.fragments.BrowseRealmFragment
import app.fragments.UserSession
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.SerialDisposable
import io.reactivex.rxkotlin.addTo
import presenters.TextCardPresenter
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.AccountActivity
import uz.allplay.apptv.section.account.BuySubscriptionActivity
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.auth.LogoutActivity
import uz.allplay.apptv.section.devices.DevicesActivity
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.section.voucher.VoucherActivity
import uz.allplay.apptv.util.AuthChangedEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.LoginEvent
import uz.allplay.base.api.model.UserMe

class ProfileRowHelper(
    private val userProvider: UserSession,
    private val fragment: BrowseRealmFragment
) {

    /**
     * Holds plain strings, not model objects, and onItemClicked identifies a card only by its
     * text.
     */
    private val rowAdapter = ArrayObjectAdapter(TextCardPresenter())
    private val disposables = CompositeDisposable()
    /**
     * set() disposes the previous user request, so if a refresh starts before the last one
     * finished, only the newest result fills the row.
     */
    private val userRequest = SerialDisposable()

    init {
        EventBus.observe(AuthChangedEvent::class.java).subscribe {
            onUserUpdated(it)
        }.addTo(disposables)

        EventBus.observe(LoginEvent::class.java).subscribe {
            onSettingsUpdated(it)
        }.addTo(disposables)

        // On fragment destroy, event subscriptions and pending user requests are disposed, and the
        // helper cannot be reused for that fragment afterwards.
        fragment.lifecycle.addObserver(object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy(source: LifecycleOwner) {
                disposables.dispose()
            }
        })

        (fragment.adapter as ArrayObjectAdapter?)?.add(ListRow(HeaderItem(fragment.getString(R.string.more_settings)), rowAdapter))

        // If the fragment's adapter is null the row is never added to the screen, but this call
        // still fills rowAdapter.
        updateRow2()
    }

    private fun onUserUpdated(event: AuthChangedEvent) {
        updateRow2()
    }

    private fun onSettingsUpdated(event: LoginEvent) {
        updateRow2()
    }

    /**
     * Clearing comes first, so the row stays empty until getUser emits, and any error from
     * getUser, not only a missing login, leaves just the login card.
     */
    private fun updateRow2() {
        rowAdapter.clear()
        userProvider.getUser()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ user ->
                showLoggedInRows(user)
            }, { error ->
                showLoginRow(error)
            }).addTo(disposables)
            .let { userRequest.set(it) }
    }

    /**
     * Adds seven cards in display order, and the user value itself is never read.
     */
    private fun showLoggedInRows(user: UserMe) {
        rowAdapter.add(fragment.getString(R.string.my_account))
        rowAdapter.add(fragment.getString(R.string.add_money))
        rowAdapter.add(fragment.getString(R.string.your_subscriptions))
        rowAdapter.add(fragment.getString(R.string.go_to_packages))
        rowAdapter.add(fragment.getString(R.string.voucher))
        rowAdapter.add(fragment.getString(R.string.your_devices))
        rowAdapter.add(fragment.getString(R.string.personal_logout))
    }

    private fun showLoginRow(e: Throwable) {
        rowAdapter.add(fragment.getString(R.string.personal_login))
    }

    /**
     * Non-String items are ignored, and a String matching none of the labels is only shown as a
     * toast.
     */
    fun onItemClicked(item: Any) {
        if (item is String) {
            // Labels are tested with contains in this order, so a card whose text includes two
            // labels opens the screen of the first branch that matches.
            if (item.contains(fragment.getString(R.string.personal_login))) {
                LoginActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.personal_logout))) {
                LogoutActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.your_devices))) {
                DevicesActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.voucher))) {
                VoucherActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.your_subscriptions))) {
                SubscriptionsActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.go_to_packages))) {
                BuySubscriptionActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.my_account))) {
                AccountActivity.start(fragment.activity)
            } else if (item.contains(fragment.getString(R.string.add_money))) {
                AddMoneyActivity.start(fragment.activity)
            } else {
                Toast.makeText(fragment.activity, item, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
