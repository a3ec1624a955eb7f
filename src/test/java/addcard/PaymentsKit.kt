package addcard

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.BrowseSupportFragment
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.ListRow
import app.movie.details.SectionFragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.util.AppContainer

/** What the payment tests do as the host: sign in, reach a screen the way the program does, click cards. */
object PaymentsKit {
    private val initial by lazy { synchronized(StandIn.server.state()) { StandIn.server.state().deepCopy() } }

    /** A TV, clean prefs, the stand-in's data as loaded, the app pointed at it and [email] signed in (null: nobody). */
    fun setUp(email: String? = "user@example.com", password: String = "secret123") {
        val data = initial.deepCopy()
        synchronized(StandIn.server.state()) {
            StandIn.server.state().keySet().toList().forEach { StandIn.server.state().remove(it) }
            data.entrySet().forEach { StandIn.server.state().add(it.key, it.value) }
        }
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        AppContainer.sharedPreferences.edit().clear().commit()
        AppContainer.deviceInfo.clear()
        StandIn.pointAppAtServer()
        if (email != null) AppContainer.deviceInfo.update(AppContainer.apiService.postLogin(email, password).blockingGet().data!!)
    }

    fun user(email: String = "user@example.com") = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("users").map { it.asJsonObject }.first { it["email"].asString == email }
    }

    fun balance(email: String = "user@example.com") = synchronized(StandIn.server.state()) { user(email)["balance"].asInt }

    /** Starts HomeActivity, chooses the card [label] of the main tab's "more settings" row and returns the intent it starts. */
    fun fromMoreRow(label: Int): Intent {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StandIn.waitUntil { home.supportFragmentManager.findFragmentById(R.id.container) is SectionFragment }
        val section = home.supportFragmentManager.findFragmentById(R.id.container) as BrowseSupportFragment
        val text = home.getString(label)
        StandIn.waitUntil {
            val rows = section.adapter
            val i = (0 until (rows?.size() ?: 0)).firstOrNull { (rows!!.get(it) as? ListRow)?.headerItem?.name == home.getString(R.string.more_settings) }
            if (i != null && (rows!!.get(i) as ListRow).adapter.size() > 0) section.setSelectedPosition(i, false)
            card(home.window.decorView, text) != null
        }
        card(home.window.decorView, text)!!.performClick()
        return shadowOf(home).nextStartedActivity
    }

    /** Starts the activity of [intent] as the program would. */
    fun <T : Activity> launch(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The shown card of a browse row whose texts contain [text]. */
    fun card(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root.parent is HorizontalGridView && StandIn.texts(root).any { it.contains(text) }) return clickable(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) card(root.getChildAt(i), text)?.let { return it }
        return null
    }

    private fun clickable(v: View): View =
        if (v.hasOnClickListeners() || v !is ViewGroup || v.childCount == 0) v else clickable(v.getChildAt(0))

    /** Waits for the card [text] on [activity]'s screen and clicks it. */
    fun clickCard(activity: Activity, text: String) {
        StandIn.waitUntil { card(activity.window.decorView, text) != null }
        card(activity.window.decorView, text)!!.performClick()
    }

    /** The guided step on top of [activity]. */
    fun step(activity: FragmentActivity): GuidedStepSupportFragment? =
        GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)
            ?: activity.supportFragmentManager.findFragmentById(android.R.id.content) as? GuidedStepSupportFragment

    /** Waits for a guided step of [type] on [activity] with its actions shown. */
    fun <T : GuidedStepSupportFragment> waitStep(activity: FragmentActivity, type: Class<T>, action: String): T {
        StandIn.waitUntil { type.isInstance(step(activity)) && itemView(step(activity)!!, action) != null }
        return type.cast(step(activity))!!
    }

    private fun itemView(f: GuidedStepSupportFragment, title: String): View? {
        val i = f.actions.indexOfFirst { it.title?.toString() == title }
        if (i >= 0) return f.getActionItemView(i)
        val b = f.buttonActions.indexOfFirst { it.title?.toString() == title }
        return if (b >= 0) f.getButtonActionItemView(b) else null
    }

    /** Clicks the action [title] of the guided step on top of [activity], as the remote's OK does. */
    fun clickAction(activity: FragmentActivity, title: String) {
        StandIn.waitUntil { step(activity)?.let { itemView(it, title) } != null }
        itemView(step(activity)!!, title)!!.performClick()
        StandIn.runFor(50)
    }

    /** The last code the stand-in sent of [kind]. */
    fun lastCode(kind: String): String = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("outbox").map { it.asJsonObject }.last { it["kind"].asString == kind }["code"].asString
    }

    /** The user's live records of [table] in the stand-in. */
    fun rows(table: String, userId: Int = 1) = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray(table).map { it.asJsonObject }.filter { it["user_id"]?.asInt == userId }
    }

    /** Whether the stand-in holds a running subscription of [userId] to [serviceId] (its times are GMT+5 text). */
    fun subscribed(userId: Int, serviceId: Int): Boolean {
        val now = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = java.util.TimeZone.getTimeZone("GMT+5") }.format(java.util.Date())
        return rows("subscriptions", userId).any { it["service_id"].asInt == serviceId && it["expired_at"].asString > now }
    }

    /** The texts of the latest dialog shown. */
    fun dialogTexts(): List<String> = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.window?.decorView?.let { StandIn.texts(it) } ?: emptyList()

    /** The shown text of [activity] and its dialogs. */
    fun shownTexts(activity: FragmentActivity): List<String> =
        StandIn.texts(activity.window.decorView) + activity.supportFragmentManager.fragments.flatMap { f ->
            listOfNotNull((f as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView).flatMap { StandIn.texts(it) } +
                f.childFragmentManager.fragments.mapNotNull { (it as? androidx.fragment.app.DialogFragment)?.dialog?.window?.decorView }.flatMap { StandIn.texts(it) }
        }
}
