/*
 * Shows a TV-style confirmation step for buying one subscription period, or for activating it as a
 * promo. newInstance packs the period and promo flag into the arguments. onCreate reads them back
 * and builds three actions: an auto-renew row with yes/no choices, buy and cancel. Buy sends one
 * API request. Its result comes back on the main thread, where it shows a toast and, on success,
 * logs an analytics event with the price and closes the step.
 */
package addcard

import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.CallbackGuidedAction
import app.fragments.GuidedStepFragment
import api.client.ApiError
import api.client.DataResponse
import com.google.firebase.analytics.FirebaseAnalytics
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Subscription
import uz.allplay.base.api.model.SubscriptionPeriod
import io.reactivex.android.schedulers.AndroidSchedulers
import uz.allplay.apptv.util.AppContainer as Singleton
import io.reactivex.rxkotlin.addTo as a

class SubscriptionPurchaseStepFragment : GuidedStepFragment() {
    /**
     * Assigned only in onCreate. The fragment lifecycle calls onCreate before the guidance is
     * built, so onCreateGuidance can read it.
     */
    private lateinit var period: SubscriptionPeriod
    private var isPromo: Boolean = false
    /**
     * Starts true to match the "yes" description the auto-renew row shows at first. Only the
     * yes/no sub-action callbacks change it.
     */
    private var autoRenew: Boolean = true

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        // The day count picks the plural form through its absolute value and is also the format
        // argument, so 30 days uses the plural category for 30 and prints 30.
        return GuidanceStylist.Guidance(
                getString(R.string.approve_buy),
                "${getString(R.string.you_are_going_buy)}:\n" +
                        "Подписка на: ${period.service?.localizedName}\n" +
                        "${getString(R.string.for_price)} ${period.price} ${period.currency}\n" +
                        "${getString(R.string.for_days)} ${resources.getQuantityString(R.plurals.days, Math.abs(period.days!!), period.days!!)}",
                "", null)
    }

    // Доплнительно создаем шаг для автопродления

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a context or arguments, onCreate returns before any action is built.
        val context = context ?: return
        val arguments = arguments ?: return

        // API 33 and newer use the typed getSerializable. Older versions cast the untyped result.
        // Either way a missing "period" throws.
        period = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable("period",SubscriptionPeriod::class.java)!!
        } else {
            (arguments.getSerializable("period") as? SubscriptionPeriod)!!
        }

        // Falls back to false when the key is absent.
        isPromo = arguments.getBoolean("is_promo", false)

        val autoRenewOptions = ArrayList<GuidedAction>()
        autoRenewOptions.add(CallbackGuidedAction.Builder(context).setCallback { acci ->
            // 0 — id действия автопродления
            val index = findActionPositionById(0)
            actions[index].setDescription(acci.title)
            notifyActionChanged(index)
            autoRenew = true
        }.title(getString(R.string.yes)).build())

        autoRenewOptions.add(CallbackGuidedAction.Builder(context).setCallback { acci ->
            val index = findActionPositionById(0)
            actions[index].setDescription(acci.title)
            notifyActionChanged(index)
            autoRenew = false
        }.title(getString(R.string.no)).build())

        // Id 0 is the lookup key the choice callbacks use. In promo mode there are no sub-actions,
        // so autoRenew keeps its default true.
        actions.add(GuidedAction.Builder(context).id(0)
            .title(getString(R.string.auto_renew))
            .description(getString(R.string.yes))
            .subActions(if (isPromo) null else autoRenewOptions)
            .build()
        )


        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            startPurchase()
        }.title(getString(R.string.buy)).build())

        actions.add(CallbackGuidedAction.Builder(context).setCallback {
            finishGuidedStepSupportFragments()
        }.title(getString(R.string.cancel)).build())
    }

    private fun startPurchase() {
        // The activity is captured here so the success callback gets a non-null activity for its
        // toast.
        val activity = activity  ?: return

        if (isPromo) {
            // The promo path sends only the service id. The days count and autoRenew are not part
            // of this request.
            Singleton.apiService.postPromo(period.service!!.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { result -> onPromoSuccess(activity, this, result) },
                { error -> onPromoError(this, error) })
                .a(this.disposables)
        } else {
            // Without a service id, nothing is requested and no feedback is shown.
            val serviceId = period.service?.id ?: return

            // Flags go as integers, so autoRenew true sends 1 and false sends 0. observeOn moves
            // the callbacks to the main thread, and the subscription is added to the fragment's
            // disposables container.
            AppContainer.apiService.postBuySubscription(
                serviceId, period.days!!,
                if (autoRenew) 1 else 0,
                if (isPromo) 1 else 0
            )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { result -> onPurchaseSuccess(activity, this, result) },
                { error -> onPurchaseError(this, error) })
                .a(disposables)
        }
    }

    private fun onPromoSuccess(activity: FragmentActivity, fragment: SubscriptionPurchaseStepFragment, response: DataResponse<Subscription>) {
        Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.requireContext())
        val bundle = Bundle()
        // The value parameter is added only when a price exists, but the event is logged either
        // way.
        period.price?.let {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, it.toDouble())
        }
        mFirebaseAnalytics.logEvent("xyz_success", bundle)

        fragment.finishGuidedStepSupportFragments()
    }

    private fun onPromoError(fragment: SubscriptionPurchaseStepFragment, throwable: Throwable) {
        // Turns any failure into an ApiError and shows its data as a toast. The step stays open so
        // the user can retry.
        ApiError.fromThrowable(throwable).data.toast(fragment.context)
    }

    // Ставим колбеки если все ок
    private fun onPurchaseSuccess(activity: FragmentActivity, fragment: SubscriptionPurchaseStepFragment, response: DataResponse<Subscription>) {
        Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.requireContext())
        val bundle = Bundle()
        // Reads the price through the passed fragment, which here is this same instance.
        fragment.period.price?.let {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, it.toDouble())
        }

        mFirebaseAnalytics.logEvent("xyz_success", bundle)
        fragment.finishGuidedStepSupportFragments()

    }

    // Если ошибка - сообщаем
    private fun onPurchaseError(fragment: SubscriptionPurchaseStepFragment, throwable: Throwable) {
        ApiError.fromThrowable(throwable).data.toast(fragment.context)
    }

    // В этой функции конструируем фрагмент с учетом начальных параметров
    companion object {
        /**
         * isPromo is stored with putSerializable under "is_promo", and onCreate reads it back with
         * getBoolean.
         */
        fun newInstance(period: SubscriptionPeriod, isPromo: Boolean = false): SubscriptionPurchaseStepFragment {
            val args = Bundle()
            args.putSerializable("period", period)

            args.putSerializable("is_promo", isPromo)
            val fragment = SubscriptionPurchaseStepFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
