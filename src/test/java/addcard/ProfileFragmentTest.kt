/*
 * Checks the account screen reached from the More row. The intent must name AccountActivity, and
 * the screen must reach the ProfileFragment step whose action is the add-money title. One text
 * must hold both the signed-in email line and the 100000 balance. Clicking that action must start
 * AddMoneyActivity.
 */
package addcard

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.AccountActivity
import uz.allplay.apptv.section.money.AddMoneyActivity

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class ProfileFragmentTest {
    @Before
    fun signIn() = PaymentsKit.setUp()

    @Test
    fun myAccountShowsTheUsersEmailAndBalanceAndLeadsToTheTopUp() {
        val intent = PaymentsKit.fromMoreRow(R.string.my_account)
        assertEquals(AccountActivity::class.java.name, intent.component!!.className)
        val activity = PaymentsKit.launch<AccountActivity>(intent)
        PaymentsKit.waitStep(activity, ProfileFragment::class.java, activity.getString(R.string.add_money))
        val texts = StandIn.texts(activity.window.decorView)
        // Both values must sit in one text view, and the failure message lists every text found so
        // a mismatch shows what the screen held.
        assertTrue(texts.toString(), texts.any { it.contains("Email: user@example.com") && it.contains("100000") })
        PaymentsKit.clickAction(activity, activity.getString(R.string.add_money))
        assertEquals(AddMoneyActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
