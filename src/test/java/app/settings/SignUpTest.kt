/*
 * Robolectric tests of creating an account and resetting a password through the guided steps of
 * LoginActivity. chooser opens the login screen from the more tab and checks that it starts at
 * LoginFragment2. Each test then clicks one of that step's actions, fills fields by action index
 * with Screens.edit and submits with action 0. The codes the server mailed are read back with
 * Screens.outboxCode, by address and purpose, so the test types the exact code the app expects.
 */
package app.settings

import app.passwordreset.LoginFragment2
import app.passwordreset.PasswordResetFragment
import app.passwordreset.PasswordResetFragment2
import app.passwordreset.RegistrationFragment
import app.passwordreset.SignUpCodeFragment
import app.settings.Screens.clickAction
import app.settings.Screens.edit
import app.settings.Screens.step
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class SignUpTest {
    @Before
    fun pointAtServer() = Screens.prepare()

    private fun chooser(): LoginActivity {
        val home = Screens.moreTab()
        Screens.click(home, R.string.personal_login)
        val login = Robolectric.buildActivity(LoginActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertTrue(step(login) is LoginFragment2)
        return login
    }

    @Test
    fun signingUpConfirmsTheAccountWithTheCodeTheServerSent() {
        val login = chooser()
        // Action 4 leads to RegistrationFragment. There, fields 3, 1 and 2 take the name, email
        // and password.
        clickAction(login, 4)
        StandIn.waitUntil { step(login) is RegistrationFragment }
        edit(login, 3, "Новый Зритель")
        edit(login, 1, "viewer@example.com")
        edit(login, 2, "viewer2024")
        clickAction(login, 0)
        StandIn.waitUntil { step(login) is SignUpCodeFragment }
        val code = Screens.outboxCode("viewer@example.com", "register")
        // A wrong code is whichever of 000000 and 111111 differs from the real one. For example, a
        // real 000000 gives 111111, so this attempt always fails.
        edit(login, 1, if (code == "000000") "111111" else "000000")
        clickAction(login, 0)
        StandIn.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("The code is wrong.", ShadowToast.getTextOfLatestToast())
        // The wrong code leaves the user signed out, and the same step stays open for the retry.
        assertFalse(AppContainer.deviceInfo.isNotEmpty)
        edit(login, 1, code)
        clickAction(login, 0)
        StandIn.waitUntil { AppContainer.deviceInfo.isNotEmpty }
        StandIn.waitUntil { login.isFinishing }
        // The blocking getUserMe2 call checks that the session now belongs to the new address.
        assertEquals("viewer@example.com", AppContainer.apiService.getUserMe2().blockingGet().data!!.email)
    }

    @Test
    fun aPasswordResetSetsTheNewPasswordWithTheMailedCode() {
        val login = chooser()
        // Action 3 starts the reset. The address, then the mailed code with the new password
        // twice, lead to the success toast.
        clickAction(login, 3)
        StandIn.waitUntil { step(login) is PasswordResetFragment2 }
        edit(login, 1, "maria@example.com")
        clickAction(login, 0)
        StandIn.waitUntil { step(login) is PasswordResetFragment }
        edit(login, 1, Screens.outboxCode("maria@example.com", "password_reset"))
        edit(login, 2, "newsecret7")
        edit(login, 3, "newsecret7")
        clickAction(login, 0)
        StandIn.waitUntil { login.isFinishing }
        assertEquals(login.getString(R.string.success), ShadowToast.getTextOfLatestToast())
        // Signing in with the new password proves the server stored it.
        Screens.signIn("maria@example.com", "newsecret7")
        assertTrue(AppContainer.deviceInfo.isNotEmpty)
    }
}
