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
import n9.a
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.SubscriptionPeriod
import io.reactivex.android.schedulers.AndroidSchedulers

class SubscriptionPurchaseStepFragment : GuidedStepFragment() {
    /**
     * Assigned from the "period" argument in Q0; j3 reads it, so reading it before that assignment
     * throws.
     */
    private lateinit var period: SubscriptionPeriod
    private var isPromo: Boolean = false
    private var autoRenew: Boolean = true

    override fun j3(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
                getString(R.string.approve_buy),
                "${getString(R.string.you_are_going_buy)}:\n" +
                        "Подписка на: ${period.service?.localizedName}\n" +
                        "${getString(R.string.for_price)} ${period.price} ${period.currency}\n" +
                        "${getString(R.string.for_days)} ${resources.getQuantityString(R.plurals.days, Math.abs(period.days!!), period.days!!)}",
                "", null)
    }

    // Доплнительно создаем шаг для автопродления

    override fun Q0(savedInstanceState: Bundle?) {
        super.Q0(savedInstanceState)

        // Without a context or arguments no actions are added and period stays unset.
        val context = context ?: return
        val arguments = G() ?: return

        // API 33+ has the typed getSerializable; older levels need the untyped call and a cast.
        // Either way a missing "period" throws.
        period = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getSerializable("period",SubscriptionPeriod::class.java)!!
        } else {
            (arguments.getSerializable("period") as? SubscriptionPeriod)!!
        }

        // newInstance stores this with putSerializable; the boxed Boolean still reads back, and a
        // missing key means false.
        isPromo = arguments.getBoolean("is_promo", false)

        val autoRenewOptions = ArrayList<CallbackGuidedAction>()
        // Both choices look up the action with id 0, so that id must match the auto-renew row
        // added below.
        autoRenewOptions.add(CallbackGuidedAction.Builder(context).setCallback { acci ->
            // 0 — id действия автопродления
            val index = I2(0)
            N2()[index].N(acci.u())
            c3(index)
            autoRenew = true
        }.m(getString(R.string.yes)).n())

        autoRenewOptions.add(CallbackGuidedAction.Builder(context).setCallback { acci ->
            val index = I2(0)
            N2()[index].N(acci.u())
            c3(index)
            autoRenew = false
        }.m(getString(R.string.no)).n())

        // Promo rows get no sub-choices, so the row stays at "yes"; the promo request never sends
        // autoRenew.
        N2().add(GuidedAction.Builder(context).i(0)
            .m(getString(R.string.auto_renew))
            .b(getString(R.string.yes))
            .l(if (isPromo) null else autoRenewOptions)
            .n()
        )


        N2().add(CallbackGuidedAction.Builder(context).setCallback {
            startPurchase()
        }.m(getString(R.string.buy)).n())

        N2().add(CallbackGuidedAction.Builder(context).setCallback {
            J2()
        }.m(getString(R.string.cancel)).n())
    }

    private fun startPurchase() {
        val activity = B()  ?: return

        if (isPromo) {
            // A promo period without a service throws here, unlike the paid branch.
            AppContainer.apiService.postPromo(period.service!!.id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                { result -> onPromoSuccess(activity, this, result) },
                { error -> onPromoError(this, error) })
                .a(this.disposables)
        } else {
            // With no service id the purchase is skipped without any message.
            val serviceId = period.service?.id ?: return

            AppContainer.apiService.postBuySubscription2(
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

    private fun onPromoSuccess(activity: FragmentActivity, fragment: SubscriptionPurchaseStepFragment, response: DataResponse) {
        Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.W1())
        val bundle = Bundle()
        // With no price the event is still logged, just without a value.
        period.price?.let {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, it.toDouble())
        }
        mFirebaseAnalytics.logEvent("xyz_success", bundle)

        fragment.J2()
    }

    private fun onPromoError(fragment: SubscriptionPurchaseStepFragment, throwable: Throwable) {
        ApiError.fromThrowable(throwable).data.toast(fragment.context)
    }

    // Ставим колбеки если все ок
    private fun onPurchaseSuccess(activity: FragmentActivity, fragment: SubscriptionPurchaseStepFragment, response: DataResponse) {
        Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show()

        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(fragment.W1())
        val bundle = Bundle()
        fragment.period.price?.let {
            bundle.putDouble(FirebaseAnalytics.Param.VALUE, it.toDouble())
        }

        mFirebaseAnalytics.logEvent("xyz_success", bundle)
        fragment.J2()

    }

    // Если ошибка - сообщаем
    private fun onPurchaseError(fragment: SubscriptionPurchaseStepFragment, throwable: Throwable) {
        ApiError.fromThrowable(throwable).data.toast(fragment.context)
    }

    // В этой функции конструируем фрагмент с учетом начальных параметров
    companion object {
        fun newInstance(period: SubscriptionPeriod, isPromo: Boolean = false): SubscriptionPurchaseStepFragment {
            val args = Bundle()
            args.putSerializable("period", period)

            args.putSerializable("is_promo", isPromo)
            val fragment = SubscriptionPurchaseStepFragment()
            fragment.f2(args)
            return fragment
        }
    }
}
