/*
 * Shows a Leanback browse screen with the user's subscriptions and the packages they can buy, and
 * sends clicks to cancel, renew or purchase flows. onCreate builds three fixed rows. Then
 * loadSubscriptions puts either the active row or the "none" row at the top, while loadUser chains
 * into loadUmsPackages, which appends the packages row. Google Play billing state arrives through
 * two LiveData streams observed from onViewCreated: SKU details append matching Google packages,
 * and a purchase update after a launched billing flow opens a waiting dialog. RefreshEvent on the
 * EventBus reloads subscriptions, and every Rx subscription is added to disposables.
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
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import app.fragments.BrowseRealmFragment
import app.fragments.UserSession
import app.settings.PinVerifyDialog
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import presenters.PackagePresenter
import presenters.SubscriptionPresenter
import presenters.TextCardPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.section.account.BuySubscriptionActivity
import uz.allplay.apptv.section.money.AddMoneyActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.RefreshEvent
import uz.allplay.base.api.meta.Meta
import uz.allplay.base.api.model.Package
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.UMSPackage
import uz.allplay.base.api.model.UserMe
import api.client.ApiError
import api.client.DataResponse
import uz.allplay.apptv.util.RefreshEvent as ReloadEvent

class SubscriptionsFragment : BrowseRealmFragment(), PinVerifyDialog.PinVerifyListener {
    private lateinit var activeRow: ListRow
    private lateinit var packagesRow: ListRow
    private lateinit var noActiveRow: ListRow
    private var userMe: UserMe? = null
    private var pincode: String? = null
    /**
     * Set true right after launchBillingFlow and reset by the next purchases update, whether or
     * not that update opens the waiting dialog.
     */
    private var waitingPurchase = false

    private val activeSubsAdapter = ArrayObjectAdapter(SubscriptionPresenter())
    private val packagesAdapter = ArrayObjectAdapter(PackagePresenter())

    /**
     * Read in step with googlePackages by index in onSkuDetailsChanged, so position i of both
     * lists must describe the same package.
     */
    private var googleSkus: List<String> = emptyList()
    private var googlePackages: ArrayList<Package> = ArrayList()
    /**
     * Service ids from the launching intent; when non-empty, only packages whose service id is
     * listed here reach the packages row.
     */
    private var requiredServices: ArrayList<Int> = ArrayList()

    /**
     * Shared billing LiveData from the app container, observed per view lifecycle so updates stop
     * once the view is destroyed.
     */
    private val skuDetailsLiveData = AppContainer.billingLifecycle.skuDetails
    private val purchasesLiveData = AppContainer.billingLifecycle.purchases

    private fun loadUmsPackages() {
        val api = AppContainer.apiService
        api.getUmsPackages2()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onUmsPackagesLoaded,
                this::onUmsPackagesError
            )
            .addTo(disposables)
    }

    private fun onUmsPackagesLoaded(response: DataResponse<ArrayList<UMSPackage>>) {
        @Suppress("UNCHECKED_CAST")
        val packagesList = response.data as ArrayList<UMSPackage>? ?: return

        packagesAdapter.clear()
        if (packagesList.size > 0) {
            var list = packagesList
            if (requiredServices.isNotEmpty()) {
                // Example: required [3] and packages with services 3, 5 and null keep only the
                // service 3 package; a null service id is never in a list of Ints.
                list =
                    ArrayList(list.filter { it.service?.id in requiredServices })
            }
            // Appending after a clear starts at index 0; the row lands after the active or "none"
            // row, which is always inserted at position 0.
            packagesAdapter.addAll(packagesAdapter.size(), list)
            (adapter as ArrayObjectAdapter).add(packagesRow)
        }
    }

    private fun onUmsPackagesError(e: Throwable) {
        // Ends the loadUser chain on failure, so the spinner it showed is hidden here.
        progressBarManager.hide()
        ApiError.showError(e, context)
    }

    private fun loadSubscriptions() {
        progressBarManager.show()
        AppContainer.apiService.getUmsSubscriptions2()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                this::onSubscriptionsLoaded,
                this::onSubscriptionsError
            )
            .addTo(disposables)
    }

    private fun onSubscriptionsError(e: Throwable) {
        progressBarManager.hide()
        ApiError.showError(e, context)
    }

    private fun onSubscriptionsLoaded(response: DataResponse<ArrayList<Subscription>>) {
        val adapter = this.adapter as ArrayObjectAdapter
        // Both data and meta are needed, since the pin comes from meta; if either is null the rows
        // are left unchanged.
        val subscriptions = response.data as ArrayList<Subscription>? ?: return
        val meta = response.meta as Meta? ?: return

        val newPincode = meta.pincode
        // Stored even when null, so a response without a pin also clears the pin later sent with
        // cancel, renew and buy requests.
        pincode = newPincode
        // The PIN dialog is shown only for an all-digit pin; cancelling it closes the activity
        // through onVerificationCancelled.
        if (newPincode != null && TextUtils.isDigitsOnly(newPincode)) {
            PinVerifyDialog.newInstance(PinVerifyDialog.PinScreen.PAYMENT, pincode)
                .show(childFragmentManager, "pin_ver_dialog")
        }

        // Both rows are removed before one is put back at position 0, so repeated reloads from
        // RefreshEvent keep exactly one of them at the top.
        activeSubsAdapter.clear()
        adapter.remove(activeRow)
        adapter.remove(noActiveRow)
        if (subscriptions.size > 0) {
            activeSubsAdapter.addAll(activeSubsAdapter.size(), subscriptions)
            adapter.add(0, activeRow)
        } else {
            adapter.add(0, noActiveRow)
        }

        progressBarManager.hide()
    }

    override fun onVerificationCancelled() {
        // Cancelling the payment PIN closes the whole screen, not just the dialog.
        requireActivity().finish()
    }

    override fun onScreenVerified(screen: PinVerifyDialog.PinScreen) {

    }

    private fun loadUser() {
        progressBarManager.show()
        // Success leads on to package loading, so the packages row appears only after the user is
        // known; the user also supplies the ids for billing.
        AppContainer.billingRepository.getUser(true)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onUserLoaded, this::onUserError)
            .addTo(disposables)
    }

    private fun onUserLoaded(me: UserMe) {
        userMe = me
        loadUmsPackages()
    }

    private fun onUserError(e: Throwable) {
        progressBarManager.hide()
        // A missing token shows no toast, but the spinner is still hidden above.
        if (e !is UserSession.NoTokenException) {
            val error = ApiError.fromThrowable(e)
            error.data.toast(context)
        }
    }

    /**
     * Any RefreshEvent reloads only the subscription rows, not the user or packages.
     */
    private fun onRefreshEvent(event: RefreshEvent) {
        loadSubscriptions()
    }

    private fun onSkuDetailsChanged(skuDetails: Map<String, SkuDetails?>?) {
        // LiveData can deliver while the fragment is detached, and getString below needs an
        // attached context.
        if (!isAdded) {
            return
        }

        // Example: with SKUs [a, b] and a map holding only b, googlePackages[1] is appended to the
        // packages row.
        for ((i, skuStr) in googleSkus.withIndex()) {
            if (skuDetails!!.containsKey(skuStr)) {
                val p = googlePackages[i]
                packagesAdapter.add(p)
            }
        }
        // Adds a fresh placeholder row, separate from noActiveRow, when the screen has no rows at
        // all.
        if (adapter.size() == 0) {
            (adapter as ArrayObjectAdapter?)?.add(
                ListRow(
                    HeaderItem(getString(R.string.no_active_subscriptions)),
                    ArrayObjectAdapter(TextCardPresenter())
                )
            )
        }
    }

    private fun onPurchasesChanged(purchases: List<Purchase>?) {
        // A null or empty list counts as no purchase, so no dialog is shown, yet the flag is still
        // cleared.
        if (waitingPurchase && purchases?.isNotEmpty() == true) {
            WaitingSubscriptionFragment.newInstance()
                .show(requireActivity().supportFragmentManager, "waiting_purchase_dialog")
        }
        waitingPurchase = false
    }

    private fun setupRows() {
        setTitle(getString(R.string.your_subscriptions))

        setHeadersState(HEADERS_DISABLED)

        this.setHeadersTransitionOnBackEnabled(true)

        // Both requests run at once; the spinner goes away when subscriptions load or when either
        // chain fails.
        loadSubscriptions()
        loadUser()
    }

    private inner class ItemClickListener : OnItemViewClickedListener {

        override fun onItemClicked(
            itemViewHolder: Presenter.ViewHolder,
            item: Any,
            rowViewHolder: RowPresenter.ViewHolder,
            row: Row
        ) {
            // Clicks that arrive while the fragment is detached are ignored.
            val ctx = activity ?: return
            if (item is String) {
                // Text cards are matched by their displayed string, so the compared resources must
                // equal the card text.
                if (item == getString(R.string.go_to_packages)) {
                    BuySubscriptionActivity.start(ctx)
                } else if (item == getString(R.string.add_money)) {
                    AddMoneyActivity.start(ctx)
                }
            } else if (item is Subscription) {
                val sub = item as Subscription
                val skuDets = AppContainer.billingLifecycle.skuDetails.value
                // The SKU key is the prefix plus service id plus "_30"; service id 7 gives
                // "uz.allplay.app.sub.7_30".
                val skuDetail = skuDets?.get(GOOGLE_SUB_PACKAGE + sub.service?.id + "_30")
                // With no Play SKU the subscription is handled by the server: an auto-renewing one
                // opens the cancel dialog, otherwise auto-renew is turned back on with flag 1 and
                // the stored pin or an empty string.
                if (skuDetail == null) {
                    if (sub.auto_renew) {
                        CancelSubscriptionDialog.newInstance(sub, pincode)
                            .show(childFragmentManager, "cancel_sub_dialog")
                    } else {
                        AppContainer
                            .apiService
                            .postSubscriptionChangeAutoRenew(sub.id, 1, "", pincode ?: "")
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe {
                                // Success posts ReloadEvent, which this fragment also observes, so
                                // the list reloads with the new state.
                                onSubscriptionContinued()
                            }.addTo(disposables)
                    }
                } else {
                    // Play-billed subscriptions open the Play Store subscriptions page, with the
                    // SKU and the app package in the query.
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(
                                "https://play.google.com/store/account/subscriptions?sku=" +
                                        skuDetail.sku +
                                        "&package=uz.allplay.apptv"
                            )
                        )
                    )
                }
            } else if (item is UMSPackage) {
                val s = item.service
                // External services are bought through Google Play billing
                if (s?.isExternal == true) {
                    val skuDets = skuDetailsLiveData.value
                    val skuDetail = skuDets?.get(GOOGLE_SUB_PACKAGE + item.service?.id + "_30")
                    // If no SKU details are loaded for this service, the click does nothing.
                    if (skuDetail != null) {
                        val builder = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetail)
                        // When userMe is null the flow starts without these ids; the profile id
                        // comes from the device id and the account id from the user id.
                        userMe?.let {
                            builder.setObfuscatedProfileId(it.device?.id.toString())
                                .setObfuscatedAccountId(it.id.toString())
                        }
                        val billingFlowParams = builder.build()
                        val instance = AppContainer.billingLifecycle
                        instance.launchBillingFlow(
                            requireActivity(),
                            billingFlowParams
                        )
                        // Set after launching so the next purchases update opens the waiting
                        // dialog.
                        waitingPurchase = true
                    }
                } else {
                    // Packages that are not external are bought through the in-app dialog, shown
                    // on the activity's fragment manager.
                    BuyUmsPackageDialogFragment.newInstance(item, 0, pincode)
                        .show(
                            requireActivity().supportFragmentManager,
                            "buy_sub_dialog_frag"
                        )
                }
            }
        }

        private fun onSubscriptionContinued() {
            EventBus.post(ReloadEvent())
            Toast.makeText(
                this@SubscriptionsFragment.requireContext(),
                R.string.sub_continued,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Prefix shared by both SKU lookups in the click listener; it must match the Play product ids.
     */
    private val GOOGLE_SUB_PACKAGE = "uz.allplay.app.sub."

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "required_services" extra gives an empty list, which turns package filtering
        // off.
        requiredServices =
            requireActivity().intent?.getIntegerArrayListExtra("required_services") ?: ArrayList()

        // Header ids 0, 1 and 2 keep the three rows apart.
        activeRow = ListRow(HeaderItem(0, getString(R.string.active_subscriptions)), activeSubsAdapter)
        packagesRow = ListRow(HeaderItem(1, getString(R.string.available_to_buy)), packagesAdapter)
        noActiveRow =
            ListRow(
                HeaderItem(2, getString(R.string.no_active_subscriptions)),
                ArrayObjectAdapter(TextCardPresenter())
            )

        adapter = ArrayObjectAdapter(ListRowPresenter(4, true))
        onItemViewClickedListener = ItemClickListener()

        // The adapter and rows must exist before setupRows, because its callbacks add and remove
        // these rows.
        setupRows()

        // Subscribed in onCreate and released with disposables along with the API calls.
        EventBus.observe(ReloadEvent::class.java)
            .subscribe(this::onRefreshEvent)
            .addTo(disposables)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed here because viewLifecycleOwner exists only once the view has been created.
        skuDetailsLiveData.observe(viewLifecycleOwner) {
            onSkuDetailsChanged(it)
        }
        purchasesLiveData.observe(viewLifecycleOwner) {
            onPurchasesChanged(it)
        }
    }

    companion object {
        /**
         * Takes no arguments; everything the screen needs is read from the activity intent in
         * onCreate.
         */
        fun newInstance(): SubscriptionsFragment {

            return SubscriptionsFragment()
        }
    }
}
