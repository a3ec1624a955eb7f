/*
 * Drives the promo purchase of GetPromoActivity, with a period passed as an extra. The payment
 * step must list a saved card, and buy-subscription leads to a purchase step whose buy action ends
 * in a success toast. That purchase records service 11 in the user's promo-used list. Launching
 * the same intent again and repeating every step must end in a toast saying the promo was already
 * used.
 */
package addcard

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.GetPromoActivity
import uz.allplay.base.api.model.Service
import uz.allplay.base.api.model.SubscriptionPeriod

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SubscriptionPaymentFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    @Test
    fun thePromoScreenOffersTheCardsAndTakesThePromoPeriodOnce() {
        // the extra the iptv screens pass: the package's promo period
        val period = SubscriptionPeriod(Service().apply { id = 11; name = "Детский" }, 7, 0.0, 15000, "сум")
        val intent = Intent(RuntimeEnvironment.getApplication(), GetPromoActivity::class.java).putExtra("period", period)
        val activity = PaymentsKit.launch<GetPromoActivity>(intent)
        val step = PaymentsKit.waitStep(activity, SubscriptionPaymentFragment::class.java, activity.getString(R.string.buy_subscription))
        // The masked card number must appear as an action title, so the saved card is offered
        // before anything is paid.
        assertTrue(step.actions.any { it.title == "860049******1234" })
        PaymentsKit.clickAction(activity, activity.getString(R.string.buy_subscription))
        PaymentsKit.waitStep(activity, SubscriptionPurchaseStepFragment::class.java, activity.getString(R.string.buy))
        PaymentsKit.clickAction(activity, activity.getString(R.string.buy))
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.success) }
        // The list must hold exactly one entry, so a second record or a different service id fails
        // here.
        assertEquals(listOf(11), PaymentsKit.user()["_promo_used"].asJsonArray.map { it.asInt })
        // the promo period is taken once only
        val again = PaymentsKit.launch<GetPromoActivity>(intent)
        PaymentsKit.waitStep(again, SubscriptionPaymentFragment::class.java, activity.getString(R.string.buy_subscription))
        PaymentsKit.clickAction(again, activity.getString(R.string.buy_subscription))
        PaymentsKit.waitStep(again, SubscriptionPurchaseStepFragment::class.java, activity.getString(R.string.buy))
        PaymentsKit.clickAction(again, activity.getString(R.string.buy))
        // The toast is matched by substring, and the safe call keeps the check false while no
        // toast has been shown yet.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("already used") == true }
    }
}
