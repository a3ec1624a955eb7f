/*
 * Exercises the iptv tab of HomeActivity, the two players of PlaybackActivity and the TV
 * home-screen channels against the StandIn server, under Robolectric at a television size. Each
 * test starts from cleared preferences and device info. It may then sign in through signIn, which
 * first writes user 1's favourite ids into the server's shared JSON state, and opens the tab with
 * openIptvTab. Helpers find cards, rows and the player's side panel, and read the URI the
 * ExoPlayer is playing so it can be compared with live(id). The last two tests install
 * TvProviderOnTheDevice under TvContract.AUTHORITY and read back the channel and preview program
 * rows the app writes.
 */
package epg

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.provider.BaseColumns
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import addcard.PaymentsKit
import app.movie.details.DeleteConfirmFragment
import com.google.android.exoplayer2.Player
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import io.realm.Realm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.GetPromoActivity
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.home.HomeActivity
import uz.allplay.apptv.section.iptv.PlaybackActivity
import uz.allplay.apptv.util.AppContainer
import uz.allplay.base.api.model.Channel
import uz.allplay.base.api.response.ApiTokenResponse

/**
 * Activity shadows record started intents instead of launching them, so each test builds the next
 * activity itself from the recorded intent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class IptvTest {
    /**
     * A getter, so each use reads AppContainer.sharedPreferences at that moment rather than
     * keeping a reference taken when the instance was built.
     */
    private val prefs get() = AppContainer.sharedPreferences

    /**
     * JUnit builds a new IptvTest for each test method, so only a companion field can carry the
     * token from one test to the next.
     */
    companion object {
        /** One sign-in per JVM: each sign-in adds a device, and the stand-in user has a device limit. */
        private var token: ApiTokenResponse? = null
    }

    /**
     * Runs before each test. Clearing preferences and device info leaves the app signed out, with
     * default_tv_player unset, so a test only has a token or a player choice if it writes one
     * itself.
     */
    @Before
    fun pointAtServer() {
        // Set through the package manager shadow so the app sees the leanback feature.
        // PhoneWalkTest sets the same feature to false.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        prefs.edit().clear().commit()
        AppContainer.deviceInfo.clear()
        StandIn.pointAppAtServer()
    }

    /** Signs user@example.com in with the token the stand-in issues, stored the way the app keeps it. */
    private fun signIn(favs: List<Int>) {
        // The server state is a shared JsonObject. Every access to it in this class locks on it,
        // so this edit is not seen half done by the server.
        synchronized(StandIn.server.state()) {
            // User id 1 is the account whose favourites serverFavs reads back. JsonObject.add
            // replaces any earlier _favs, so listOf(101) makes channel 101 the only favourite.
            val user = StandIn.server.state().getAsJsonArray("users").map { it as JsonObject }.first { it["id"].asInt == 1 }
            user.add("_favs", JsonArray().apply { favs.forEach { add(it) } })
        }
        // A token from an earlier test is reused, so only the first call in the JVM posts a login.
        // That call blocks for the response, and data!! fails the test if the response holds no
        // token.
        val issued = token ?: AppContainer.apiService.postLogin("user@example.com", "secret123").blockingGet().data!!
        token = issued
        // Putting the token into deviceInfo signs the app in for the activities built afterwards.
        // pointAtServer clears it again before the next test.
        AppContainer.deviceInfo.update(issued)
    }

    /**
     * Returns user 1's _favs in the order the server holds them, under the same lock as every
     * other access.
     */
    private fun serverFavs(): List<Int> = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("users").map { it as JsonObject }.first { it["id"].asInt == 1 }
            .getAsJsonArray("_favs").map { it.asInt }
    }

    /** Starts HomeActivity and clicks its iptv tab; waits for the channel rows. */
    private fun openIptvTab(): HomeActivity {
        // setup runs create, start and resume, so the tabs layout exists. Its buttons are only
        // waited for on the next line.
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val tabs = activity.requireViewById<LinearLayout>(R.id.tabs)
        StandIn.waitUntil { tabs.childCount > 0 }
        (0 until tabs.childCount).map { tabs.getChildAt(it) as Button }
            .first { it.text == activity.getString(R.string.iptv) }.performClick()
        // Waiting on both the fragment and a card of the first channel ensures the rows are bound,
        // not just the fragment attached. The helpers below assume this.
        StandIn.waitUntil { shown(activity) is ChannelsFragment && cards(activity, "Первый городской").isNotEmpty() }
        return activity
    }

    /**
     * The fragment in R.id.container is the tab on screen. It is null until a tab has been shown.
     */
    private fun shown(activity: HomeActivity): Fragment? = activity.supportFragmentManager.findFragmentById(R.id.container)

    /** The channel cards titled [name], in layout order (row by row). */
    private fun cards(activity: HomeActivity, name: String) =
        StandIn.views(activity.window.decorView, ImageCardView::class.java).filter { it.titleText == name }

    /** Clicks the first card of [name] and starts the activity it asks for. */
    private fun play(home: HomeActivity, name: String): PlaybackActivity {
        // The card click only records the intent. Its target is checked before PlaybackActivity is
        // built from it, so the extras the card put in reach the player.
        cards(home, name).first().performClick()
        val intent = shadowOf(home).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(PlaybackActivity::class.java, intent).setup().get()
    }

    /**
     * Throws if the current fragment is not a PlayerFragment. It gives null when there is no
     * player yet or no media item is loaded, which is why the tests wait on it.
     */
    private fun playing(activity: PlaybackActivity): Uri? =
        (activity.currentFragment as PlayerFragment).getPlayer()?.currentMediaItem?.localConfiguration?.uri

    /**
     * The side panel is a child of the player fragment, not of the activity. Its class shows which
     * player was chosen: IptvChannelFragment with default_tv_player unset, IptvChannelInfoFragment
     * with it set to 1.
     */
    private fun panel(activity: PlaybackActivity): Fragment? =
        activity.currentFragment!!.childFragmentManager.findFragmentById(R.id.iptv_side_panel)

    /**
     * For id 101 this gives baseUrl followed by media/live-101.wav, so the comparison only holds
     * when baseUrl ends in a slash.
     */
    private fun live(id: Int) = Uri.parse(StandIn.server.baseUrl() + "media/live-$id.wav")

    /** The channel names of the row headed [header] of the iptv tab. */
    private fun row(home: HomeActivity, header: String): List<String> {
        // Reads rows from the ChannelsFragment adapter rather than from views, so rows scrolled
        // off the screen count too.
        val rows = (shown(home) as ChannelsFragment).adapter as ArrayObjectAdapter
        // A missing header gives an empty list rather than an error, so a wait on the favourites
        // row just stays false until the row exists.
        val row = (0 until rows.size()).map { rows.get(it) as ListRow }.firstOrNull { it.headerItem.name == header } ?: return emptyList()
        // Each item is cast to Channel; name!! throws for a channel without a name.
        return (0 until row.adapter.size()).map { (row.adapter.get(it) as Channel).name!! }
    }

    /** Long-presses [card] and confirms the step it opens. */
    private fun confirmLongPress(home: HomeActivity, card: View) {
        // The same DeleteConfirmFragment step is used whether the press adds or removes a
        // favourite; the favourites test uses it both ways.
        card.performLongClick()
        StandIn.waitUntil { home.supportFragmentManager.fragments.any { it is DeleteConfirmFragment } }
        val step = home.supportFragmentManager.fragments.first { it is DeleteConfirmFragment } as DeleteConfirmFragment
        // Calls the step's handler directly with the action whose id is 1, without going through
        // focus or a key press.
        step.onGuidedActionClicked(step.findActionById(1))
    }

    @Test
    fun theIptvTabListsTheStandInsChannelsInRowsStoredInRealm() {
        val home = openIptvTab()
        val texts = StandIn.texts(home.window.decorView)
        assertTrue(texts.containsAll(listOf(home.getString(R.string.all_channels), "Общие", "Кино Хит", "Детский мир")))
        // signed out: no favourites row
        assertFalse(texts.contains(home.getString(R.string.fav)))
        // "Первый городской" is both in all channels and in its category's row
        assertEquals(2, cards(home, "Первый городской").size)
        // The channels are also stored in the default Realm. Six rows are expected, each channel
        // stored once even when, like the first one, it appears on two cards.
        assertEquals(6, Realm.getDefaultInstance().where(Channel::class.java).findAll().size)
    }

    @Test
    fun aChannelCardShowsItsBadges() {
        val home = openIptvTab()
        // isShown is true only when the badge and all its ancestors are visible and attached, so a
        // badge set to GONE or INVISIBLE reads false.
        fun badge(name: String, id: Int) = cards(home, name).first().requireViewById<TextView>(id)
        assertTrue(badge("Первый городской", R.id.is_free_badge).isShown)
        // "Кино Хит" is paid and 4K
        StandIn.waitUntil { cards(home, "Кино Хит").isNotEmpty() }
        assertTrue(badge("Кино Хит", R.id.quality_badge).isShown)
        assertEquals(home.getString(R.string.badge_4k), badge("Кино Хит", R.id.quality_badge).text)
        assertFalse(badge("Кино Хит", R.id.is_free_badge).isShown)
    }

    @Test
    fun aLongPressAddsAndRemovesAFavouriteOnTheServer() {
        // Starting with 101 as the only favourite makes the favourites row appear. It also fixes
        // the expected lists: adding 102 gives 101 then 102.
        signIn(listOf(101))
        val home = openIptvTab()
        // The favourites header is awaited before any long press, so the row order the comments
        // below rely on is already in place.
        StandIn.waitUntil { StandIn.texts(home.window.decorView).contains(home.getString(R.string.fav)) }
        // "Новости 24" is not a favourite: its first card is in the all channels row
        confirmLongPress(home, cards(home, "Новости 24").first())
        // Both the server's list and the rebuilt row must change. The expected order puts the new
        // channel after the existing one.
        StandIn.waitUntil { serverFavs() == listOf(101, 102) && row(home, home.getString(R.string.fav)) == listOf("Первый городской", "Новости 24") }
        // the favourites row comes first: its "Первый городской" card removes it
        confirmLongPress(home, cards(home, "Первый городской").first())
        // Only 102 remains on both sides, which shows the long press toggles rather than always
        // adding.
        StandIn.waitUntil { serverFavs() == listOf(102) && row(home, home.getString(R.string.fav)) == listOf("Новости 24") }
    }

    @Test
    fun signedOutAChannelAsksForLogin() {
        val home = openIptvTab()
        cards(home, "Первый городской").first().performClick()
        // Signed out, the click records no started activity.
        assertNull(shadowOf(home).nextStartedActivity)
        // The sign-in request is the most recent alert dialog, read through ShadowAlertDialog.
        val dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.need_auth_for_play), shadowOf(dialog).message)
    }

    @Test
    fun theFullPlayerPlaysTheChannelShowsItsGuideAndSwitchesFromTheSidePanel() {
        // A token is needed, since a signed-out click only asks for login.
        signIn(emptyList())
        val activity = play(openIptvTab(), "Первый городской")
        // With default_tv_player unset, the full player is used.
        assertTrue(panel(activity) is IptvChannelFragment)
        StandIn.waitUntil { playing(activity) == live(101) }
        // the panel's header names what airs now and what comes next
        val guide = AppContainer.apiService.getEpgList(101, -172800, 172800).blockingGet().data!![101]!!
        // If no entry has isNow, now is -1 and guide[now] throws. If the current programme is the
        // last one, guide[now + 1] throws instead.
        val now = guide.indexOfFirst { it.isNow }
        // Matched with contains, so the header may add other text around each programme name.
        StandIn.waitUntil {
            activity.requireViewById<TextView>(R.id.currentProgram).text.contains(guide[now].name!!) &&
                activity.requireViewById<TextView>(R.id.nextProgram).text.contains(guide[now + 1].name!!)
        }
        // the programmes page of the side panel lists the day's guide of the channel
        val pager = StandIn.views(activity.window.decorView, ViewPager::class.java).first()
        // Page 1 of the panel's ViewPager is the programmes page and page 0 the channels page.
        // Setting currentItem switches pages without a swipe.
        pager.currentItem = 1
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).containsAll(listOf("Доброе утро", "Вечерние новости")) }
        // the channels page: choosing another channel plays it
        pager.currentItem = 0
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("Культура") }
        // The title TextView is not clickable itself. The walk up from its parent finds the first
        // clickable ancestor, which is the row that takes the click; first throws if none is
        // clickable.
        val row = StandIn.views(activity.window.decorView, TextView::class.java).first { it.text == "Культура" }
        (row.parent as View).let { generateSequence(it) { v -> v.parent as? View }.first { v -> v.isClickable } }.performClick()
        // Choosing channel 103 must replace the media item in the same activity, not start a new
        // one.
        StandIn.waitUntil { playing(activity) == live(103) }
    }

    @Test
    fun theSidePanelsGuideLoadsTheDaysBeforeOnceAsTheFocusNearsItsTop() {
        signIn(emptyList())
        val activity = play(openIptvTab(), "Первый городской")
        StandIn.views(activity.window.decorView, ViewPager::class.java).first().currentItem = 1
        StandIn.waitUntil { StandIn.texts(activity.window.decorView).contains("Доброе утро") }
        // The programmes page is picked out by its adapter type among the VerticalGridViews on
        // screen.
        val guide = StandIn.views(activity.window.decorView, VerticalGridView::class.java).first { it.adapter is PlaybackEpgFragment.EpgAdapter }
        // The row count of the first load. Any growth beyond it means earlier programmes were
        // added.
        val rows = guide.adapter!!.itemCount
        guide.requestFocus()
        // the remote's up key, row by row, until the guide loads the days before
        repeat(40) {
            // Focus moves up one row only while the count is unchanged, then 100 ms run. Once the
            // load lands the presses stop, so focus stays where the insert left it. If focusSearch
            // finds nothing, !! fails the test.
            if (guide.adapter!!.itemCount == rows) activity.window.decorView.findFocus().focusSearch(View.FOCUS_UP)!!.requestFocus()
            StandIn.runFor(100)
        }
        // The texts under the focused view identify the programme holding focus right after the
        // load.
        val focused = StandIn.texts(activity.window.decorView.findFocus())
        // One more second gives any further load or focus move time to happen; the asserts below
        // then show neither did.
        StandIn.runFor(1000)
        // one page: the focus stays on its programme, which is no longer near the top
        assertTrue(guide.adapter!!.itemCount in rows + 1 until rows * 2)
        // The same texts under focus show the insert did not move focus to another programme.
        assertEquals(focused, StandIn.texts(activity.window.decorView.findFocus()))
    }

    @Test
    fun theLightPlayerPlaysTheChannelSwitchesByKeyAndShowsTheGuideDialog() {
        signIn(emptyList())
        // A default_tv_player of 1 selects the light player. pointAtServer clears it before the
        // other tests.
        prefs.edit().putLong("default_tv_player", 1L).commit()
        val activity = play(openIptvTab(), "Первый городской")
        assertTrue(panel(activity) is IptvChannelInfoFragment)
        StandIn.waitUntil { playing(activity) == live(101) }
        // onKeyDown is called on the activity directly rather than through the window's key
        // dispatch. From channel 101, channel up must reach 102.
        activity.onKeyDown(KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CHANNEL_UP))
        StandIn.waitUntil { playing(activity) == live(102) && StandIn.texts(activity.window.decorView).contains("Новости 24") }
        // the controls' programme action opens the guide dialog of the channel playing
        val epg = StandIn.views(activity.window.decorView, ImageView::class.java)
            .first { it.contentDescription == activity.getString(R.string.epg_name) }
        // The icon is found by its content description among all ImageViews under the decor view.
        epg.performClick()
        // Captured once, because the guide dialog is a child fragment of this player fragment.
        val fragment = activity.currentFragment!!
        StandIn.waitUntil { fragment.childFragmentManager.fragments.any { it is EpgDialogFragment } }
        // The dialog has its own window and decor view, so its texts are searched there and not in
        // the activity's.
        val dialog = (fragment.childFragmentManager.fragments.first { it is EpgDialogFragment } as DialogFragment).dialog!!
        StandIn.waitUntil { StandIn.texts(dialog.window!!.decorView).containsAll(listOf("Утренний выпуск", "Главное за день")) }
        // a past programme of the guide plays from the archive
        val list = dialog.window!!.decorView.requireViewById<RecyclerView>(R.id.epg_list)
        // Only rows the RecyclerView has laid out are its children, so the past programme must be
        // among them.
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        // Rows before the first one whose now view is visible are earlier programmes; of those,
        // the last that has a now view at all is taken. If no row shows now, indexOfFirst gives -1
        // and take(-1) throws.
        val past = rows.take(rows.indexOfFirst { it.findViewById<View>(R.id.now)?.visibility == View.VISIBLE }).last { it.findViewById<View>(R.id.now) != null }
        past.performClick()
        // An archive item's last path segment starts with archive-102-, unlike live-102.wav for
        // the live stream.
        StandIn.waitUntil { playing(activity)?.lastPathSegment?.startsWith("archive-102-") == true }
    }

    @Test
    fun theLightPlayersBarTakesNoTouchWhileSeekingIsOff() {
        signIn(emptyList())
        prefs.edit().putLong("default_tv_player", 1L).commit()
        val activity = play(openIptvTab(), "Первый городской")
        StandIn.waitUntil { playing(activity) == live(101) }
        // Only discontinuities with reason SEEK are counted; others, such as a change of media
        // item, are ignored.
        var seeks = 0
        (activity.currentFragment as PlayerFragment).getPlayer()!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks++
            }
        })
        // a touch on the bar of the light player, whose seeking is off, as on the keys
        val bar = activity.requireViewById<View>(R.id.playback_progress)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // DOWN then UP at 90% of the bar's width and half its height, both with time 0, so the
            // touch lands well away from the current live position.
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, bar.width * 0.9f, bar.height / 2f, 0))
        }
        // 200 ms give any seek the touch might start time to reach the player before the count is
        // read.
        StandIn.runFor(200)
        assertEquals(0, seeks)
        // The same live URI shows the touch also did not switch the media to another item.
        assertEquals(live(101), playing(activity))
    }

    @Test
    fun theFullPlayersFavouriteActionSwitchesAndStaysInTheControls() {
        // Signing in with no favourites makes the action start in its add state.
        signIn(emptyList())
        val activity = play(openIptvTab(), "Первый городской")
        // Returns null when no icon carries that label. The label switches between the two strings
        // as the state changes.
        fun favourite(label: String) = StandIn.views(activity.window.decorView, ImageView::class.java).firstOrNull { it.contentDescription == label }
        StandIn.waitUntil { playing(activity) == live(101) && favourite("Add to favorite") != null }
        favourite("Add to favorite")!!.performClick()
        // the player has taken the server's answer before the second press, as a user's pause would let it
        StandIn.waitUntil { serverFavs() == listOf(101) && favourite("Unfavorite") != null &&
            Realm.getDefaultInstance().where(Channel::class.java).equalTo("id", 101).findFirst()!!.fav }
        // The second press must clear the favourite on the server and bring the add label back, so
        // the action toggles both ways while staying in the controls.
        favourite("Unfavorite")!!.performClick()
        StandIn.waitUntil { serverFavs().isEmpty() && favourite("Add to favorite") != null }
    }

    @Test
    fun aPaidChannelShowsTheSubscriptionPathAndStaysUnpaid() {
        signIn(emptyList())
        val activity = play(openIptvTab(), "Кино Хит")
        // Looked up before the wait; only the holder's visibility is awaited.
        val buy = activity.requireViewById<View>(R.id.buySub)
        // buySubHolder becomes visible once the player shows the channel as paid. The check after
        // it shows that no stream was loaded.
        StandIn.waitUntil { activity.requireViewById<View>(R.id.buySubHolder).visibility == View.VISIBLE }
        assertNull(playing(activity))
        // its service has no promo period
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.promoBuy).visibility)
        // The purchase starts from the buySub view, not from the promo action, which is hidden
        // here.
        buy.performClick()
        val subscriptions = shadowOf(activity).nextStartedActivity
        assertEquals(SubscriptionsActivity::class.java.name, subscriptions.component!!.className)
        // Compared with arrayListOf(10), so the extra must be an ArrayList holding exactly that
        // one service id.
        assertEquals(arrayListOf(10), subscriptions.getSerializableExtra("required_services"))
    }

    @Test
    fun aPaidChannelWithAPromoOffersItInBothPlayersAndTakingItGivesTheSubscription() {
        signIn(emptyList())
        prefs.edit().putLong("default_tv_player", 1L).commit()
        // The light player is opened first, and only its promo visibility is checked.
        val light = play(openIptvTab(), "Спорт Арена")
        StandIn.waitUntil { light.requireViewById<View>(R.id.promoBuy).visibility == View.VISIBLE }
        // Setting 0 before the second play brings back the full player, where the promo is taken.
        prefs.edit().putLong("default_tv_player", 0L).commit()
        val full = play(openIptvTab(), "Спорт Арена")
        val promo = full.requireViewById<View>(R.id.promoBuy)
        StandIn.waitUntil { promo.visibility == View.VISIBLE }
        promo.performClick()
        // The intent recorded by the promo click is handed to PaymentsKit.launch as a
        // GetPromoActivity.
        val get = PaymentsKit.launch<GetPromoActivity>(shadowOf(full).nextStartedActivity)
        // The two actions are pressed in this order: buy subscription first, then buy.
        PaymentsKit.clickAction(get, get.getString(R.string.buy_subscription))
        PaymentsKit.clickAction(get, get.getString(R.string.buy))
        StandIn.waitUntil { PaymentsKit.subscribed(1, 12) }
    }

    @Test
    fun aChannelIdExtraOpensTheIptvTabAndPlaysThatChannel() {
        signIn(emptyList())
        // The channel_id extra is the only input: no tab is clicked.
        val intent = Intent(RuntimeEnvironment.getApplication(), HomeActivity::class.java).putExtra("channel_id", 102)
        val home = Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get()
        StandIn.waitUntil { shown(home) is ChannelsFragment }
        // By the time the iptv fragment is shown, HomeActivity has already recorded a
        // PlaybackActivity intent. It is read from the shadow and built here.
        val started = shadowOf(home).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        val activity = Robolectric.buildActivity(PlaybackActivity::class.java, started).setup().get()
        StandIn.waitUntil { playing(activity) == live(102) }
    }

    @Test
    fun theMainTabWritesTheTvHomeScreenChannels() {
        // setupContentProvider registers this instance under the TvContract authority, so the
        // app's inserts, queries, updates and deletes on the TV provider reach its maps.
        val provider = Robolectric.setupContentProvider(TvProviderOnTheDevice::class.java, TvContract.AUTHORITY)
        signIn(emptyList())
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // getLong returns 0 when the key is absent, so a nonzero id means the watching channel was
        // written. At least two programs must exist as well.
        StandIn.waitUntil { prefs.getLong("i_see_channel_id", 0) != 0L && provider.programs.size >= 2 }
        // the "I'm watching" channel, opening HomeActivity
        val channelId = prefs.getLong("i_see_channel_id", 0)
        // getValue throws if the provider holds no channel with the stored id.
        val channel = provider.channels.getValue(channelId)
        assertEquals(home.getString(R.string.im_watching), channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
        // The channel's app link is stored as an intent URI. Parsed with URI_INTENT_SCHEME, it
        // must name HomeActivity.
        assertEquals(HomeActivity::class.java.name, intentOf(channel.getAsString(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI)).component!!.className)
        // its programmes resume the files the user watches
        val watching = provider.programs.values.filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }
        assertTrue(watching.isNotEmpty())
        val resume = intentOf(watching.first().getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI))
        // The movie section's PlaybackActivity resumes the file, not the iptv one, and both extras
        // must be present.
        assertEquals(uz.allplay.apptv.section.movie.PlaybackActivity::class.java.name, resume.component!!.className)
        assertTrue(resume.hasExtra("file_id") && resume.hasExtra("start_from"))
        // the featured movies become recommendation programmes opening their details
        StandIn.waitUntil { provider.programs.values.any { intentOf(it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI)).component!!.className == uz.allplay.apptv.section.movie.DetailsActivity::class.java.name } }

        // signed out, the watching channel is deleted
        AppContainer.deviceInfo.clear()
        // A fresh HomeActivity runs without the cleared token. The id is read with -1 as the
        // default, so only a key explicitly set to 0 passes, not a missing one.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        StandIn.waitUntil { channelId !in provider.channels && prefs.getLong("i_see_channel_id", -1) == 0L }
    }

    @Test
    fun theFeaturedMoviesAreWrittenToOneRecommendationsChannel() {
        val provider = Robolectric.setupContentProvider(TvProviderOnTheDevice::class.java, TvContract.AUTHORITY)
        // Titles of the movies marked _featured in the server state, read under the state's lock.
        val featured = synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("movies").map { it as JsonObject }.filter { it.has("_featured") }.map { it["title"].asString }
        }
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Not signed in here, so the number of programs must equal the number of featured movies.
        StandIn.waitUntil { provider.programs.size == featured.size }
        // 0 when the app has stored no id, and getValue then throws.
        val channelId = prefs.getLong("recommendation_channel_id", 0)
        assertEquals(home.getString(R.string.recommendations), provider.channels.getValue(channelId).getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME))
        val onIt = provider.programs.values.filter { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channelId }
        // Both sides are sorted, so the order the programs were written in does not matter.
        assertEquals(featured.sorted(), onIt.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) }.sorted())
        // a second load rewrites the same programs on the same channel
        val written = provider.programs.keys.toSet()
        val movie = synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("movies").map { it as JsonObject }.first { it.has("_featured") }
        }
        val title = movie["title"].asString
        // Renaming one featured movie gives the second load a visible change to wait for.
        synchronized(StandIn.server.state()) { movie.addProperty("title", "$title 2") }
        // The finally restores the title even if the wait fails, so later tests read the original
        // title.
        try {
            Robolectric.buildActivity(HomeActivity::class.java).setup()
            StandIn.waitUntil { provider.programs.values.any { it.getAsString(TvContract.PreviewPrograms.COLUMN_TITLE) == "$title 2" } }
        } finally {
            synchronized(StandIn.server.state()) { movie.addProperty("title", title) }
        }
        // The same program ids and one channel key mean the reload rewrote rows on the existing
        // recommendations channel and created no second channel.
        assertEquals(written, provider.programs.keys)
        assertEquals(listOf(channelId), provider.channels.keys.toList())
    }

    /**
     * Turns the intent URIs stored in channel and program rows back into Intents.
     */
    private fun intentOf(uri: String) = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME)

    /** The device's TV provider (authority android.media.tv), in memory: channel and preview program rows. */
    class TvProviderOnTheDevice : ContentProvider() {
        // Keyed by the id this provider hands out. LinkedHashMap keeps insertion order, which is
        // the order query returns rows in.
        val channels = LinkedHashMap<Long, ContentValues>()
        val programs = LinkedHashMap<Long, ContentValues>()
        // One counter for both tables, so a channel and a program never share an id.
        private var nextId = 1L

        // The first path segment picks the map: channel URIs go to channels, and any other path,
        // such as preview_program, goes to programs.
        private fun table(uri: Uri) = if (uri.pathSegments[0] == "channel") channels else programs

        override fun onCreate() = true

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val id = nextId++
            table(uri)[id] = ContentValues(values)
            // For id 3 on a programs URI this returns that URI with /3 appended.
            return ContentUris.withAppendedId(uri, id)
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
            val cursor = MatrixCursor(projection)
            // Selection and sort order are ignored, so every row of the table is returned. _ID
            // comes from the map key and each other column from the stored values, null if absent;
            // a null projection fails through projection!!.
            for ((id, row) in table(uri)) cursor.addRow(projection!!.map { if (it == BaseColumns._ID) id else row.get(it) })
            return cursor
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
            // An id not in the map changes nothing and reports 0 rows.
            val row = table(uri)[ContentUris.parseId(uri)] ?: return 0
            // putAll merges: columns missing from values keep what was stored.
            row.putAll(values)
            return 1
        }

        // Removes by the id at the end of the URI and reports 1 or 0; selection and its arguments
        // are ignored.
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
            if (table(uri).remove(ContentUris.parseId(uri)) != null) 1 else 0

        override fun getType(uri: Uri): String? = null
    }
}
