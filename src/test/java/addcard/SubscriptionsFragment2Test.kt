/*
 * Buys from the packages screen opened through the More row's packages entry. buyKids30 clicks the
 * 15000.0 card, waits for a purchase step showing the package name and presses buy. Each test then
 * waits for its toast and checks the server rows it should have changed or left alone. A second
 * account pays from its balance, the default account is refused for its PIN, and a store-only
 * package buys nothing.
 */
package addcard

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.BuySubscriptionActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SubscriptionsFragment2Test {
    /**
     * Returns as soon as buy is pressed without waiting for the outcome, so each caller waits on
     * its own toast.
     */
    private fun buyKids30(): BuySubscriptionActivity {
        val intent = PaymentsKit.fromMoreRow(R.string.go_to_packages)
        assertEquals(BuySubscriptionActivity::class.java.name, intent.component!!.className)
        val activity = PaymentsKit.launch<BuySubscriptionActivity>(intent)
        PaymentsKit.clickCard(activity, "15000.0") // the children's package, 30 days
        PaymentsKit.waitStep(activity, SubscriptionPurchaseStepFragment::class.java, activity.getString(R.string.buy))
        assertTrue(StandIn.texts(activity.window.decorView).any { it.contains("Подписка на: Детский") })
        PaymentsKit.clickAction(activity, activity.getString(R.string.buy))
        return activity
    }

    @Test
    fun aPeriodOfThePackagesScreenIsBoughtFromTheBalance() {
        PaymentsKit.setUp("maria@example.com", "maria2024")
        // The balance is set under the state object's lock, the same lock these tests take
        // wherever they touch that state.
        synchronized(StandIn.server.state()) { PaymentsKit.user("maria@example.com").addProperty("balance", 30000) }
        val activity = buyKids30()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.success) }
        // A 30000 balance less the 15000 price leaves 15000.
        assertEquals(15000, PaymentsKit.balance("maria@example.com"))
        assertTrue(PaymentsKit.subscribed(2, 11))
    }

    @Test
    fun anAccountWithAPinIsRefusedHereForThisScreenSendsNoPin() {
        PaymentsKit.setUp()
        // The expiry is read before buying so the test can prove the refusal left subscription 1
        // untouched.
        val expiry = PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }["expired_at"].asString
        buyKids30()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("Wrong PIN code") == true }
        // 100000 is the default account's balance, the figure the profile test also expects, so
        // nothing was charged.
        assertEquals(100000, PaymentsKit.balance())
        assertEquals(expiry, PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }["expired_at"].asString)
    }

    @Test
    fun aStoreOnlyPackageBuysNothingWhileBillingIsUnavailable() {
        PaymentsKit.setUp("maria@example.com", "maria2024")
        synchronized(StandIn.server.state()) { PaymentsKit.user("maria@example.com").addProperty("balance", 50000) }
        val activity = PaymentsKit.launch<BuySubscriptionActivity>(PaymentsKit.fromMoreRow(R.string.go_to_packages))
        // the store-only package, 30 days, in the last row: the remote's down key moves the focus there, as the window does
        StandIn.waitUntil { PaymentsKit.card(activity.window.decorView, "30000.0") != null && activity.window.decorView.findFocus() != null }
        // Four down moves from the focused view reach the last row; each move focuses what
        // focusSearch finds and runs 100 ms before the next.
        repeat(4) { activity.window.decorView.findFocus().focusSearch(View.FOCUS_DOWN)!!.requestFocus(); StandIn.runFor(100) }
        PaymentsKit.clickCard(activity, "45000.0")
        StandIn.runFor(500)
        // No purchase step opened, and the unchanged 50000 balance with subscribed(2, 13) false
        // confirm that nothing was bought.
        assertNull(PaymentsKit.step(activity))
        assertEquals(50000, PaymentsKit.balance("maria@example.com"))
        assertFalse(PaymentsKit.subscribed(2, 13))
    }
}
