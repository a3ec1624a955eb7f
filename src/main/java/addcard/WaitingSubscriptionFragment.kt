/*
 * Shows a 30-second countdown that keeps checking whether a store subscription purchase has taken
 * effect. On each tick the timer may request the server's subscription list, at most once every 3
 * seconds. checkPurchases then looks for a Play purchase whose first SKU matches an external
 * service's product id. The fragment dismisses itself on a match, on a request error, or when the
 * countdown ends. The timer starts in onViewCreated and is cancelled in onPause, on a match and on
 * error. Request subscriptions live in disposables, which onDestroyView disposes.
 */
package addcard

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import app.binding.PreloaderBinding
import app.fragments.DisposableFragment
import app.util.Logger
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import api.client.DataResponse
import api.client.ErrorEnvelope
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer as Singleton
import uz.allplay.base.api.error.LoginError
import uz.allplay.base.api.model.Subscription
import retrofit2.HttpException
import java.util.Date
import kotlin.math.floor

@Suppress("DEPRECATION")
class WaitingSubscriptionFragment : DisposableFragment() {
  private lateinit var binding: PreloaderBinding
  /**
   * Time of the last request, used to throttle requests. It is null until the first tick, so the
   * first tick always sends one.
   */
  private var lastCheckTime: Date? = null

  private val timer = object : CountDownTimer(30 * 1000L, 1000L) {
    override fun onTick(millisUntilFinished: Long) {
      val now = Date()

      // Ticks come about once a second, and a request goes out only when 3000 ms or more have
      // passed. Ticks can arrive slightly less than a second apart, so a request may take three or
      // four ticks.
      if (lastCheckTime == null || (now.time - lastCheckTime!!.time) >= 3000L) {
        lastCheckTime = now

        loadSubscriptions()
      }

      // Shows whole seconds left, rounded down: 27400 ms left gives 27.4, which shows as 27.
      binding.time.text = getString(
        R.string.time,
        floor((millisUntilFinished / 1000F).toDouble()).toInt()
      )
    }

    override fun onFinish() {
      Toast.makeText(requireContext(), getString(R.string.error), Toast.LENGTH_SHORT).show()

      dismiss()
    }
  }

  companion object {
    fun newInstance() = WaitingSubscriptionFragment()
  }

  private fun loadSubscriptions(){
    val api = Singleton.apiService

    api.getSubscriptions()
      .observeOn(AndroidSchedulers.mainThread())
      .subscribe(::onSubscriptionsLoaded, ::onSubscriptionsError)
      .addTo(disposables)
  }

  private fun onSubscriptionsLoaded(response: DataResponse<ArrayList<Subscription>>){
    val subscriptions = response.data ?: return

    checkPurchases(subscriptions)
  }

  /**
   * Any error stops polling and closes the screen. Only an HTTP error whose body parses as
   * LoginError shows a toast. Parse failures are sent to Crashlytics, and an HTTP error with no
   * body is recorded as a RuntimeException.
   */
  private fun onSubscriptionsError(throwable: Throwable){
    timer.cancel()

    val response = (throwable as? HttpException)?.response()
    val errorBody = response?.errorBody()

    var errorEnvelope: ErrorEnvelope<LoginError>? = null

    if (errorBody != null) {
      try {
        val typeToken = object : TypeToken<LoginError>() {}

        val error = Gson().fromJson<LoginError>(errorBody.charStream(), typeToken.type)

        // Gson can return null for an empty body, and then no envelope is built.
        if (error != null) errorEnvelope = ErrorEnvelope(
          response!!.code(),
          error
        )
      } catch (e: JsonIOException) {
        FirebaseCrashlytics.getInstance().recordException(e)
      } catch (e: JsonSyntaxException) {
        FirebaseCrashlytics.getInstance().recordException(e)
      }
    } else if (throwable is HttpException) {
      FirebaseCrashlytics.getInstance().recordException(RuntimeException("No response from server"))
    }

    errorEnvelope?.data?.toast(requireContext())

    dismiss()
  }

  private fun checkPurchases(subscriptions: ArrayList<Subscription>){
    val purchases = Singleton.billingLifecycle.purchases.value

    Logger.log(purchases.toString())

    // Drops subscriptions whose service is set and not external. Entries with a null service are
    // kept.
    subscriptions.removeAll {
      val service = it.service
      service != null && !service.isExternal
    }

    // A service with id 5 yields "uz.allplay.app.sub.5_30". A null service puts the text "null"
    // where the id goes.
    val subscriptionIds = subscriptions.mapTo(arrayListOf()) {
      "uz.allplay.app.sub.${it.service?.id}_30"
    }

    // Only the first SKU of each purchase is compared. With no purchase list, this is false and
    // polling continues.
    val purchasesApproved = purchases?.any {
      subscriptionIds.contains(it.skus[0])
    } == true

    if (purchasesApproved){
      Toast.makeText(requireContext(), getString(R.string.subscription_activated), Toast.LENGTH_SHORT).show()

      timer.cancel()

      dismiss()
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(
      R.layout.waiting_sub_fragment,
      container,
      false
    )
  }

  override fun onDestroyView() {
    // Disposed before super, so in-flight requests stop delivering callbacks once the view is
    // gone.
    disposables.dispose()
    super.onDestroyView()
  }

  override fun onPause() {
    super.onPause()

    // The timer does not resume on return, because it is started only in onViewCreated.
    timer.cancel()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    binding = PreloaderBinding.bind(view)

    timer.start()
  }
}
