package app.settings

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.util.AppContainer

/** What the tests of the more-settings tab do as the user: open the tab, press its items, fill guided steps. */
object Screens {
    fun prepare() {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        AppContainer.sharedPreferences.edit().clear().commit()
        AppContainer.deviceInfo.clear()
        StandIn.pointAppAtServer()
    }

    /** Signs [email] in the way the app keeps it: the stand-in's token in the token store. */
    fun signIn(email: String, password: String) {
        val token = AppContainer.apiService.postLogin(email, password).blockingGet().data!!
        AppContainer.deviceInfo.update(token)
    }

    fun moreTab(): HomeActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = home.requireViewById<LinearLayout>(R.id.tabs)
        StandIn.waitUntil { tabs.childCount > 0 }
        (tabs.getChildAt(tabs.childCount - 1) as Button).performClick()
        StandIn.waitUntil { menu(home).size >= 3 }
        return home
    }

    fun menu(home: HomeActivity) = StandIn.views(home.requireViewById(R.id.container), TextView::class.java)
        .filter { it.hasOnClickListeners() }.map { it.text.toString() }

    fun click(home: HomeActivity, label: Int) =
        StandIn.views(home.requireViewById(R.id.container), TextView::class.java).first { it.text == home.getString(label) }.performClick()

    fun step(activity: FragmentActivity) = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)!!

    fun clickAction(activity: FragmentActivity, id: Long) {
        val f = step(activity)
        f.getActionItemView(f.findActionPositionById(id))!!.performClick()
        StandIn.runFor(50)
    }

    /** Opens the action's editor, types [text] and presses the keyboard's "next", as leanback's edit does. */
    fun edit(activity: FragmentActivity, id: Long, text: String) {
        val f = step(activity)
        val item = f.getActionItemView(f.findActionPositionById(id))!!
        item.performClick()
        StandIn.runFor(50)
        val action = f.findActionById(id)!!
        val field = item.findViewById<TextView>(if (action.isDescriptionEditable) R.id.guidedactions_item_description else R.id.guidedactions_item_title)!!
        field.text = text
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT)
        StandIn.runFor(50)
    }

    /** Lets the app's timers run: the fake clock moves a second at a time while real time passes. */
    fun tickUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            Thread.sleep(150)
        }
    }

    /** Clicks the nearest clickable view holding [v], as a remote's centre key would. */
    fun press(v: View) = generateSequence(v) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    fun outboxCode(to: String, kind: String): String = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("outbox").map { it.asJsonObject }
            .last { it["to"].asString == to && it["kind"].asString == kind }["code"].asString
    }

    /** Opens the signed-in menu's settings list and chooses [label] in it. */
    fun setting(home: HomeActivity, label: Int) {
        click(home, R.string.settings)
        choose(home.getString(label))
    }

    /** Chooses [label] in the latest list dialog. */
    fun choose(label: String) {
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestDialog() as android.app.AlertDialog
        val list = dialog.listView
        val pos = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == label }
        shadowOf(dialog).clickOnItem(pos)
        StandIn.runFor(50)
    }

    fun profileFragment(home: HomeActivity) = home.supportFragmentManager.findFragmentById(R.id.container) as ProfileFragment

    /** Types [pin] into the PIN field of a PIN dialog; the fourth digit presses its button. */
    fun typePin(dialog: androidx.fragment.app.Fragment, pin: String) {
        dialog.requireView().findViewById<TextView>(R.id.code)!!.text = pin
        StandIn.runFor(50)
    }

    fun user(email: String): com.google.gson.JsonObject? = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("users").map { it.asJsonObject }.firstOrNull { it["email"].asString == email }
    }

    fun pinOf(email: String): String? = synchronized(StandIn.server.state()) { user(email)!!["pincode"]?.takeUnless { it.isJsonNull }?.asString }

    fun setPin(email: String, pin: String?) = synchronized(StandIn.server.state()) {
        user(email)!!.addProperty("pincode", pin)
    }
}
