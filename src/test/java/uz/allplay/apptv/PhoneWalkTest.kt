/*
 * Walks the app on a portrait phone with touch and no leanback, collecting problems instead of
 * stopping at the first. faults scans shown clickable views and non-blank texts for a zero size,
 * or a centre off the window outside a scrolling container; check prefixes each entry with the
 * screen's name and adds it to found. tap, swipeLeft and back send raw events through the root
 * view, so the hierarchy picks the target. visit builds the activity a touch recorded, checks it,
 * presses back and resumes HomeActivity; the test asserts found is empty only at the end.
 */
package uz.allplay.apptv

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Rect
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.RowHeaderView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.profile.SupportSpeedtestActivity
import uz.allplay.apptv.util.AppContainer

/**
 * A phone of 360 by 740 dp, walked by touch from the start: every tab, and one way into each of the
 * screens that the tabs open. Each touch must reach its view, and no shown control or text may be
 * 0 px or off the screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-port-xhdpi")
class PhoneWalkTest {
    /**
     * isInstance also matches subclasses, so leanback grids, which are RecyclerViews, count as
     * scrolling.
     */
    private val scrolling = listOf(RecyclerView::class.java, ScrollView::class.java, HorizontalScrollView::class.java,
        ViewPager::class.java, AbsListView::class.java)

    /** The shown controls and texts under [root] that are 0 px, or off the window outside any scrolling list. */
    private fun faults(root: View): List<String> {
        // The rectangle comes from the root's own size, so root must be the decor view of the
        // window being checked.
        val window = Rect(0, 0, root.width, root.height)
        val bad = mutableListOf<String>()
        fun visit(v: View, scrolled: Boolean) {
            // Returning here also skips the subtree, whose views cannot be shown either.
            if (!v.isShown) return
            // Only views a user can act on or read are judged. Containers without either are not
            // judged themselves, but their children are still visited.
            val used = v.hasOnClickListeners() || (v is TextView && v.text.isNotBlank())
            if (used) {
                val at = IntArray(2).also { v.getLocationInWindow(it) }
                // The entry name is looked up only for positive ids, because View.NO_ID is -1 and
                // getResourceEntryName would throw for it.
                val name = "${v.javaClass.simpleName} ${(v as? TextView)?.text ?: ""} ${if (v.id > 0) v.resources.getResourceEntryName(v.id) else ""}"
                // The centre decides: a view half past the edge still passes. For example, a 100
                // px button at x 700 on a 720 px window has its centre at 750 and is reported.
                if (v.width == 0 || v.height == 0) bad += "0 px: $name"
                else if (!scrolled && !window.contains(at[0] + v.width / 2, at[1] + v.height / 2)) bad += "off the screen: $name at ${at[0]},${at[1]}"
            }
            // Once set, scrolled stays set, so every descendant of a scrolling container is exempt
            // from the off-screen test but not from the size test.
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i), scrolled || scrolling.any { it.isInstance(v) })
        }
        visit(root, false)
        return bad
    }

    /**
     * Gathered across the whole walk and checked only at the end.
     */
    private val found = mutableListOf<String>()

    private fun check(root: View, screen: String) { found += faults(root).map { "$screen: $it" } }

    /** A finger on the middle of [v]: the window decides which view it reaches. */
    private fun tap(v: View) {
        // A view with no size has no middle to touch, so the test fails here instead of sending
        // the touch somewhere else.
        assertTrue("${v.javaClass.simpleName} has no size", v.width > 0 && v.height > 0)
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + v.width / 2f
        val y = at[1] + v.height / 2f
        // a view that takes focus in touch mode takes the first touch as focus only, as on a device
        repeat(if (v.isFocusableInTouchMode && !v.isFocused) 2 else 1) {
            // DOWN and UP share one downTime and eventTime, as a tap with no delay.
            val time = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                val event = MotionEvent.obtain(time, time, action, x, y, 0)
                // Dispatching from the root lets hit testing choose the target, so a view covered
                // by another does not get the touch.
                v.rootView.dispatchTouchEvent(event)
                event.recycle()
            }
            // 300 ms let click handlers and any posted work run before the next step.
            StandIn.runFor(300)
        }
    }

    /** A finger drawn from right to left across [v], held still before it lifts so that nothing flings on. */
    private fun swipeLeft(v: View) {
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val y = at[1] + v.height / 2f
        val time = SystemClock.uptimeMillis()
        // Eleven points from 90% to 10% of the width in steps of 8%, then three more at 10%. On a
        // 720 px strip, x goes 648, 590.4 … 72, then stays at 72 three times.
        val xs = (0..10).map { at[0] + v.width * (0.9f - 0.08f * it) } + List(3) { at[0] + v.width * 0.1f }
        xs.forEachIndexed { i, x ->
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; xs.size - 1 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Moves are 16 ms apart, and the last three points get 500 ms more. The finger
            // therefore rests before UP and the velocity at lift is near zero.
            val event = MotionEvent.obtain(time, time + i * 16L + (if (i > 10) 500 else 0), action, x, y, 0)
            v.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        StandIn.runFor(500)
    }

    /** The back key, pressed on the window of [root]. */
    private fun back(root: View) {
        // The key goes through the window's own back handling, which lets the back press finish an
        // activity or close a dialog, as the assertions after it expect.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) root.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        StandIn.runFor(300)
    }

    /** Checks the screen that the last touch on [start]'s activity opened, then goes back to it, as the system would. */
    private fun <T : Activity> visit(start: ActivityController<HomeActivity>, type: Class<T>, screen: String) {
        // Read before pausing, because the intent is the one the last tap recorded on
        // HomeActivity's shadow.
        val intent = shadowOf(start.get()).nextStartedActivity
        assertEquals(type.name, intent.component!!.className)
        // HomeActivity goes through pause and stop before the new screen is built, as it would
        // when another activity covers it.
        start.pause().stop()
        val opened = Robolectric.buildActivity(type, intent).setup().get()
        // Two seconds let the opened screen load its data before it is checked.
        StandIn.runFor(2_000)
        check(opened.window.decorView, screen)
        back(opened.window.decorView)
        // After back the opened activity must be finishing; it is not destroyed here.
        assertTrue(opened.isFinishing)
        // restart, start and resume bring HomeActivity back in the order used when returning to
        // it.
        start.restart().start().resume()
    }

    private fun tabs(home: HomeActivity) = home.requireViewById<LinearLayout>(R.id.tabs)

    private fun openTab(home: HomeActivity, title: Int) {
        // The tab is matched by its text; first throws if no button has that title.
        val tab = (0 until tabs(home).childCount).map { tabs(home).getChildAt(it) as Button }.first { it.text == home.getString(title) }
        val window = Rect(0, 0, home.window.decorView.width, home.window.decorView.height)
        // Up to three swipes on the tab strip's scrolling parent bring a tab whose centre is off
        // the window into view. The position is read again before each swipe.
        repeat(3) {
            val at = IntArray(2).also { tab.getLocationInWindow(it) }
            if (!window.contains(at[0] + tab.width / 2, at[1] + tab.height / 2)) swipeLeft(tabs(home).parent as View)
        }
        // A successful touch replaces the fragment in R.id.container, so an identity comparison
        // shows the touch reached the tab.
        val before = home.supportFragmentManager.findFragmentById(R.id.container)
        tap(tab)
        StandIn.runFor(2_000)
        assertTrue("the touch reached ${tab.text}", home.supportFragmentManager.findFragmentById(R.id.container) !== before)
        check(home.window.decorView, tab.text.toString())
    }

    private fun shown(activity: Activity, text: Int): TextView {
        // Waits until the text is on screen, then returns the first TextView with exactly that
        // text for the caller to tap.
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains(activity.getString(text)) }
        return StandIn.views(activity.window.decorView, TextView::class.java).first { it.text == activity.getString(text) }
    }

    @Test
    fun everyTabAndTheScreensItOpensFitAPhoneAndAnswerTouch() {
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        // Turning leanback off and the touchscreen on make the app take its phone paths.
        packages.setSystemFeature("android.software.leanback", false)
        packages.setSystemFeature("android.hardware.touchscreen", true)
        AppContainer.sharedPreferences.edit().clear().commit()
        StandIn.pointAppAtServer()
        val start = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = start.get()
        // On this configuration a dialog appears first. It is checked like any screen, then closed
        // with its negative button.
        StandIn.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val offer = ShadowAlertDialog.getLatestDialog() as AlertDialog
        check(offer.window!!.decorView, "the mobile app's offer")
        tap(offer.getButton(AlertDialog.BUTTON_NEGATIVE))
        assertTrue(!offer.isShowing)

        StandIn.waitUntil { StandIn.views(home.window.decorView, ImageCardView::class.java).isNotEmpty() }
        check(home.window.decorView, "the main tab")
        // the headers take the left of the screen: a touch on one brings its row in
        tap(StandIn.views(home.window.decorView, RowHeaderView::class.java).first())
        // The header tap must bring its row in, so this first card is on screen when it is
        // touched.
        tap(StandIn.views(home.window.decorView, ImageCardView::class.java).first())
        visit(start, DetailsActivity::class.java, "a movie's details")

        openTab(home, R.string.cinema)
        tap(home.window.decorView.findViewById(R.id.filter))
        // The latest dialog is taken right after the tap, then waited on until it shows.
        val filter = ShadowAlertDialog.getLatestDialog()
        StandIn.waitUntil { filter.isShowing }
        check(filter.window!!.decorView, "the cinema filter")
        back(filter.window!!.decorView)
        assertTrue(!filter.isShowing)

        // openTab asserts for each tab that the touch replaced the fragment, and then checks the
        // screen.
        for (tab in listOf(R.string.search, R.string.iptv, R.string.radio, R.string.go)) openTab(home, tab)

        openTab(home, R.string.more_settings)
        // Each visit returns to HomeActivity, so the second entry is tapped on the resumed
        // settings tab.
        tap(shown(home, R.string.speed_check))
        visit(start, SupportSpeedtestActivity::class.java, "the speed check")
        tap(shown(home, R.string.personal_login))
        visit(start, LoginActivity::class.java, "the sign-in")
        // Compared with an empty list, so a failure prints every entry collected on every screen.
        assertEquals(emptyList<String>(), found)
    }
}
