/*
 * Tests the subscriptions screen, which sits behind a PIN dialog tagged pin_ver_dialog in the
 * first fragment's child manager; 1234 passes and 0000 is refused. Past the PIN, choosing the
 * renewing package opens a cancel dialog whose reason is stored on the subscription row. Choosing
 * the package again turns renewal back on. Other tests check that a store-only package buys
 * nothing while billing is unavailable, and that the waiting dialog for a store purchase gives up
 * with an error.
 */
package addcard

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.allplay.apptv.util.AppContainer
import app.settings.PinVerifyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.util.OtpView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SubscriptionsFragment3Test {
    @Before
    fun signIn() = PaymentsKit.setUp()

    /**
     * Gives null while the screen has no fragment or the dialog is absent, so waits can poll it
     * before it exists.
     */
    private fun pin(activity: SubscriptionsActivity): PinVerifyDialog? =
        activity.supportFragmentManager.fragments.firstOrNull()?.childFragmentManager?.findFragmentByTag("pin_ver_dialog") as PinVerifyDialog?

    private fun enterPin(activity: SubscriptionsActivity, code: String) {
        // Types the code into the OtpView, presses check and runs 100 ms so the toast or dismissal
        // is in place before the caller checks.
        val dialog = pin(activity)!!
        dialog.requireView().findViewById<OtpView>(R.id.code)!!.setText(code)
        dialog.requireView().findViewById<Button>(R.id.check)!!.performClick()
        StandIn.runFor(100)
    }

    @Test
    fun theSubscriptionsCardOpensTheListBehindThePin() {
        val intent = PaymentsKit.fromMoreRow(R.string.your_subscriptions)
        assertEquals(SubscriptionsActivity::class.java.name, intent.component!!.className)
        val activity = PaymentsKit.launch<SubscriptionsActivity>(intent)
        StandIn.waitUntil { pin(activity)?.view != null }
        enterPin(activity, "0000")
        // A wrong code leaves the dialog in place, which is why the second enterPin can still find
        // it.
        assertEquals(activity.getString(R.string.wrong_pincode), ShadowToast.getTextOfLatestToast())
        enterPin(activity, "1234")
        // Accepts both a dialog that is gone and one still found but no longer added.
        assertTrue(pin(activity) == null || !pin(activity)!!.isAdded)
        // the user's subscription and the packages to buy, from the stand-in
        StandIn.waitUntil { PaymentsKit.card(activity.window.decorView, "Детский") != null && PaymentsKit.card(activity.window.decorView, "Премиум") != null }
        // The active-subscriptions heading must be one exact text on the screen.
        assertTrue(StandIn.texts(activity.window.decorView).contains(activity.getString(R.string.active_subscriptions)))
    }

    /**
     * Starts the screen from a plain Intent rather than the More row and passes the PIN, for tests
     * that begin on the list.
     */
    private fun open(): SubscriptionsActivity {
        val activity = PaymentsKit.launch<SubscriptionsActivity>(Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity::class.java))
        StandIn.waitUntil { pin(activity)?.view != null }
        enterPin(activity, "1234")
        return activity
    }

    /** Chooses the renewing subscription, which opens the dialog asking why its renewal is cancelled. */
    private fun cancelDialog(activity: SubscriptionsActivity): CancelSubscriptionDialog {
        PaymentsKit.clickCard(activity, "Детский")
        // Waits for the dialog's view and not just the fragment, since callers read views out of
        // it at once.
        StandIn.waitUntil { (activity.supportFragmentManager.findFragmentByTag("cancel_sub_dialog") as CancelSubscriptionDialog?)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("cancel_sub_dialog") as CancelSubscriptionDialog
    }

    @Test
    fun choosingARenewingSubscriptionCancelsItsRenewalWithAReasonAndChoosingItAgainRenewsIt() {
        val activity = open()
        val dialog = cancelDialog(activity)
        // Picks the cost reason, which the server row later stores as Cost related reason.
        dialog.requireView().findViewById<View>(R.id.cost_issue_holder)!!.performClick()
        dialog.requireView().findViewById<View>(R.id.cancel_btn)!!.performClick()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sub_cancelled) }
        val sub = PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }
        // Cancelling turns off auto_renew on subscription 1, and the reason chosen in the dialog
        // is kept beside it.
        assertFalse(sub["auto_renew"].asBoolean)
        assertEquals("Cost related reason", sub["_cancel_reason"].asString)
        // Lets 300 ms pass before the same card is chosen a second time.
        StandIn.runFor(300)
        // Choosing the now non-renewing subscription again turns auto_renew back on, announced by
        // the sub_continued toast.
        PaymentsKit.clickCard(activity, "Детский")
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sub_continued) }
        assertTrue(PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }["auto_renew"].asBoolean)
    }

    @Test
    fun aBlankOtherReasonIsRefusedAndTheTypedOneIsSentTrimmed() {
        val activity = open()
        val dialog = cancelDialog(activity)
        dialog.requireView().findViewById<View>(R.id.other_issue_holder)!!.performClick()
        val text = dialog.requireView().findViewById<EditText>(R.id.other_reason_text)!!
        // Three spaces count as blank, so cancel is refused with describe_problem and auto_renew
        // stays true.
        text.setText("   ")
        dialog.requireView().findViewById<View>(R.id.cancel_btn)!!.performClick()
        StandIn.runFor(300)
        assertEquals(activity.getString(R.string.describe_problem), ShadowToast.getTextOfLatestToast())
        assertTrue(PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }["auto_renew"].asBoolean)
        text.setText(" Too expensive ")
        dialog.requireView().findViewById<View>(R.id.cancel_btn)!!.performClick()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.sub_cancelled) }
        // The surrounding spaces are dropped and the text is stored after the Other: prefix.
        assertEquals("Other: Too expensive", PaymentsKit.rows("subscriptions").first { it["id"].asInt == 1 }["_cancel_reason"].asString)
    }

    @Test
    fun aPackageSoldThroughTheStoreBuysNothingWhilePlayBillingIsUnavailable() {
        // Marks service 12 as is_external in the server data before the screen loads it, under the
        // state's lock.
        synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("services").map { it.asJsonObject }.first { it["id"].asInt == 12 }.addProperty("is_external", true)
        }
        val activity = PaymentsKit.launch<SubscriptionsActivity>(PaymentsKit.fromMoreRow(R.string.your_subscriptions))
        StandIn.waitUntil { pin(activity)?.view != null }
        enterPin(activity, "1234")
        PaymentsKit.clickCard(activity, "ТВ Пакет")
        StandIn.runFor(500)
        // no store: no SKU details, no purchase flow, no dialog of ours, nothing bought
        assertNull(AppContainer.billingLifecycle.skuDetails.value)
        assertNull(activity.supportFragmentManager.findFragmentByTag("buy_sub_dialog_frag"))
        assertNull(activity.supportFragmentManager.findFragmentByTag("waiting_purchase_dialog"))
        // No subscription row for service 12 exists and the 100000 balance is unchanged.
        assertTrue(PaymentsKit.rows("subscriptions").none { it["service_id"].asInt == 12 })
        assertEquals(100000, PaymentsKit.balance())
    }

    @Test
    fun theWaitForAStorePurchasePollsAndEndsInAnErrorWhenPlayHoldsNoPurchase() {
        val activity = open()
        // Shown by hand under the tag the purchase flow uses, with no store purchase pending.
        val waiting = WaitingSubscriptionFragment.newInstance()
        waiting.show(activity.supportFragmentManager, "waiting_purchase_dialog")
        // Advances the main looper 32 seconds in one-second steps, with short real sleeps between
        // them; the polling must give up within that span.
        repeat(32) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(30)
        }
        // Giving up shows the error toast and removes the dialog.
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast())
        assertFalse(waiting.isAdded)
    }
}
