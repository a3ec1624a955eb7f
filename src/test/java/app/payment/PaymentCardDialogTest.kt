/*
 * Adds a new card through the bank-card entry. enterCard fills the sum, number and expiry of the
 * card dialog and proceeds. The tests then follow either the SMS verify step to a topped-up
 * balance or the bank's refusal, and check the balance and the cards rows in server state.
 */
package app.payment

import addcard.PaymentsKit
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.money.AddMoneyActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PaymentCardDialogTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    private fun enterCard(number: String, expiry: String): AddMoneyActivity {
        val activity = PaymentsKit.launch<AddMoneyActivity>(Intent(RuntimeEnvironment.getApplication(), AddMoneyActivity::class.java))
        PaymentsKit.waitStep(activity, PaymentMethodsFragment::class.java, "Банковская карта")
        PaymentsKit.clickAction(activity, "Банковская карта")
        val step = PaymentsKit.waitStep(activity, PaymentCardDialog::class.java, activity.getString(R.string.proceed))
        // Actions 1, 3 and 4 get their descriptions set directly, not typed through an editor. The
        // 50000 on action 1 is the sum that turns the starting 100000 into 150000.
        step.findActionById(1L).description = "50000"
        step.findActionById(3L).description = number
        step.findActionById(4L).description = expiry
        PaymentsKit.clickAction(activity, activity.getString(R.string.proceed))
        return activity
    }

    @Test
    fun aNewUzcardIsLinkedThroughPaycomByItsSmsCodeAndTopsUpTheBalance() {
        val activity = enterCard("8600123456789012", "0928")
        val verify = PaymentsKit.waitStep(activity, CardVerifyFragment::class.java, activity.getString(R.string.pay))
        // The code is read only after a text starting with +99893 shows somewhere in the window.
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).any { it.startsWith("+99893") } }
        // The verify code comes from PaymentsKit.lastCode for the kind paycom_card_verify and goes
        // into action 1 of the verify step.
        verify.findActionById(1L).description = PaymentsKit.lastCode("paycom_card_verify")
        PaymentsKit.clickAction(activity, activity.getString(R.string.pay))
        StandIn.waitUntil { PaymentsKit.balance() == 150000 }
        // The full number is stored under _pan, and the row must also be marked verified.
        assertTrue(PaymentsKit.rows("cards").any { it["_pan"].asString == "8600123456789012" && it["is_verified"].asBoolean })
        // After payment the flow must return to the payment methods list.
        StandIn.waitUntil { PaymentsKit.step(activity) is PaymentMethodsFragment }
    }

    @Test
    fun aCardTheBankDoesNotKnowIsRefused() {
        enterCard("8600000000000000", "0928")
        StandIn.waitUntil { PaymentsKit.dialogTexts().any { it.contains("Card not found") } }
        assertEquals(100000, PaymentsKit.balance())
        // Two card rows means no row was added for the refused card.
        assertEquals(2, PaymentsKit.rows("cards").size)
    }
}
