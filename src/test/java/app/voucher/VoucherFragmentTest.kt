/*
 * Robolectric tests of activating a voucher code on VoucherActivity with the PaymentsKit helpers.
 * Each test checks the resulting toast and the balance read back afterwards. activate launches the
 * activity from the given intent and waits for the VoucherFragment step showing the ready action.
 * It then types the code into action 0's description and presses ready.
 */
package app.voucher

import addcard.PaymentsKit
import android.content.Intent
import android.widget.TextView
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
import uz.allplay.apptv.section.voucher.VoucherActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class VoucherFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    private fun activate(intent: Intent, code: String): VoucherActivity {
        val activity = PaymentsKit.launch<VoucherActivity>(intent)
        val step = PaymentsKit.waitStep(activity, VoucherFragment::class.java, activity.getString(R.string.ready))
        // The code is set directly on the description TextView of action 0, with no key events.
        step.getActionItemView(0).findViewById<TextView>(R.id.guidedactions_item_description)!!.text = code
        PaymentsKit.clickAction(activity, activity.getString(R.string.ready))
        return activity
    }

    @Test
    fun theVoucherCardActivatesACodeThatTopsUpTheBalance() {
        val intent = PaymentsKit.fromMoreRow(R.string.voucher)
        assertEquals(VoucherActivity::class.java.name, intent.component!!.className)
        val activity = activate(intent, "WELCOME50")
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.success) }
        // The accepted code raises the balance from 100000, the figure the refused case keeps, to
        // 150000.
        assertEquals(150000, PaymentsKit.balance())
    }

    @Test
    fun anUnknownCodeIsRefused() {
        // The activity is launched straight from an intent, without the more tab.
        activate(Intent(RuntimeEnvironment.getApplication(), VoucherActivity::class.java), "NOSUCH1")
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("The code is not valid") == true }
        // A refused code leaves the balance at 100000.
        assertEquals(100000, PaymentsKit.balance())
    }
}
