/*
 * Leanback guided-step screen that lists ways for one user to pay: saved cards first, then payment
 * systems from the API, then a cancel action. onCreate reads the UserMe argument, subscribes to
 * ReloadCardsEvent and calls loadPaymentSystems. That request stores the systems and, only if at
 * least one has type "card", chains loadCards. Either path ends in buildPaymentMenu, which
 * rebuilds every action from the cards and paymentSystems fields. The API callbacks return early
 * when isBackAllowed is true, leaving the loading indicator as it is.
 */
package app.payment

import android.os.Build
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction as d0_2
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.apptv.util.ReloadCardsEvent
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.base.api.model.Card
import uz.allplay.base.api.model.PaymentSystem
import uz.allplay.base.api.model.PaymentSystemsResponse
import uz.allplay.base.api.model.UserMe
import io.reactivex.rxkotlin.addTo
import io.reactivex.android.schedulers.AndroidSchedulers

class PaymentMethodsFragment : GuidedStepFragment() {
    /**
     * Set in onCreate from the "user" argument, then read by onCreateGuidance and passed to
     * PaymentCardDialog.
     */
    private lateinit var userMe: UserMe
    /**
     * Replaced as a whole by each successful response and read by buildPaymentMenu; while it is
     * empty, no system rows are built.
     */
    private var paymentSystems = ArrayList<PaymentSystem>()
    /**
     * Stays empty when no system has type "card", so the menu then has no saved-card rows.
     */
    private var cards = ArrayList<Card>()


    /**
     * load user card list (in order to use it's for payment)
     */
    private fun loadCards() {
        // Called after the systems load and on every ReloadCardsEvent; it never calls showLoading
        // itself, but hides the loader on both success and error.
        AppContainer.apiService.getCards().enqueue(object : DataCallback<ArrayList<Card>>() {
            override fun onSuccess(apiSuccess: DataResponse<ArrayList<Card>>) {
                if (isBackAllowed)
                    return

                holder.hideLoading()
                // A null data field returns after hiding the loader, so the menu is not rebuilt
                // and keeps its previous rows.
                val userCards = apiSuccess.data ?: return

                cards = userCards
                buildPaymentMenu()
            }

            override fun onError(apiError: ApiError) {
                if (isBackAllowed)
                    return

                holder.hideLoading()
            }
        })
    }


    /**
     * load payments systems
     */
    private fun loadPaymentSystems() {
        holder.showLoading()
        AppContainer.apiService.getUserPaymentSystems(1).enqueue(object : DataCallback<PaymentSystemsResponse>() {
            override fun onSuccess(apiSuccess: DataResponse<PaymentSystemsResponse>) {
                if (isBackAllowed)
                    return

                holder.hideLoading()

                // A null systems list returns here, so no menu is built from this response.
                val systems = apiSuccess.data?.systems ?: return
                paymentSystems = systems

                // count available card
                var cardsCount = 0
                // Example: types card, click, card give cardsCount 2, so loadCards runs and the
                // menu waits for the card list; types click, payme give 0, and the menu is built
                // at once with no saved cards.
                for (system in systems)
                    if (system.type == "card")
                        cardsCount++

                // and load cards information (if it's possible)
                if (cardsCount > 0)
                    loadCards()
                else {
                    holder.hideLoading()
                    buildPaymentMenu()
                }
            }

            override fun onError(apiError: ApiError) {
                if (isBackAllowed) {
                    return
                }

                holder.hideLoading()
            }
        })
    }

    private fun buildPaymentMenu() {
        // Rows go in this order: saved cards, then systems in API order, then cancel. setActions
        // replaces the whole list, so rebuilding after a reload does not duplicate rows.
        val actions = ArrayList<d0_2>()
        // card list
        for (card in cards) {
            // Each card row opens PayCardFragment for that card. Its description is the expiry,
            // with the Russian suffix ", основная" added for the default card, e.g. expire E gives
            // "E, основная".
            actions.add(CallbackGuidedAction.Builder(requireContext())
                    .setCallback {
                        GuidedStepSupportFragment.add(parentFragmentManager, PayCardFragment.newInstance(card))
                    }
                    .title(card.number)
                    .description(String.format("%s%s", card.expire, if (card.isDefault) ", основная" else ""))
                    .build())
        }
        // payment system list
        for (paymentSystem in paymentSystems) {
            // Types are matched as exact strings, and any type not listed adds no row.
            when (paymentSystem.type) {
                "card" -> {
                    actions.add(CallbackGuidedAction.Builder(requireContext())
                            .setCallback {
                                GuidedStepSupportFragment.add(parentFragmentManager, PaymentCardDialog.newInstance(paymentSystem.merchantId, userMe))
                            }
                            .title(paymentSystem.name)
                            .description(paymentSystem.description)
                            .build())
                }
                "click" -> {
                    // The handler vars are read when the menu is built, so reassigning one affects
                    // only menus built afterwards.
                    actions.add(CallbackGuidedAction.Builder(requireContext())
                            .setCallback(ClickHandler)
                            .title(paymentSystem.name)
                            .description(paymentSystem.description)
                            .build())
                }
                "payme" -> {
                    actions.add(CallbackGuidedAction.Builder(requireContext())
                            .setCallback(PaymeHandler)
                            .title(paymentSystem.name)
                            .description(paymentSystem.description)
                            .build())
                }
                "upay" -> {
                    actions.add(CallbackGuidedAction.Builder(requireContext())
                            .setCallback(UpayHandler)
                            .title(paymentSystem.name)
                            .description(paymentSystem.description)
                            .build())
                }
                "paynet" -> {
                    actions.add(CallbackGuidedAction.Builder(requireContext())
                            .setCallback(PaynetHandler)
                            .title(paymentSystem.name)
                            .description(paymentSystem.description)
                            .build())
                }
                else -> {
                }
            }
        }
        // footer menu
        actions.add(CallbackGuidedAction.Builder(requireContext())
                .setCallback { finishGuidedStepSupportFragments() }
                .title(getString(R.string.cancel))
                .build())
        // update items
        setActions(actions)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bundle = arguments ?: return

        // API 33 and later use the typed getSerializable overload, older versions use a safe cast.
        // The !! throws if the value is missing or is not a UserMe.
        userMe = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable("user", UserMe::class.java)
        } else {
            bundle.getSerializable("user") as? UserMe
        }!!


        // Results are observed on the main thread because loadCards ends in UI updates. The
        // subscription is added to disposables so it is disposed along with them.
        val subscription = RxBus.listen(ReloadCardsEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { loadCards() }
        subscription.addTo(disposables)

        // Runs after userMe is set, because the built menu's card-system rows capture userMe.
        loadPaymentSystems()
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = String.format("Acme ID: %s", userMe.id)
        val description = getString(R.string.choose_payment)
        // The breadcrumb is the balance string resource filled with userMe.balance, and the title
        // carries the user id.
        val breadcrumb = getString(R.string.balance, userMe.balance)

        return GuidanceStylist.Guidance(title, breadcrumb, description, null)
    }

    companion object Factory {
        /**
         * Stores userMe under "user", the key that onCreate reads back.
         */
        fun newInstance(userMe: UserMe): PaymentMethodsFragment {
            val bundle = Bundle()
            bundle.putSerializable("user", userMe)
            val fragment = PaymentMethodsFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
