package addcard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.leanback.widget.d_2
import androidx.leanback.widget.f1_2
import androidx.leanback.widget.m0_2
import androidx.leanback.widget.q1_2
import androidx.leanback.widget.v1_2
import androidx.leanback.widget.w0_2
import androidx.leanback.widget.x0_2
import androidx.leanback.widget.y1_2
import androidx.lifecycle.r_2
import api.client.ApiError
import api.client.DataResponse
import api.client.MetaResponse
import app.fragments.BrowseRealmFragment
import app.fragments.UserSession
import app.settings.PinVerifyDialog
import presenters.PackageCardPresenter
import presenters.SubscriptionPresenter
import presenters.TextCardPresenter
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.BuySubscriptionActivity
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.util.ReloadEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Package
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.UserMe

class SubscriptionsFragment3 : BrowseRealmFragment(), PinVerifyDialog.PinVerifyListener {
    companion object {
        fun newInstance(): SubscriptionsFragment3 {
            return SubscriptionsFragment3()
        }
    }

    private lateinit var activeRow: w0_2
    private lateinit var packagesRow: w0_2
    private lateinit var noActiveRow: w0_2
    private var userMe: UserMe? = null
    private var pincode: String? = null
    private var pinVerified = false
    private var purchasePending: Boolean = false
    private val subscriptionsAdapter = d_2(SubscriptionPresenter())
    private val packagesAdapter = d_2(PackageCardPresenter())
    private var googleSkuIds: List<String> = listOf()
    private var googlePackages = ArrayList<Package>()
    private var requiredServices = arrayListOf<Int>()
    private val skuDetailsLiveData: r_2<Map<String, SkuDetails>> =
        AppContainer.billingLifecycle.skuDetails
    private val purchasesLiveData: r_2<List<Purchase>> =
        AppContainer.billingLifecycle.purchases

    private fun querySkus(list: ArrayList<Package>) {
        // The key format "uz.allplay.app.sub.<service id>_30" must match the lookups in the click
        // handler. A package with no service produces a key containing "null".
        val skusList = list.map { "uz.allplay.app.sub.${it.service?.id}_30" }
        AppContainer.billingLifecycle.querySkuDetailsFor(skusList)
    }

    private fun loadPackages() {
        AppContainer.apiService
            .getPackages2()
            .g(AndroidSchedulers.mainThread())
            .h(
                { onPackagesLoaded(it) },
                { onPackagesError(it) }
            )
            .addTo(disposables)
    }

    private fun onPackagesLoaded(h: MetaResponse<ArrayList<Package>>) {
        var data = h.data ?: return
        packagesAdapter.v()
        if (data.size > 0) {
            if (data.size > 1) {
                // The arguments are reversed, so primary packages sort first. The filter below
                // keeps this order.
                data.sortWith { packg1, packg2 ->
                    compareValues(packg2.isPrimary, packg1.isPrimary)
                }
            }
            // An empty list means no restriction, so every package is shown.
            if (requiredServices.isNotEmpty()) {
                data = data.filterTo(ArrayList()) {
                    requiredServices.contains(it.service?.id)
                }
            }
            packagesAdapter.u(packagesAdapter.p(), data)
            val d1 = a3() as d_2
            d1.t(packagesRow)
        }
        // Google packages load after ours whether our request succeeds or fails. A response with
        // no data returns early above, which skips this step.
        loadGooglePackages()
    }

    private fun onPackagesError(e: Throwable) {
        P2().b()
        loadGooglePackages()
        ApiError.showError(e, I())
    }

    private fun loadSubscriptions() {
        P2().e()
        AppContainer.apiService
            .getSubscriptions()
            .g(AndroidSchedulers.mainThread())
            .h(
                { onSubscriptionsLoaded(it) },
                { onSubscriptionsError(it) }
            )
            .addTo(disposables)
    }

    private fun onSubscriptionsLoaded(g: DataResponse<ArrayList<Subscription>>) {
        val d = a3() as d_2
        val data = g.data ?: return
        val meta = g.meta ?: return
        // The PIN dialog opens only for a digits-only pincode, and only until onScreenVerified has
        // run once.
        pincode = meta.pincode
        pincode?.let {
            if (TextUtils.isDigitsOnly(it) && !pinVerified) {
                PinVerifyDialog.create(PinVerifyDialog.PinScreen.PAYMENT, it)
                    .P2(H(), "pin_ver_dialog")
            }
        }
        subscriptionsAdapter.v()
        // Both rows are removed before one is inserted at index 0, so a reload does not duplicate
        // them.
        d.y(activeRow)
        d.y(noActiveRow)
        if (data.size > 0) {
            subscriptionsAdapter.u(subscriptionsAdapter.p(), data)
            d.s(0, activeRow)
        } else {
            d.s(0, noActiveRow)
        }
        P2().b()
    }

    private fun onSubscriptionsError(e: Throwable) {
        P2().b()
        ApiError.showError(e, I())
    }

    private fun loadUser() {
        P2().e()
        AppContainer.billingRepository
            .getUser(true)
            .g(AndroidSchedulers.mainThread())
            .h(
                { onUserLoaded(it) },
                { onUserError(it) }
            )
            .addTo(disposables)
    }

    private fun onUserLoaded(me: UserMe) {
        userMe = me
        // Packages load only after the user is stored, so a billing flow started later can attach
        // the account and device ids.
        loadPackages()
    }

    private fun onUserError(e: Throwable) {
        P2().b()
        if (e is UserSession.NoTokenException) {
            return
        }
        ApiError.fromThrowable(e).data.toast(I())
    }

    private fun loadGooglePackages() {
        P2().e()
        AppContainer.apiService.getGooglePackages()
            .g(AndroidSchedulers.mainThread())
            .h({ onGooglePackagesLoaded(it) }, { onGooglePackagesError(it) })
            .addTo(disposables)
    }

    private fun onGooglePackagesLoaded(g: DataResponse<ArrayList<Package>>) {
        P2().b()

        val data = g.data ?: return

        querySkus(data)
    }

    private fun onGooglePackagesError(e: Throwable) {
        P2().b()
        ApiError.showError(e, I())

        // The "no subscriptions" row is added only when our own package list is also empty.
        if (packagesAdapter.p() == 0) {
            val d = a3() as d_2?
            d?.t(noActiveRow)
        }
    }

    private fun onSubscriptionEvent(h0: ReloadEvent) {
        loadSubscriptions()
    }

    private fun onSkuDetailsChanged(map: Map<String, SkuDetails>) {
        if (G0()) {
            // googlePackages is read by the index of googleSkuIds. Both lists must stay in the
            // same order, and googlePackages must be at least as long.
            googleSkuIds.forEachIndexed { i, skuKey ->
                if (map.containsKey(skuKey)) {
                    val packg = googlePackages[i]
                    packagesAdapter.t(packg)
                }
            }
            // если в адаптере нет элементов, показываем, что нет доступных подписок
            if (a3().p() == 0) {
                val m = m0_2(k0(R.string.no_active_subscriptions))
                val d = a3() as d_2?
                d?.t(w0_2(m, d_2(TextCardPresenter())))
            }
        }
    }

    private fun onPurchasesChanged(list: List<Purchase>?) {
        // The waiting dialog opens only for a purchase started from this screen. The flag is
        // cleared on every update, so later purchase updates do not reopen it.
        if (purchasePending && list != null && list.isNotEmpty()) {
            WaitingPurchaseDialog.create().P2(U1().y(), "waiting_purchase_dialog")
        }
        purchasePending = false
    }

    private fun setupRows() {
        I2(k0(R.string.your_subscriptions))
        s3(3)
        t3(true)

        loadSubscriptions()
        loadUser()
    }

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)
        // Without this extra, no service filter is applied.
        requiredServices = U1().intent.getIntegerArrayListExtra("required_services") ?: arrayListOf()
        val headerItem = m0_2(0, k0(R.string.active_subscriptions))
        activeRow = w0_2(headerItem, subscriptionsAdapter)
        val headerItem1 = m0_2(1, k0(R.string.available_to_buy))
        packagesRow = w0_2(headerItem1, packagesAdapter)
        val headerItem2 = m0_2(2, k0(R.string.no_active_subscriptions))
        noActiveRow = w0_2(headerItem2, d_2(TextCardPresenter()))
        n3(d_2(x0_2(4, true)))
        x3(ItemClickListener())
        setupRows()
        // A ReloadEvent, including the one posted after auto-renew is re-enabled, refreshes the
        // subscription rows.
        EventBus.observe(ReloadEvent::class.java).subscribe { h0 ->
            onSubscriptionEvent(
                h0
            )
        }.addTo(disposables)
    }

    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
        pinVerified = true
    }

    override fun p1(v: View, savedInstanceState: Bundle?) {
        super.p1(v, savedInstanceState)
        skuDetailsLiveData.h(r0()) { onSkuDetailsChanged(it) }
        purchasesLiveData.h(r0()) { onPurchasesChanged(it) }
    }

    /**
     * Cancelling the PIN check closes the whole activity instead of showing the list unprotected.
     */
    override fun onVerificationCancelled() {
        U1().finish()
    }

    private inner class ItemClickListener : f1_2 {
        private fun showSubscriptionContinued() {
            EventBus.post(ReloadEvent())
            Toast.makeText(W1(), R.string.sub_continued, Toast.LENGTH_SHORT).show()
        }

        override fun a(
            itemViewHolder: q1_2.a_2,
            item: Any,
            rowViewHolder: y1_2.b_2,
            row: v1_2
        ) {
            val e = B() ?: return

            if (item is String) {
                // Text cards are matched by their localized label, so these strings must be the
                // same resources the cards were built from.
                when (item) {
                    k0(R.string.go_to_packages) -> {
                        BuySubscriptionActivity.start(e)
                    }
                    k0(R.string.add_money) -> {
                        AddMoneyActivity.start(e)
                    }
                }
                return
            }

            // если пакет или подписка
            if (item is Subscription) {
                val container = AppContainer
                val skuDetails = container.billingLifecycle.skuDetails.f()?.let {
                    val service = item.service
                    val key = "uz.allplay.app.sub.${service?.id}_30"
                    it[key]
                }
                // A subscription with no matching Google SKU is handled through our API. If
                // auto-renew is on, the cancel dialog opens. If it is off, the call sends 1,
                // matching the "continued" message.
                if (skuDetails == null) {
                    if (item.auto_renew) {
                        CancelSubscriptionDialog
                            .create(item, pincode)
                            .P2(X1(), "cancel_sub_dialog")
                    } else {
                        container.apiService.postSubscriptionChangeAutoRenew(
                            item.id,
                            1,
                            null,
                            pincode
                        )
                            .f(AndroidSchedulers.mainThread())
                            .h { showSubscriptionContinued() }
                            .addTo(disposables)
                    }
                } else {
                    // открываем страничку с управлением подписками
                    val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=${skuDetails.sku}&package=uz.allplay.apptv")
                    v2(Intent(Intent.ACTION_VIEW, uri))
                }
            } else if (item is Package) {
                val service = item.service
                if (service != null && service.isExternal) {
                    val key = "uz.allplay.app.sub.${item.service?.id}_30"
                    // If SKU details have not loaded yet, the click is ignored without feedback.
                    val skuDetails = skuDetailsLiveData.f()?.let { it[key] } ?: return
                    val builder = com.android.billingclient.api.d_2.a().d(skuDetails)
                    // The ids are attached only when the user has loaded. A null device id becomes
                    // the text "null" through toString().
                    userMe?.let {
                        builder
                            .c((it.device?.id).toString())
                            .b(it.id.toString())
                    }
                    val billingFlowParams = builder.a()
                    AppContainer.billingLifecycle
                        .launchBillingFlow(U1(), billingFlowParams)
                    // This is set after launching, so the next purchases update is treated as
                    // coming from this screen.
                    purchasePending = true
                } else {
                    // Non-external packages are bought through our own dialog, which receives the
                    // pincode.
                    BuySubscriptionDialog.create(item, 0, pincode)
                        .P2(U1().y(), "buy_sub_dialog_frag")
                }
            }
        }
    }
}
