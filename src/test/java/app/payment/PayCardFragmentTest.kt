/*
 * Drives the add-money flow with a saved card on a TV-sized Robolectric screen. payWith picks the
 * card, types the sum and presses pay. Each test then checks the toast and the account balance,
 * which starts at 100000.
 */
package app.payment

import addcard.PaymentsKit
import app.settings.Screens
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
class PayCardFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    /**
     * Waits for each step to show its expected action before clicking, so every click lands on the
     * screen it is meant for, and returns the activity so a test can read its strings.
     */
    private fun payWith(card: String, sum: String): AddMoneyActivity {
        val activity = PaymentsKit.launch<AddMoneyActivity>(Intent(RuntimeEnvironment.getApplication(), AddMoneyActivity::class.java))
        PaymentsKit.waitStep(activity, PaymentMethodsFragment::class.java, card)
        PaymentsKit.clickAction(activity, card)
        PaymentsKit.waitStep(activity, PayCardFragment::class.java, activity.getString(R.string.pay))
        Screens.edit(activity, 0L, sum) // the sum field, typed as the user does
        PaymentsKit.clickAction(activity, activity.getString(R.string.pay))
        return activity
    }

    @Test
    fun aSavedCardTopsUpTheBalance() {
        payWith("860049******1234", "20000")
        // The top-up toast is matched with contains; 100000 plus 20000 gives the asserted 120000.
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("topped up by 20000") == true }
        assertEquals(120000, PaymentsKit.balance())
    }

    @Test
    fun aDisabledCardIsRefused() {
        payWith("986000******5678", "1000")
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("The card is disabled") == true }
        // A refused card leaves the balance at its starting 100000.
        assertEquals(100000, PaymentsKit.balance())
    }

    @Test
    fun aSumTooLargeForANumberIsRefusedLikeAnEmptyOne() {
        // 99999999999 has eleven digits and is above 2147483647, the largest Kotlin Int. The test
        // expects the same toast as an empty sum field and no change in balance.
        val activity = payWith("860049******1234", "99999999999")
        // Runs for a fixed span instead of polling, then compares the latest toast exactly rather
        // than with contains.
        StandIn.runFor(300)
        assertEquals(activity.getString(R.string.sum_field_cannot), ShadowToast.getTextOfLatestToast())
        assertEquals(100000, PaymentsKit.balance())
    }
}
