package addcard

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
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
import uz.allplay.apptv.section.account.SubscriptionsActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AddCardDialogTest {
    @Before
    fun signIn() = PaymentsKit.setUp("maria@example.com", "maria2024")

    @Test
    fun aNewCardIsVerifiedByItsCodeThenPaysWhatTheBalanceLacksAndThePackageIsBought() {
        val activity = PaymentsKit.launch<SubscriptionsActivity>(Intent(RuntimeEnvironment.getApplication(), SubscriptionsActivity::class.java))
        PaymentsKit.clickCard(activity, "Премиум")
        // The buy dialog appears asynchronously, so the test waits until its add-card button is
        // shown.
        StandIn.waitUntil { (activity.supportFragmentManager.findFragmentByTag("buy_sub_dialog_frag") as BuySubscriptionDialogFragment?)?.view?.findViewById<View>(R.id.add_card)?.isShown == true }
        val buy = activity.supportFragmentManager.findFragmentByTag("buy_sub_dialog_frag") as BuySubscriptionDialogFragment
        buy.requireView().findViewById<Button>(R.id.add_card)!!.performClick()
        StandIn.waitUntil { (activity.supportFragmentManager.findFragmentByTag("add_card_dialog") as AddCardDialog?)?.view != null }
        val add = (activity.supportFragmentManager.findFragmentByTag("add_card_dialog") as AddCardDialog).requireView()
        add.findViewById<EditText>(R.id.card_number)!!.setText("8600123456789012")
        add.findViewById<EditText>(R.id.month)!!.setText("09")
        add.findViewById<EditText>(R.id.year)!!.setText("28")
        add.findViewById<Button>(R.id.add_card)!!.performClick()
        StandIn.waitUntil { add.findViewById<View>(R.id.enter_code_view)!!.isShown }
        // a wrong code is refused and nothing is paid
        add.findViewById<EditText>(R.id.code)!!.setText("000000")
        add.findViewById<Button>(R.id.confirm_code)!!.performClick()
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("The code is wrong") == true }
        // The refused code left the balance untouched.
        assertEquals(5000, PaymentsKit.balance("maria@example.com"))
        add.findViewById<EditText>(R.id.code)!!.setText(PaymentsKit.lastCode("card_verify"))
        add.findViewById<Button>(R.id.confirm_code)!!.performClick()
        StandIn.waitUntil { !buy.isAdded }
        // 25000: 5000 from the balance, 20000 from the new card
        assertEquals(0, PaymentsKit.balance("maria@example.com"))
        // single() also fails if more than one card row was stored for user 2.
        assertTrue(PaymentsKit.rows("cards", 2).single()["is_verified"].asBoolean)
        // subscribed compares expired_at with the current time, so this requires an unexpired
        // subscription of user 2 to service 10.
        assertTrue(PaymentsKit.subscribed(2, 10))
    }
}
