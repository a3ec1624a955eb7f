/*
 * Checks the add-money screen reached from the more row. The intent must target AddMoneyActivity,
 * and the methods step must list the saved cards, the bank-card system and cancel. A second test
 * recreates the activity while the first load is still held back, then expects the list to appear
 * with no ProgressBar left.
 */
package app.payment

import addcard.PaymentsKit
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.money.AddMoneyActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PaymentMethodsFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    @Test
    fun addMoneyListsTheSavedCardsAndTheCardPaymentSystem() {
        val intent = PaymentsKit.fromMoreRow(R.string.add_money)
        assertEquals(AddMoneyActivity::class.java.name, intent.component!!.className)
        // The test launches the activity itself from the returned intent.
        val activity = PaymentsKit.launch<AddMoneyActivity>(intent)
        // Order matters: the two masked saved cards come first, then the bank-card system, then
        // cancel.
        val step = PaymentsKit.waitStep(activity, PaymentMethodsFragment::class.java, "Банковская карта")
        // the voucher system has no handler on this screen
        assertEquals(listOf("860049******1234", "986000******5678", "Банковская карта", activity.getString(R.string.cancel)),
            step.actions.map { it.title.toString() })
    }

    @Test
    fun madeAgainWhileLoadingTheScreenListsTheMethodsWithNoSpinnerLeft() {
        val intent = PaymentsKit.fromMoreRow(R.string.add_money)
        // the stand-in answers nothing until the activity is made again, as on a configuration change
        val controller = synchronized(StandIn.server.state()) {
            Robolectric.buildActivity(AddMoneyActivity::class.java, intent).setup().recreate()
        }
        val activity = controller.get()
        PaymentsKit.waitStep(activity, PaymentMethodsFragment::class.java, "Банковская карта")
        // Passes once no ProgressBar is left anywhere in the window's views.
        StandIn.waitUntil { StandIn.views(activity.window.decorView, ProgressBar::class.java).isEmpty() }
    }
}
