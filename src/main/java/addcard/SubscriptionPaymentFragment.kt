/*
 * Shows a guided-step payment screen for one subscription period, which arrives as a serializable
 * argument. Loading runs as a chain on the main thread: onCreate calls loadUser, a loaded user
 * triggers loadCards, and loadCards hands off to loadPaymentSystems, which finally calls
 * showPaymentOptions. The user, cards and paymentSystems fields are filled along the way, and
 * showPaymentOptions and its click callbacks read them. Reload events from the bus restart the
 * chain from the user or from the cards, and a buy event opens the purchase step.
 */
package addcard

import android.os.Build
import android.os.Bundle
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidanceStylist.Guidance
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment as BaseGuidedStepFragment
import app.fragments.CallbackGuidedAction
import app.fragments.UserSession as Session
import app.payment.PaymentCardDialog
import app.payment.PayCardFragment
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.util.BuyEvent
import uz.allplay.apptv.util.ReloadCardsEvent
import uz.allplay.apptv.util.ReloadUserEvent
import uz.allplay.apptv.util.EventBus
import uz.allplay.apptv.util.EventBus as RxBus
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Card
import uz.allplay.base.api.model.PaymentSystem
import uz.allplay.base.api.model.PaymentSystemsResponse
import uz.allplay.base.api.model.SubscriptionPeriod
import uz.allplay.base.api.model.UserMe
import api.client.ApiError
import api.client.DataCallback
import api.client.DataResponse
import uz.allplay.apptv.util.BuyEvent as BuySubscriptionEvent
import uz.allplay.apptv.util.AppContainer as Singleton

class SubscriptionPaymentFragment : BaseGuidedStepFragment() {
  /**
   * Set once in onCreate from the "period" argument; onCreateGuidance and the action callbacks
   * read it, so it must be set before they run.
   */
  private lateinit var period: SubscriptionPeriod

  /**
   * Stays null when the payment-systems request fails. It is read only when the add-card action is
   * clicked.
   */
  private var paymentSystems: ArrayList<PaymentSystem>? = null
  private var user: UserMe? = null
  private var cards: ArrayList<Card> = arrayListOf()

  companion object {
    fun newInstance(period: SubscriptionPeriod): SubscriptionPaymentFragment {
      val f = SubscriptionPaymentFragment()
      val args = Bundle()
      args.putSerializable("period", period)
      f.arguments = args
      return f
    }
  }

  /**
   * Returns without building actions if the context or the user is missing, so it only shows
   * something once loadUser has succeeded. Each call rebuilds the whole list with setActions,
   * which lets reload events refresh it.
   */
  private fun showPaymentOptions() {
    val context = this.context ?: return

    val user = user ?: return

    // Replaces the balance text from onCreateGuidance, which may have been built while the user
    // was still null.
    guidanceStylist.titleView.text = getString(R.string.balance, user.balance)

    val actions = arrayListOf<GuidedAction>()

    // A non-focusable notice that only shows the full price that will be charged after the trial.
    actions.add(
      CallbackGuidedAction.Builder(context)
        .title("Внимание!")
        .description(
          String.format(
            "После окончания пробного периода с привязанной карты будет взиматься полная стоимость услуги: %s сум",
            period.real_price
          )
        )
        .focusable(false)
        .build()
    )

    // One action per saved card. Each click opens PayCardFragment for that card.
    cards.forEach { card ->
      val cardAction = CallbackGuidedAction.Builder(context)
        .setCallback {
          GuidedStepSupportFragment.add(
            parentFragmentManager,
            PayCardFragment.newInstance(
              card,
              1
            )
          )
        }
        .title(card.number)
        .description(
          String.format(
            "%s%s",
            card.expire,
            if (card.isDefault) ", основная" else ""
          )
        ).build()

      actions.add(cardAction)
    }

    actions.add(
      CallbackGuidedAction.Builder(context)
        .setCallback {
          // Payment systems may be missing if their request failed
          val paymentSystem = paymentSystems?.firstOrNull {
            it.type == "card"
          }

          // If no system has type "card", the merchant id falls back to an empty string.
          GuidedStepSupportFragment.add(
            parentFragmentManager,
            PaymentCardDialog.newInstance(
              paymentSystem?.merchantId ?: "",
              user,
              true,
              1
            )
          )
        }
        .title("Добавить карту Uzcard")
        .description("Введите номер карты и её срок действия")
        .build()
    )

    actions.add(
      CallbackGuidedAction.Builder(context)
        .setCallback {
          GuidedStepSupportFragment.add(
            parentFragmentManager,
            SubscriptionPurchaseStepFragment.newInstance(
              period,
              true
            )
          )
        }
        .title(getString(R.string.buy_subscription))
        .build()
    )


    actions.add(
      CallbackGuidedAction.Builder(context)
        .setCallback { finishGuidedStepSupportFragments() }
        .title(getString(R.string.cancel))
        .build()
    )

    setActions(actions)
  }

  /**
   * On error the current cards list is kept and the chain goes on. On success with null data, it
   * returns before loadPaymentSystems, so the actions are not rebuilt.
   */
  private fun loadCards() {
    holder.showSpinner()

    val api = Singleton.apiService

    api.getCards().enqueue(object : DataCallback<ArrayList<Card>>() {
      override fun onError(apiError: ApiError) {
        // After this check is true, the callback does nothing at all: the spinner stays and the
        // chain stops.
        if (isBackAllowed) return

        holder.hideSpinner()

        loadPaymentSystems()
      }

      override fun onSuccess(apiSuccess: DataResponse<ArrayList<Card>>) {
        if (isBackAllowed) return

        holder.hideSpinner()

        cards = apiSuccess.data ?: return

        loadPaymentSystems()
      }
    })
  }

  private fun loadPaymentSystems() {
    holder.showSpinner()

    val api = Singleton.apiService

    // Either result leads to showPaymentOptions, so the options appear even when payment systems
    // fail to load.
    api.getUserPaymentSystems(1).enqueue(object : DataCallback<PaymentSystemsResponse>() {
      override fun onError(apiError: ApiError) {
        if (isBackAllowed) return

        holder.hideSpinner()

        showPaymentOptions()
      }

      override fun onSuccess(apiSuccess: DataResponse<PaymentSystemsResponse>) {
        if (isBackAllowed) return

        holder.hideSpinner()

        showPaymentOptions()

        apiSuccess.data?.systems?.let { paymentSystems = it }
      }
    })
  }

  private fun loadUser() {
    holder.showSpinner()

    val userProvider = Singleton.userProvider

    // Passes true to getUser. The result is delivered on the main thread, because the callbacks
    // touch views and the next request.
    val disposable = userProvider.getUser(true)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::onUserLoaded, ::onUserError)

    disposable.addTo(disposables)
  }

  private fun onUserLoaded(user: UserMe) {
    holder.hideSpinner()

    this.user = user

    loadCards()
  }

  /**
   * Closes the guided steps before anything else. An error that is a Session.NoTokenException
   * closes them silently; any other error is turned into an ApiError and shown as a toast.
   */
  private fun onUserError(e: Throwable) {
    holder.hideSpinner()

    finishGuidedStepSupportFragments()

    if (e is Session.NoTokenException) return

    val apiError = ApiError.fromThrowable(e)

    apiError.data.toast(context)
  }

  private fun onUserRefreshEvent(event: ReloadUserEvent) {
    loadUser()
  }

  private fun onCardsRefreshEvent(event: ReloadCardsEvent) {
    loadCards()
  }

  private fun onBuySubscriptionEvent(event: BuySubscriptionEvent) {
    GuidedStepSupportFragment.add(
      parentFragmentManager,
      SubscriptionPurchaseStepFragment.newInstance(
        period,
        true
      )
    )
  }

  @Suppress("DEPRECATION")
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    val args = arguments ?: return

    // From API 33 the typed getSerializable overload is used; older versions use a cast.
    period = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      args.getSerializable("period", SubscriptionPeriod::class.java)
    } else {
      args.getSerializable("period") as? SubscriptionPeriod
    })!!

    // All three subscriptions go into disposables, so they end together with the fragment's other
    // work.
    val userRefreshEvent = RxBus.listen(ReloadUserEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::onUserRefreshEvent)

    userRefreshEvent.addTo(disposables)

    val cardsRefreshEvent = RxBus.listen(ReloadCardsEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::onCardsRefreshEvent)

    cardsRefreshEvent.addTo(disposables)

    val buySubscriptionEvent = EventBus.observe(BuyEvent::class.java)
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::onBuySubscriptionEvent)

    buySubscriptionEvent.addTo(disposables)

    loadUser()
  }

  /**
   * Can run before the user has loaded, so the balance is formatted from a possibly null value.
   * showPaymentOptions later overwrites the title view.
   */
  override fun onCreateGuidance(savedInstanceState: Bundle?): Guidance {
    val balance = getString(R.string.balance, user?.balance)
    val desc = String.format(
      "Срок: %s\nСтоимость: %s\nДля подключения тестовой подписки вам необходимо подключить суммовую карту Uzcard и пополнить ваш баланс на %d сум.\nПривязав карту оплаты вы соглашаетесь на подключение функции автопродления подписки.",
      period.days,
      period.price,
      period.price?.toInt()
    )
    val title = String.format(
      "Подключение тестовой подписки %s",
      period.service?.localizedName
    )

    return Guidance(
      balance,
      desc,
      title,
      null
    )
  }
}
