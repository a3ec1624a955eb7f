/*
 * Opens the payment step for one subscription period, passed in the launching intent's "period"
 * extra.
 */
package uz.allplay.apptv.section.account

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import addcard.SubscriptionPaymentFragment
import androidx.leanback.app.GuidedStepSupportFragment
import app.fragments.BaseScreenSaverActivity
import uz.allplay.base.api.model.SubscriptionPeriod

class GetPromoActivity : BaseScreenSaverActivity() {

    /**
     * Assigned in onCreate before the fragment is added.
     */
    lateinit var period: SubscriptionPeriod

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The typed getSerializableExtra overload exists only from API 33 on
        val extra = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra("period", SubscriptionPeriod::class.java)
        } else {
            intent.getSerializableExtra("period") as? SubscriptionPeriod
        }
        // Throws if the extra is missing or is not a SubscriptionPeriod; start always supplies it,
        // so other launchers must as well.
        period = extra!!

        // The payment step becomes the root of the activity's content rather than an entry on the
        // back stack.
        GuidedStepSupportFragment.addAsRoot(this, SubscriptionPaymentFragment.newInstance(period), android.R.id.content)
    }

    companion object {
        /**
         * Puts the period in as a Serializable extra under the key that onCreate reads, and a null
         * context is ignored.
         */
        fun start(context: Context?, period: SubscriptionPeriod) {
            if (context == null) return
            context.startActivity(
                Intent(context, GetPromoActivity::class.java)
                    .putExtra("period", period)
            )
        }
    }
}
