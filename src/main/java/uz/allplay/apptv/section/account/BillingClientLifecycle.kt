/*
 * Wraps the Play Billing client as a process-wide singleton that follows a lifecycle owner.
 * ON_CREATE builds the client and starts connecting, and ON_DESTROY ends the connection. Once
 * setup succeeds it queries details for a fixed subscription list, then the owned subscriptions,
 * then any list requested earlier through querySkuDetailsFor. Results arrive on the billing
 * callbacks implemented here and are published through two LiveData fields: purchases as a list
 * and skuDetails as a map keyed by sku. Callers start a purchase with launchBillingFlow and read
 * the outcome from purchases.
 */
package uz.allplay.apptv.section.account

import android.app.Activity
import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.OnLifecycleEvent
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import app.util.Logger

/**
 * create() must have run, through a lifecycle observer registration, before any other method
 * touches billingClient, or the lateinit access throws.
 */
class BillingClientLifecycle private constructor(
    private val application: Application
) : LifecycleObserver, PurchasesUpdatedListener, PurchasesResponseListener, SkuDetailsResponseListener,
    BillingClientStateListener {

    private lateinit var billingClient: BillingClient

    /**
     * Written with postValue, so updates from billing callbacks on any thread reach observers on
     * the main thread.
     */
    private val purchasesLiveData = MutableLiveData<List<Purchase>>()
    private val skuDetailsLiveData = MutableLiveData<Map<String, SkuDetails>>()

    /**
     * Set only by a successful setup and never cleared, including on disconnect.
     */
    private var connected = false
    /**
     * Records that querySkuDetailsFor ran before the connection was ready, and it is never reset.
     */
    private var skuQueryPending = false
    private var skuList = emptyList<String>()

    /**
     * Exposed as MutableLiveData, so outside code can also post values into these streams.
     */
    val purchases: MutableLiveData<List<Purchase>>
        get() = purchasesLiveData

    val skuDetails: MutableLiveData<Map<String, SkuDetails>>
        get() = skuDetailsLiveData


    /**
     * Only logs counts: for example, three purchases with one acknowledged log acknowledged=1
     * unacknowledged=2.
     */
    private fun logAcknowledgementStatus(purchasesList: List<Purchase>) {
        var ackCount = 0
        var nonAckCount = 0
        for (purchase in purchasesList) {
            if (purchase.isAcknowledged) {
                ackCount++
            } else {
                nonAckCount++
            }
        }
        Logger.log("logAcknowledgementStatus: acknowledged=$ackCount unacknowledged=$nonAckCount")
    }

    /**
     * Posts the list even when it is null, so purchases observers receive null for a canceled or
     * empty result and must handle it.
     */
    private fun processPurchases(purchasesList: List<Purchase>?) {
        Logger.log("processPurchases: ${purchasesList?.size} purchase(s)")
        Logger.log("purchases: $purchasesList")
        Logger.log("purchases: ${purchasesList?.map { it.skus.toString() }}")

        purchasesLiveData.postValue(purchasesList)

        if (purchasesList != null) {
            logAcknowledgementStatus(purchasesList)
        }
    }

    /**
     * Always asks for SUBSCRIPTION_SKUS as subscriptions, and the answer is handled by
     * onSkuDetailsResponse.
     */
    private fun querySkuDetails() {
        Logger.log("querySkuDetails")

        val params = SkuDetailsParams.newBuilder()
            .setType(BillingClient.SkuType.SUBS)
            .setSkusList(SUBSCRIPTION_SKUS)
            .build()

        Logger.log("querySkuDetailsAsync")


        billingClient.querySkuDetailsAsync(params, this@BillingClientLifecycle)

    }

    /**
     * Builds a fresh client with this object as the purchase update listener, and the connection
     * completes asynchronously in onBillingSetupFinished.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun create() {
        Logger.log("ON_CREATE")

        billingClient = BillingClient.newBuilder(application.applicationContext)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        if (!billingClient.isReady) {
            Logger.log("BillingClient: Start connection...")
            billingClient.startConnection(this@BillingClientLifecycle)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        Logger.log("ON_DESTROY")
        // Ends the connection only if the client is ready at destroy time.
        if (billingClient.isReady) {
            Logger.log("BillingClient can only be used once -- closing connection")
            billingClient.endConnection()
        }
    }

    /**
     * The response code is not checked, so whatever list arrives is posted as purchases.
     */
    override fun onQueryPurchasesResponse(billingResult: BillingResult, purchasesList: MutableList<Purchase>) {
        processPurchases(purchasesList)
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage

        // Every non-OK code listed here only logs and leaves skuDetails at its previous value, and
        // codes not listed are ignored silently.
        when (responseCode) {
            BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
            BillingClient.BillingResponseCode.USER_CANCELED,
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED,
            BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> Logger.log(
                "onSkuDetailsResponse: $responseCode $debugMessage"
            )
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE,
            BillingClient.BillingResponseCode.DEVELOPER_ERROR,
            BillingClient.BillingResponseCode.ERROR -> Logger.log(
                "onSkuDetailsResponse: $responseCode $debugMessage"
            )
            BillingClient.BillingResponseCode.OK -> {
                Logger.log("onSkuDetailsResponse: $responseCode $debugMessage")
                // Always compared against the fixed list size of two, even for answers to
                // querySkuDetailsFor with a different list.
                val expectedSkuDetailsCount = SUBSCRIPTION_SKUS.size

                if (skuDetailsList == null) {
                    skuDetailsLiveData.postValue(emptyMap())
                    Logger.log(
                        "onSkuDetailsResponse: " +
                                "Expected $expectedSkuDetailsCount, " +
                                "Found null SkuDetails. " +
                                "Check to see if the SKUs you requested are correctly published " +
                                "in the Google Play Console."
                    )
                } else {
                    // Keyed by sku, so duplicate entries collapse: two details for one sku give a
                    // count of one and the mismatch message.
                    val skuDetailsMap = HashMap<String, SkuDetails>()
                    for (details in skuDetailsList) {
                        skuDetailsMap[details.sku] = details
                    }
                    val skuDetailsCount = skuDetailsMap.size
                    if (skuDetailsCount == expectedSkuDetailsCount) {
                        Logger.log("onSkuDetailsResponse: Found $skuDetailsCount SkuDetails")
                    } else {
                        Logger.log(
                            "onSkuDetailsResponse: " +
                                    "Expected $expectedSkuDetailsCount, " +
                                    "Found $skuDetailsCount SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console."
                        )
                    }
                    // Replaces the whole map, so when both the fixed query and a
                    // querySkuDetailsFor query run, observers see whichever answer arrives last.
                    skuDetailsLiveData.postValue(skuDetailsMap)
                }
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log("onPurchasesUpdated: $responseCode $debugMessage")

        // OK publishes the list, including null, and USER_CANCELED posts null. ITEM_ALREADY_OWNED
        // and DEVELOPER_ERROR only log, and any other code does nothing.
        when (responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                if (purchases == null) {
                    Logger.log("onPurchasesUpdated: null purchase list")
                    processPurchases(null)
                } else {
                    processPurchases(purchases)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                processPurchases(null)
                Logger.log("onPurchasesUpdated: User canceled the purchase")
            }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                Logger.log("onPurchasesUpdated: The user already owns this item")
            }
            BillingClient.BillingResponseCode.DEVELOPER_ERROR -> {
                Logger.log(
                    "onPurchasesUpdated: Developer error means that Google Play " +
                            "does not recognize the configuration. If you are just getting started, " +
                            "make sure you have configured the application correctly in the " +
                            "Google Play Console. The SKU product ID must match and the APK you " +
                            "are using must be signed with release keys."
                )
            }
        }
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log("onBillingSetupFinished: $responseCode $debugMessage")

        // On failure nothing is retried and connected stays false, so later querySkuDetailsFor
        // calls only mark themselves pending.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            connected = true
            querySkuDetails()
            queryPurchases()
            if (skuQueryPending) {
                querySkuDetailsFor(skuList)
            }
        }
    }

    /**
     * No reconnect is attempted here, and connected is not cleared.
     */
    override fun onBillingServiceDisconnected() {
        Logger.log("onBillingServiceDisconnected")
    }


    /**
     * A client that is not ready is only logged, the launch is still attempted, and its response
     * code is returned for the caller to act on.
     */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {

        if (!billingClient.isReady) {
            Logger.log("launchBillingFlow: BillingClient is not ready")
        }

        val billingResult: BillingResult = billingClient.launchBillingFlow(activity, params)
        val responseCode = billingResult.responseCode
        val debugMessage = billingResult.debugMessage
        Logger.log("launchBillingFlow: BillingResponse $responseCode $debugMessage")
        return responseCode
    }


    /**
     * As in launchBillingFlow, the ready check only logs, and results arrive in
     * onQueryPurchasesResponse.
     */
    fun queryPurchases() {
        if (!billingClient.isReady) {
            Logger.log("queryPurchases: BillingClient is not ready")
        }

        Logger.log("queryPurchases: SUBS")
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, this@BillingClientLifecycle)

    }

    fun querySkuDetailsFor(listOfSkus: List<String>) {
        // The list is kept even when it is sent now, and onBillingSetupFinished resends it only if
        // this call came before the connection.
        skuList = listOfSkus

        if (connected) {
            val params = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.SUBS)
                .setSkusList(listOfSkus)
                .build()

            Logger.log("querySkuDetailsAsync")

            billingClient.querySkuDetailsAsync(params, this@BillingClientLifecycle)
        } else {
            skuQueryPending = true
        }
    }

    companion object {
        private val SUBSCRIPTION_SKUS = listOf(
            "uz.allplay.app.sub.31_30",
            "uz.allplay.app.sub.32_30"

        )

        /**
         * Uses double-checked locking: the first Application passed creates the instance, and
         * later calls return it whatever argument they pass.
         */
        @Volatile
        private var INSTANCE: BillingClientLifecycle? = null

        fun getInstance(app: Application): BillingClientLifecycle =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: BillingClientLifecycle(app).also { INSTANCE = it }
            }

    }
}
