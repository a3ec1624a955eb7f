package addcard

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import app.settings.PinVerifyDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.util.OtpView

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class BuySubscriptionDialogFragmentTest {
    /** SubscriptionsActivity as the program starts it, the PIN (when the user has one) entered, [name]'s package chosen. */
    private fun buyDialog(name: String): BuySubscriptionDialogFragment {
        val activity = PaymentsKit.launch<SubscriptionsActivity>(Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity::class.java))
        val pin = { activity.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("pin_ver_dialog") as PinVerifyDialog? }
        // The PIN dialog appears only for users who have a PIN, so the wait ends on whichever
        // shows first, the PIN dialog or the package card.
        StandIn.waitUntil { pin()?.view != null || PaymentsKit.card(activity.window.decorView, name) != null }
        pin()?.view?.let {
            it.findViewById<OtpView>(R.id.code)!!.setText("1234")
            it.findViewById<Button>(R.id.check)!!.performClick()
        }
        PaymentsKit.clickCard(activity, name)
        StandIn.waitUntil { (activity.supportFragmentManager.findFragmentByTag("buy_sub_dialog_frag") as BuySubscriptionDialogFragment?)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag("buy_sub_dialog_frag") as BuySubscriptionDialogFragment
        // A fixed pause lets the dialog's own requests settle before the caller clicks.
        StandIn.runFor(500) // user, payment systems, cards
        return dialog
    }

    @Test
    fun aDiscountCodeLowersThePriceAndTheBalancePaysIt() {
        PaymentsKit.setUp()
        val dialog = buyDialog("Премиум")
        dialog.requireView().findViewById<Button>(R.id.promocode_btn)!!.performClick()
        StandIn.runFor(100)
        val codeDialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        // The code dialog is an AlertDialog built at run time, so its field is found by type as
        // the first EditText.
        StandIn.views(codeDialog.window!!.decorView, EditText::class.java).first().setText("PREMIUM15")
        codeDialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE).performClick()
        StandIn.waitUntil { !codeDialog.isShowing }
        // The applied code must appear in the buy dialog before buying.
        assertTrue(StandIn.texts(dialog.requireView()).any { it.contains("PREMIUM15") })
        dialog.requireView().findViewById<Button>(R.id.buy_btn)!!.performClick()
        StandIn.waitUntil { !dialog.isAdded }
        // 30 days of 25000 less 15 %
        assertEquals(100000 - 21250, PaymentsKit.balance())
        assertTrue(PaymentsKit.subscribed(1, 10))
    }

    @Test
    fun whatTheBalanceDoesNotCoverIsChargedToTheChosenCardFirst() {
        PaymentsKit.setUp()
        val dialog = buyDialog("Премиум")
        // the year: 240000 against a balance of 100000
        val periods = dialog.requireView().findViewById<RecyclerView>(R.id.periods)!!
        // The period list fills asynchronously; index 2 is the third entry.
        StandIn.waitUntil { periods.childCount == 3 }
        periods.getChildAt(2).performClick()
        StandIn.waitUntil { dialog.requireView().findViewById<RecyclerView>(R.id.cards_view)!!.childCount > 0 }
        dialog.requireView().findViewById<Button>(R.id.buy_btn)!!.performClick()
        StandIn.waitUntil { !dialog.isAdded }
        assertEquals(0, PaymentsKit.balance())
        assertTrue(PaymentsKit.subscribed(1, 10))
        // Server state is read under its own lock, as PaymentsKit does.
        synchronized(StandIn.server.state()) {
            // The balance pays 100000 of the 240000 and the card pays the remaining 140000, so the
            // card's funds fall from 500000 to 360000.
            assertEquals(500000 - 140000, StandIn.server.state().getAsJsonArray("bank_cards")[0].asJsonObject["funds"].asInt)
        }
    }

    @Test
    fun aPriceAboveTheBalanceWithNoCardIsRefused() {
        // This signs in a second user, whose balance is 5000 and who is expected to have no card.
        PaymentsKit.setUp("maria@example.com", "maria2024")
        val dialog = buyDialog("Премиум")
        dialog.requireView().findViewById<Button>(R.id.buy_btn)!!.performClick()
        StandIn.waitUntil { PaymentsKit.dialogTexts().any { it.contains("Insufficient funds") } }
        assertEquals(5000, PaymentsKit.balance("maria@example.com"))
        // The refusal must leave user 2 without a running subscription to service 10.
        assertTrue(!PaymentsKit.subscribed(2, 10))
    }
}
