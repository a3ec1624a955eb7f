/*
 * Removes a saved card from its own payment screen. The card's pay step offers remove_card, which
 * leads to a confirm step with the same label. The test then checks the success toast and the
 * cards left in server state.
 */
package app.payment

import addcard.PaymentsKit
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.money.AddMoneyActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class RemoveCardFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    @Test
    fun aSavedCardIsRemovedFromItsPaymentScreen() {
        val activity = PaymentsKit.launch<AddMoneyActivity>(Intent(RuntimeEnvironment.getApplication(), AddMoneyActivity::class.java))
        PaymentsKit.waitStep(activity, PaymentMethodsFragment::class.java, "860049******1234")
        PaymentsKit.clickAction(activity, "860049******1234")
        PaymentsKit.waitStep(activity, PayCardFragment::class.java, activity.getString(R.string.remove_card))
        PaymentsKit.clickAction(activity, activity.getString(R.string.remove_card))
        // The confirm step uses the same remove_card label, so the second click must wait until
        // RemoveCardFragment is current.
        PaymentsKit.waitStep(activity, RemoveCardFragment::class.java, activity.getString(R.string.remove_card))
        PaymentsKit.clickAction(activity, activity.getString(R.string.remove_card))
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.remove_card_success) }
        // Only the card with id 2 may remain, so the removed card was the other of the two rows.
        assertEquals(listOf(2), PaymentsKit.rows("cards").map { it["id"].asInt })
    }
}
