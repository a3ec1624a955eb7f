/*
 * Shows a TV browse screen with the user's active subscriptions and the packages they can buy, and
 * handles buying, renewing or cancelling them. onCreate builds three rows and the root row
 * adapter, then setupRows starts two chains. loadSubscriptions puts either the active row or the
 * no-active row at index 0 and may ask for a PIN. loadUser stores the user, then loads packages,
 * then the store-billed packages, and finally queries their SKU details. SKU details and purchases
 * arrive through billing LiveData observed from onViewCreated, and a RefreshEvent on the bus
 * reloads the subscriptions. The click listener shares pincode, userMe and purchasePending with
 * the fragment.
 */
package addcard

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener as f1_2
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row as v1_2
import androidx.leanback.widget.RowPresenter
import androidx.lifecycle.LiveData as r_2
import api.client.ApiError
import api.client.DataResponse
import api.client.MetaResponse
import app.fragments.BrowseRealmFragment
import app.fragments.UserSession
import app.settings.PinVerifyDialog
import presenters.PackageCardPresenter
import presenters.SubscriptionPresenter
import presenters.TextCardPresenter
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.BuySubscriptionActivity
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.util.RefreshEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Package
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.UserMe
import uz.allplay.apptv.util.RefreshEvent as ReloadEvent
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.apptv.util.AppContainer as Singleton
import androidx.leanback.widget.ArrayObjectAdapter as d_2
import androidx.leanback.widget.ListRow as w0_2

/**
 * Implements the PIN listener so the PIN dialog shown from onSubscriptionsLoaded can report its
 * result through onScreenVerified and onVerificationCancelled.
 */
class SubscriptionsFragment3 : BrowseRealmFragment(), PinVerifyDialog.PinVerifyListener {
    companion object {
        fun newInstance(): SubscriptionsFragment3 {
            return SubscriptionsFragment3()
        }
    }

    /**
     * The rows are created once in onCreate and reused on every reload; they are lateinit, so
     * reading them before onCreate throws.
     */
    private lateinit var activeRow: w0_2
    private lateinit var packagesRow: w0_2
    private lateinit var noActiveRow: w0_2
    /**
     * Set only by onUserLoaded; while it is null, the billing flow is launched without profile or
     * account ids.
     */
    private var userMe: UserMe? = null
    private var pincode: String? = null
    /**
     * Once true, later subscription reloads no longer show the PIN dialog for this fragment
     * instance.
     */
    private var pinVerified = false
    /**
     * Set right after a billing flow is launched and cleared by the next purchases update,
     * whatever that update holds.
     */
    private var purchasePending: Boolean = false
    private val subscriptionsAdapter = d_2(SubscriptionPresenter())
    private val packagesAdapter = d_2(PackageCardPresenter())
    /**
     * Read as pairs by index in onSkuDetailsChanged, so each SKU id at index i needs a package at
     * the same index in googlePackages, or the lookup throws.
     */
    private var googleSkuIds: List<String> = listOf()
    private var googlePackages = ArrayList<Package>()
    /**
     * Service ids taken from the host activity's intent; an empty list means packages are not
     * filtered.
     */
    private var requiredServices = arrayListOf<Int>()
    private val skuDetailsLiveData: r_2<Map<String, SkuDetails>> =
        Singleton.billingLifecycle.skuDetails
    private val purchasesLiveData: r_2<List<Purchase>> =
        Singleton.billingLifecycle.purchases

    /**
     * Builds one SKU id per package from its service id; for example, service id 7 gives
     * "uz.allplay.app.sub.7_30", and a null service gives "uz.allplay.app.sub.null_30". Nothing is
     * returned here, and onSkuDetailsChanged reads the details map from skuDetailsLiveData.
     */
    private fun querySkus(list: ArrayList<Package>) {
        val skusList = list.map { "uz.allplay.app.sub.${it.service?.id}_30" }
        Singleton.billingLifecycle.querySkuDetailsFor(skusList)
    }

    /**
     * Runs only after the user has loaded; the result is handled on the main thread, and the
     * subscription is added to disposables.
     */
    private fun loadPackages() {
        Singleton.apiService
            .getPackages()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onPackagesLoaded(it) },
                { onPackagesError(it) }
            )
            .addTo(disposables)
    }

    private fun onPackagesLoaded(h: MetaResponse<ArrayList<Package>, Meta>) {
        // A response without data ends the chain here, so the store packages are not loaded
        // either.
        var data = h.data ?: return
        packagesAdapter.clear()
        if (data.size > 0) {
            if (data.size > 1) {
                // compareValues with its arguments swapped sorts in descending order, so for a
                // Boolean isPrimary the primary packages come first.
                data.sortWith { packg1, packg2 ->
                    compareValues(packg2.isPrimary, packg1.isPrimary)
                }
            }
            // For example, with required services [3] and packages for services 3 and 5, only the
            // service-3 package is kept; packages with a null service are always dropped.
            if (requiredServices.isNotEmpty()) {
                data = data.filterTo(ArrayList()) {
                    requiredServices.contains(it.service?.id)
                }
            }
            packagesAdapter.addAll(packagesAdapter.size(), data)
            val d1 = adapter as ArrayObjectAdapter
            // Appended after index 0, so the packages row sits below the active or no-active row.
            d1.add(packagesRow)
        }
        loadGooglePackages()
    }

    private fun onPackagesError(e: Throwable) {
        progressBarManager.hide()
        // The store-billed packages are still loaded after a failure, so they can appear even when
        // the server package list fails.
        loadGooglePackages()
        ApiError.showError(e, context)
    }

    private fun loadSubscriptions() {
        progressBarManager.show()
        Singleton.apiService
            .getSubscriptions()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onSubscriptionsLoaded(it) },
                { onSubscriptionsError(it) }
            )
            .addTo(disposables)
    }

    private fun onSubscriptionsLoaded(g: DataResponse<ArrayList<Subscription>>) {
        val d = adapter as ArrayObjectAdapter
        val data = g.data ?: return
        val meta = g.meta ?: return
        // The PIN dialog is shown only for an all-digit pincode that has not yet been verified.
        pincode = meta.pincode
        pincode?.let {
            if (TextUtils.isDigitsOnly(it) && !pinVerified) {
                PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.PAYMENT, it)
                    .show(childFragmentManager, "pin_ver_dialog")
            }
        }
        // Both rows are removed before one is reinserted, so repeated reloads from refresh events
        // never stack duplicate rows; removing a row that is absent does nothing.
        subscriptionsAdapter.clear()
        d.remove(activeRow)
        d.remove(noActiveRow)
        if (data.size > 0) {
            subscriptionsAdapter.addAll(subscriptionsAdapter.size(), data)
            // Index 0 keeps this row above the packages row, whichever of the two rows is shown.
            d.add(0, activeRow)
        } else {
            d.add(0, noActiveRow)
        }
        progressBarManager.hide()
    }

    private fun onSubscriptionsError(e: Throwable) {
        progressBarManager.hide()
        ApiError.showError(e, context)
    }

    private fun loadUser() {
        progressBarManager.show()
        Singleton.userProvider
            .getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onUserLoaded(it) },
                { onUserError(it) }
            )
            .addTo(disposables)
    }

    private fun onUserLoaded(me: UserMe) {
        userMe = me
        loadPackages()
    }

    private fun onUserError(e: Throwable) {
        progressBarManager.hide()
        // When there is no session token, the error ends quietly, with no message and no package
        // loading.
        if (e is UserSession.NoTokenException) {
            return
        }
        ApiError.fromThrowable(e).data.toast(context)
    }

    private fun loadGooglePackages() {
        progressBarManager.show()
        Singleton.apiService.getGooglePackages()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onGooglePackagesLoaded(it) }, { onGooglePackagesError(it) })
            .addTo(disposables)
    }

    private fun onGooglePackagesLoaded(g: DataResponse<ArrayList<Package>>) {
        progressBarManager.hide()

        val data = g.data ?: return

        // The package list is used only to ask for SKU details here; the rows change later, when
        // the details arrive.
        querySkus(data)
    }

    private fun onGooglePackagesError(e: Throwable) {
        progressBarManager.hide()
        ApiError.showError(e, context)

        // With no packages at all, the no-active row is shown so the screen is not left blank.
        if (packagesAdapter.size() == 0) {
            val d = adapter as ArrayObjectAdapter?
            d?.add(noActiveRow)
        }
    }

    private fun onSubscriptionEvent(h0: ReloadEvent) {
        loadSubscriptions()
    }

    private fun onSkuDetailsChanged(map: Map<String, SkuDetails>) {
        // Updates that arrive while the fragment is not resumed add nothing. For example, with SKU
        // ids ["a","b"] and a map that holds only "b", the package at index 1 is added.
        if (isResumed) {
            googleSkuIds.forEachIndexed { i, skuKey ->
                if (map.containsKey(skuKey)) {
                    val packg = googlePackages[i]
                    packagesAdapter.add(packg)
                }
            }
            // если в адаптере нет элементов, показываем, что нет доступных подписок
            if (adapter.size() == 0) {
                val d = adapter as ArrayObjectAdapter?
                d?.add(noActiveRow)
            }
        }
    }

    private fun onPurchasesChanged(list: List<Purchase>?) {
        // The waiting dialog appears only for a non-empty purchase list that follows a billing
        // flow launched from this screen.
        if (purchasePending && list != null && list.isNotEmpty()) {
            WaitingSubscriptionFragment.newInstance().show(requireActivity().supportFragmentManager, "waiting_purchase_dialog")
        }
        purchasePending = false
    }

    private fun setupRows() {
        title = getString(R.string.your_subscriptions)
        headersState = HEADERS_DISABLED
        isHeadersTransitionOnBackEnabled = true

        // Both loads start at once and each shows the progress bar; whichever callback finishes
        // first hides it.
        loadSubscriptions()
        loadUser()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requiredServices = requireActivity().intent.getIntegerArrayListExtra("required_services") ?: arrayListOf()
        val headerItem = HeaderItem(0, getString(R.string.active_subscriptions))
        activeRow = w0_2(headerItem, subscriptionsAdapter)
        val headerItem1 = HeaderItem(1, getString(R.string.available_to_buy))
        packagesRow = w0_2(headerItem1, packagesAdapter)
        val headerItem2 = HeaderItem(2, getString(R.string.no_active_subscriptions))
        noActiveRow = w0_2(headerItem2, d_2(TextCardPresenter()))
        // Leanback's ListRowPresenter, given a focus zoom factor constant and with the focus
        // dimmer turned on.
        adapter = ArrayObjectAdapter(ListRowPresenter(4, true))
        onItemViewClickedListener = ItemClickListener()
        setupRows()
        // Refresh events reload only the subscriptions, not the packages.
        EventBus.observe(RefreshEvent::class.java).subscribe { h0 ->
            onSubscriptionEvent(
                h0
            )
        }.addTo(disposables)
    }

    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {
        pinVerified = true
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        // Observers bound to viewLifecycleOwner are dropped when the view is destroyed, so
        // callbacks never touch a destroyed view.
        skuDetailsLiveData.observe(viewLifecycleOwner) { onSkuDetailsChanged(it) }
        purchasesLiveData.observe(viewLifecycleOwner) { onPurchasesChanged(it) }
    }

    override fun onVerificationCancelled() {
        // Cancelling the PIN check closes the whole host activity, so this screen cannot be used
        // without the PIN.
        requireActivity().finish()
    }

    private inner class ItemClickListener : f1_2 {
        private fun showSubscriptionContinued() {
            // The RefreshEvent reaches the fragment's own bus observer, which reloads the
            // subscription row.
            RxBus.post(ReloadEvent())
            Toast.makeText(requireContext(), R.string.sub_continued, Toast.LENGTH_SHORT).show()
        }

        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: v1_2
        ) {
            val e = activity ?: return

            // Text cards are matched against their localized string resources; any other string
            // does nothing.
            if (item is String) {
                when (item) {
                    getString(R.string.go_to_packages) -> {
                        BuySubscriptionActivity.start(e)
                    }
                    getString(R.string.add_money) -> {
                        AddMoneyActivity.start(e)
                    }
                }
                return
            }

            // если пакет или подписка
            if (item is Subscription) {
                val container = Singleton
                val skuDetails = container.billingLifecycle.skuDetails.value?.let {
                    val service = item.service
                    val key = "uz.allplay.app.sub.${service?.id}_30"
                    it[key]
                }
                // No SKU details for the subscription's service means it is managed through the
                // server API rather than the store.
                if (skuDetails == null) {
                    // An auto-renewing subscription opens the cancel dialog; otherwise auto-renew
                    // is turned back on with value 1 and the pincode, or an empty string when
                    // there is no pincode.
                    if (item.auto_renew) {
                        CancelSubscriptionDialog
                            .newInstance(item, pincode)
                            .show(parentFragmentManager, "cancel_sub_dialog")
                    } else {
                        container.apiService.postSubscriptionChangeAutoRenew(
                            item.id,
                            1,
                            "",
                            pincode ?: ""
                        )
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { showSubscriptionContinued() }
                            .addTo(disposables)
                    }
                } else {
                    // открываем страничку с управлением подписками
                    val uri = Uri.parse("https://play.google.com/store/account/subscriptions?sku=${skuDetails.sku}&package=uz.allplay.apptv")
                    // Store-billed subscriptions are managed on the store's own page for this SKU
                    // and app package.
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
            } else if (item is Package) {
                val service = item.service
                // External services are bought through store billing. The key matches the one from
                // querySkus, and the click is ignored if no details have arrived for it.
                if (service != null && service.isExternal) {
                    val key = "uz.allplay.app.sub.${item.service?.id}_30"
                    val skuDetails = skuDetailsLiveData.value?.let { it[key] } ?: return
                    val builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                    userMe?.let {
                        builder
                            .setObfuscatedProfileId((it.device?.id).toString())
                            .setObfuscatedAccountId(it.id.toString())
                    }
                    val billingFlowParams = builder.build()
                    Singleton.billingLifecycle
                        .launchBillingFlow(requireActivity(), billingFlowParams)
                    // Set after launching the flow so that the next purchases update opens the
                    // waiting dialog.
                    purchasePending = true
                } else {
                    // Non-external packages are bought in the app through a dialog, which receives
                    // the current pincode.
                    BuySubscriptionDialogFragment.newInstance(item, 0, pincode)
                        .show(requireActivity().supportFragmentManager, "buy_sub_dialog_frag")
                }
            }
        }
    }
}
