/*
 * Builds a leanback browse screen of subscriptions the user can buy: a row with the user's id,
 * balance and an add-money card, then rows of server packages, then rows of store-billed packages
 * once their product details arrive. Loading is chained: onCreate loads the user; success adds the
 * user row and loads server packages; either outcome of that loads Google packages, which set
 * skuIds and query billing. LiveData observers registered in onViewCreated turn SKU details into
 * rows and purchase updates into a waiting dialog. Clicking an external period launches the
 * billing flow and sets purchasePending; other periods open a guided purchase step.
 */
package addcard

import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.ListRowPresenter
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import presenters.SubscriptionPeriodPresenter
import presenters.TextCardPresenter
import api.client.ApiError
import api.client.DataResponse
import api.client.MetaResponse
import app.fragments.BrowseRealmFragment
import app.fragments.UserSession
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Package
import uz.allplay.base.api.model.Service
import uz.allplay.base.api.model.SubscriptionPeriod
import uz.allplay.base.api.model.UserMe
import kotlin.properties.Delegates

/**
 * Rows are appended to a single ArrayObjectAdapter in the order the asynchronous callbacks
 * complete.
 */
class SubscriptionsFragment2: BrowseRealmFragment() {
    private var user: UserMe? = null
    private var defaultBackgroundColor by Delegates.notNull<Int>()
    private var selectedBackgroundColor by Delegates.notNull<Int>()

    /**
     * Holds product ids in the same order as googlePackages, because onSkuDetailsChanged uses an
     * id's index to pick its package.
     */
    private var skuIds = emptyList<String>()
    private val skuDetailsLiveData = AppContainer.Instance.billingLifecycle.skuDetails
    private val purchasesLiveData = AppContainer.Instance.billingLifecycle.purchases

    private var googlePackages = arrayListOf<Package>()
    /**
     * Keeps the ids that already have a row, so later SKU details emissions for the same ids add
     * no duplicate rows.
     */
    private val shownSkuIds = mutableSetOf<String>()

    /**
     * Set only after a billing flow is launched and cleared by the next purchases emission, so
     * only the first update after a launch can open the waiting dialog.
     */
    private var purchasePending = false
    private inner class ItemClickListener : OnItemViewClickedListener {
        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // A click that arrives after the fragment has detached is ignored.
            val activity = activity ?: return

            if (item is SubscriptionPeriod) {
                if (item.service?.isExternal == true) {
                    // The key has the same form as in updateSkuIds, e.g. service id 7 gives
                    // "uz.allplay.app.sub.7_30". If details for that key have not arrived yet, the
                    // click does nothing.
                    val details = skuDetailsLiveData.value?.get("uz.allplay.app.sub.${item.service?.id}_30")
                    if (details != null) {
                        val flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(details)
                                .apply {
                                    // The device id and user id are attached only once loadUser
                                    // has stored a user.
                                    user?.let {
                                        setObfuscatedAccountId(it.device?.id.toString())
                                        setObfuscatedProfileId(it.id.toString())
                                    }
                                }
                                .build()
                        AppContainer.Instance.billingLifecycle.launchBillingFlow(
                            requireActivity(),
                            flowParams
                        )

                        purchasePending = true
                    }
                } else {
                    // Non-external periods open the purchase step as a root guided step over the
                    // activity content.
                    GuidedStepSupportFragment.addAsRoot(
                            activity,
                            SubscriptionPurchaseStepFragment.newInstance(item),
                            android.R.id.content
                    )
                }
            } else if (item == getString(R.string.add_money)) {
                // The add-money card's item is the label string itself, so it is matched by
                // comparing it with the same resource string.
                AddMoneyActivity.start(activity)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val activity = this.activity ?: return
        defaultBackgroundColor = ContextCompat.getColor(activity, R.color.default_background)
        selectedBackgroundColor = ContextCompat.getColor(activity, R.color.selected_background)

        // The row order depends on when each callback completes. The user row is always added
        // before server packages are requested.
        adapter = ArrayObjectAdapter(ListRowPresenter())
        onItemViewClickedListener = ItemClickListener()
        title = getString(R.string.available_to_buy)
        headersState = HEADERS_DISABLED
        isHeadersTransitionOnBackEnabled = true

        // Starts the load chain. Subscriptions and Google packages are requested only after this
        // call returns a result.
        loadUser()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observers are bound to the view lifecycle. LiveData delivers its current value on
        // observe, which can come before skuIds is filled; in that case no rows are added.
        skuDetailsLiveData.observe(viewLifecycleOwner) {
            onSkuDetailsChanged(it)
        }
        purchasesLiveData.observe(viewLifecycleOwner) {
            onPurchasesChanged(it)
        }
    }

    // Store product ids are built from the service id of each package
    private fun updateSkuIds(packages: ArrayList<Package>) {
        val skuIds = packages.map {
            "uz.allplay.app.sub.${it.service?.id}_30"
        }
        this.skuIds = skuIds
        // The query's results come back through skuDetailsLiveData to onSkuDetailsChanged.
        AppContainer.Instance.billingLifecycle.querySkuDetailsFor(skuIds)
    }

    private fun loadSubscriptions() {
        val disposable = AppContainer.Instance.apiService
            .getPackages()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onSubscriptionsLoaded(it) },
                { onSubscriptionsError(it) })
        disposable.addTo(disposables)
    }

    private fun onSubscriptionsLoaded(response: MetaResponse<ArrayList<Package>, Meta>) {
        // If data is missing or not an ArrayList, the method returns before loadGooglePackages, so
        // no store rows appear.
        val packages = response.data as? ArrayList<Package> ?: return
        if (packages.size>0) {
            for (pack in packages) {
                // The header id falls back to 0 when the service id is missing. The header text
                // prefers the localized name.
                val header = HeaderItem(
                    pack.service?.id?.toLong() ?: 0L,
                    pack.service?.localizedName ?: pack.service?.name
                )
                header.description =
                    pack.service?.localizedDescription ?: pack.service?.description


                val adapter = ArrayObjectAdapter(SubscriptionPeriodPresenter())
                val list = arrayListOf<SubscriptionPeriod>()
                pack.periods?.forEach {
                    // A fresh Service is built for every period, copying the package's service
                    // fields with the localized fallbacks applied.
                    val service = Service().apply {
                        id = pack.service?.id ?: 0
                        name = pack.service?.localizedName ?: pack.service?.name
                        localizedName = name
                        isExternal = pack.service?.isExternal == true
                        description =
                            pack.service?.localizedDescription ?: pack.service?.description
                    }
                    list.add(
                        SubscriptionPeriod(
                            service,
                            it.key.toInt(),
                            it.value.toDouble(),
                            null,
                            pack.currency
                        )
                    )
                }
                // addAll at index size() appends the cards after any existing items.
                adapter.addAll(adapter.size(), list)
                (this.adapter as ArrayObjectAdapter?)?.add(ListRow(header, adapter))

            }
        }
        // Google packages are requested even when the server returned an empty list.
        loadGooglePackages()
    }

    private fun onSubscriptionsError(t: Throwable) {
        progressBarManager.hide()
        // A server-package failure still moves on to Google packages, so store rows can appear
        // without server rows.
        loadGooglePackages()

        ApiError.showError(t, context)
    }

    private fun loadUser() {
        // The spinner is hidden by the user-error, subscriptions-error and Google-package
        // callbacks.
        progressBarManager.show()
        AppContainer.billingRepository.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                ::onUserLoaded,
                ::onUserError
            ).addTo(disposables)
    }

    private fun onUserError(t: Throwable) {
        progressBarManager.hide()
        // A missing token is not toasted. In every user-error case the load chain stops here.
        if (t !is UserSession.NoTokenException) {
            ApiError.fromThrowable(t).data.toast(context)
        }
    }

    private fun onUserLoaded(t: UserMe) {
        user = t
        // The header id is fixed at 1.
        val header = HeaderItem(1,String.format("Streamora ID: %s", t.id))
        header.description = getString(R.string.balance, t.balance)

        val getMoney = ArrayObjectAdapter(TextCardPresenter())
        getMoney.add(getString(R.string.add_money))

        (this.adapter as ArrayObjectAdapter?)?.add(ListRow(header, getMoney))
        // Server packages are loaded only after the user row has been added.
        loadSubscriptions()
    }

    private fun loadGooglePackages() {
        progressBarManager.show()
        AppContainer.Instance.apiService.getGooglePackages()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { onGooglePackagesLoaded(it) },
                { onGooglePackagesError(it) }
            ).addTo(disposables)
    }

    private fun onGooglePackagesLoaded(response: DataResponse<ArrayList<Package>>) {
        progressBarManager.hide()
        // If data is null or not an ArrayList, skuIds stays empty and no details are queried.
        val pkgs = (response.data as? ArrayList<Package>) ?: return
        googlePackages = pkgs

        updateSkuIds(pkgs)
    }

    private fun onGooglePackagesError(t: Throwable) {
        progressBarManager.hide()
        ApiError.showError(t, context)

        // The placeholder row is added only when the adapter holds no rows at all, so a user row
        // already present prevents it.
        if (this.adapter.size() == 0) {
            val header = HeaderItem(2,getString(R.string.no_active_subscriptions))
            (this.adapter as ArrayObjectAdapter?)?.add(ListRow(header, ArrayObjectAdapter(TextCardPresenter())))
        }
    }

    // Adds a row for every Google package whose SKU details the store returned
    private fun onSkuDetailsChanged(list: Map<String, SkuDetails>) {
        // LiveData can emit when the fragment is not added, so rows are only touched while it is.
        if (!isAdded) {
            return
        }
        // The index is valid in googlePackages because updateSkuIds built skuIds from that same
        // list in order. Before that, skuIds is empty and the loop adds nothing.
        skuIds.forEachIndexed { index, id ->
            if (list.containsKey(id)) {
                // Set.add returns false for an id already shown, so that package is skipped.
                if (!shownSkuIds.add(id)) return@forEachIndexed
                val pack = googlePackages[index]
                val adapter = ArrayObjectAdapter(SubscriptionPeriodPresenter())

                val header = HeaderItem(
                    pack.service?.id?.toLong() ?: 0L,
                    pack.service?.localizedName ?: pack.service?.name
                )
                header.description =
                    pack.service?.localizedDescription ?: pack.service?.description
                val listPackages = arrayListOf<SubscriptionPeriod>()
                pack.periods?.forEach {
                    val service = Service().apply {
                        this.id = pack.service?.id ?: 0
                        name = pack.service?.localizedName ?: pack.service?.name
                        localizedName = name
                        isExternal = pack.service?.isExternal == true
                        description =
                            pack.service?.localizedDescription ?: pack.service?.description
                    }
                    listPackages.add(
                        SubscriptionPeriod(
                            service,
                            it.key.toInt(), it.value.toDouble(),
                            null,
                            pack.currency
                        )
                    )
                }
                adapter.addAll(adapter.size(), listPackages)
                (this.adapter as ArrayObjectAdapter?)?.add(ListRow(header, adapter))

            }
        }

        // The placeholder is added when neither the user row nor any package row exists. Once
        // added, the size is 1, so later emissions do not add it again.
        if (this.adapter.size() == 0) {
            val header =
                HeaderItem(2,getString(R.string.no_active_subscriptions))
            (this.adapter as ArrayObjectAdapter?)?.add(ListRow(header, ArrayObjectAdapter(TextCardPresenter())))
        }
    }

    private fun onPurchasesChanged(list: List<Purchase>?) {
        // An empty or null purchases list after a launch shows no dialog, but it still clears the
        // flag below.
        if (purchasePending && !list.isNullOrEmpty()) {
            val fragment = WaitingSubscriptionFragment.newInstance()
            fragment.show(requireActivity().supportFragmentManager, "waiting_purchase_dialog")
        }

        purchasePending = false
    }

    companion object {
        /**
         * Returns a fresh instance. The fragment takes no arguments.
         */
        fun create() = SubscriptionsFragment2()
    }
}
