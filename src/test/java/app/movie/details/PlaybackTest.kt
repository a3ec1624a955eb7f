/*
 * Robolectric tests run the player screen against media and data served by the server behind
 * StandIn. They cover playing a film to its end, resuming at a saved position, moving on to the
 * next episode, skipping the intro, the track, speed and stream-info dialogs, the refusals for a
 * revoked sign-in, a rent and an expired subscription, and trailers. Most tests get the player's
 * intent from playFromDetails, which clicks the play button on the details screen. startPlayer
 * then drives PlaybackActivity's lifecycle step by step, so a callback can reach the ExoPlayer at
 * onResume. advanceUntil interleaves main-looper time with short real sleeps while the player
 * works. Server state and the request log are read under their own locks.
 */
package app.movie.details

import addcard.PaymentsKit
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ListRow
import app.fragments.PlayerInfoDialogFragment
import app.settings.PinVerifyDialog
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.gson.JsonObject
import uz.allplay.base.api.response.ApiTokenResponse
import java.time.Duration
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.section.account.SubscriptionsActivity
import uz.allplay.apptv.section.auth.LoginActivity
import uz.allplay.apptv.section.movie.DetailsActivity
import uz.allplay.apptv.section.movie.PlaybackActivity
import uz.allplay.apptv.util.AppContainer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class PlaybackTest {
    /**
     * Robolectric's application for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /** The stand-in's data as loaded: the players of earlier tests leave the progress they saved. */
    @Before
    fun pointAtServer() {
        PaymentsKit.setUp(null)
        // Emptying the cache makes every test post a fresh login.
        tokens.clear()
    }

    companion object {
        /** One sign-in (one device at the stand-in) per user for the whole class. */
        private val tokens = HashMap<String, ApiTokenResponse>()
    }

    /** Signs in with the stand-in's token and loads the user, as the login screen leaves it. */
    private fun signIn(email: String, password: String) {
        // Installs the token, reused from the cache when the email already has one. Then loads the
        // user synchronously, with getUser(true), before any screen opens.
        AppContainer.deviceInfo.update(tokens.getOrPut(email) { AppContainer.apiService.postLogin(email, password).blockingGet().data!! })
        AppContainer.billingRepository.getUser(true).blockingGet()
    }

    /** Opens the movie's details and clicks its play action; returns the intent that starts the player. */
    private fun playFromDetails(movieId: Int): Intent {
        // Opens details by id and waits up to 30 s for a button starting with view_online, cont or
        // watch. startsWith is needed because the cont label is followed by the season and
        // episode.
        val intent = Intent(app, DetailsActivity::class.java).putExtra("movie_id", movieId)
        val details = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        val labels = listOf(R.string.view_online, R.string.cont, R.string.watch).map { details.getString(it) }
        lateinit var play: Button
        StandIn.waitUntil(30_000) {
            StandIn.views(details.window.decorView, Button::class.java)
                .firstOrNull { b -> labels.any { b.text.startsWith(it) } }?.also { play = it } != null
        }
        play.performClick()
        // The click only queues the player's intent; the test starts the player itself from it.
        val started = shadowOf(details).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, started.component!!.className)
        return started
    }

    /** Starts the player screen; [onResumed] sees the player as the fragment's onResume made it. */
    private fun startPlayer(intent: Intent, onResumed: (ExoPlayer) -> Unit = {}): Pair<ActivityController<PlaybackActivity>, PlaybackFragment> {
        // Only create() runs here. The callback is registered before start and resume, so it sees
        // the fragment's first onResume. false limits it to top-level fragments.
        val controller = Robolectric.buildActivity(PlaybackActivity::class.java, intent).create()
        controller.get().supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                (f as PlaybackFragment).getPlayer()?.let(onResumed)
            }
        }, false)
        // Drives the remaining lifecycle steps by hand, up to a visible activity.
        controller.start().postCreate(null).resume().visible()
        val fragment = controller.get().supportFragmentManager.findFragmentById(android.R.id.content) as PlaybackFragment
        // The player can appear after onResume, so the test waits for it.
        StandIn.waitUntil { fragment.getPlayer() != null }
        return controller to fragment
    }

    /** Runs the main looper and moves the clock on (the player's thread waits on it) until [done] holds. */
    private fun advanceUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // Each round idles the main looper for 20 ms of clock time, then sleeps 5 ms of real time.
        // check() throws IllegalStateException with "timed out" once the real deadline passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
    }

    /**
     * The current item's URI as a string; with no item, toString gives "null".
     */
    private fun uri(player: ExoPlayer) = player.currentMediaItem?.localConfiguration?.uri.toString()

    /** The player's control with this label, on the shown controls overlay. */
    private fun control(activity: Activity, fragment: PlaybackFragment, label: Int): View {
        // Shows the controls and runs the looper so they are laid out, then finds the control
        // whose content description is the label's string.
        fragment.showControlsOverlay(false)
        shadowOf(Looper.getMainLooper()).idle()
        return StandIn.views(activity.window.decorView, ImageView::class.java).first { it.contentDescription == activity.getString(label) }
    }

    /**
     * deepCopy returns a snapshot, so the caller reads it after the lock is released without
     * touching live state.
     */
    private fun progress(userId: Int, fileId: Int): JsonObject? = synchronized(StandIn.server.state()) {
        StandIn.server.state().getAsJsonArray("progress").map { it.asJsonObject }
            .firstOrNull { it["user_id"].asInt == userId && it["file_id"].asInt == fileId }?.deepCopy()
    }

    /**
     * The request log is locked on its own list. Entries start with the method and path, for
     * example "GET /media/file-401.wav".
     */
    private fun requested(path: String) = synchronized(StandIn.server.requests()) { StandIn.server.requests().any { it.startsWith("GET $path") } }

    @Test
    fun playFromDetailsPlaysTheServersFileFromTheStandIn() {
        signIn("user@example.com", "secret123")
        val (controller, fragment) = startPlayer(playFromDetails(4))
        val player = fragment.getPlayer()!!
        // Movie 4 is a film. The player must load file 401 from the server, read a duration of
        // 2000 ms, and finish the activity when it ends.
        advanceUntil { player.playbackState == Player.STATE_ENDED }
        assertEquals(StandIn.server.baseUrl() + "media/file-401.wav", uri(player))
        assertTrue(requested("/media/file-401.wav"))
        // the stand-in's two seconds of sound were read
        assertEquals(2000L, player.duration)
        // a film has no next file: its end leaves the player
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun continueResumesFromTheStoredPosition() {
        signIn("user@example.com", "secret123")
        // the stand-in's media lasts 2 s: episode 801 is kept at 1 s
        synchronized(StandIn.server.state()) {
            StandIn.server.state().getAsJsonArray("progress").map { it.asJsonObject }
                .first { it["user_id"].asInt == 1 && it["file_id"].asInt == 801 }.addProperty("position", 1)
        }
        val intent = playFromDetails(8)
        assertEquals(1, intent.getIntExtra("start_from", 0))
        var preparedAt = -1L
        startPlayer(intent) { player ->
            player.addAnalyticsListener(object : AnalyticsListener {
                override fun onPlaybackStateChanged(time: AnalyticsListener.EventTime, state: Int) {
                    // Records the position at the first BUFFERING state, the moment the player is
                    // prepared. 1 in start_from becomes 1000 ms.
                    if (state == Player.STATE_BUFFERING && preparedAt < 0) preparedAt = time.currentPlaybackPositionMs
                }
            })
        }
        // the player is prepared at 1 s
        StandIn.waitUntil { preparedAt >= 0 }
        assertEquals(1000L, preparedAt)
    }

    @Test
    fun showsTheEpisodesAndRelatedRowsAndTheEndPlaysTheNextEpisode() {
        signIn("maria@example.com", "maria2024")
        val (controller, fragment) = startPlayer(playFromDetails(8))
        val rows = fragment.adapter as ArrayObjectAdapter
        fun row(title: String) = rows.unmodifiableList<Any>().filterIsInstance<ListRow>().firstOrNull { it.headerItem?.name == title }
        val related = controller.get().getString(R.string.related_movies)
        // Waits for the season 1 row to hold three episodes and for the related row to have any
        // item.
        StandIn.waitUntil { (row("Сезон 1")?.adapter?.size() ?: 0) >= 3 && (row(related)?.adapter?.size() ?: 0) > 0 }
        StandIn.runFor(300)
        val episodes = row("Сезон 1")!!.adapter.let { a -> (0 until a.size()).map { (a.get(it) as uz.allplay.base.api.model.File).id } }
        assertEquals(listOf(801, 802, 803), episodes)

        // episode 1 ends: the stand-in has it watched, and the next one plays
        advanceUntil { requested("/media/file-802.wav") }
        StandIn.waitUntil { progress(2, 801)?.get("is_ended")?.asBoolean == true }
    }

    @Test
    fun skipIntroJumpsPastTheIntro() {
        signIn("maria@example.com", "maria2024")
        val (controller, fragment) = startPlayer(playFromDetails(8))
        val player = fragment.getPlayer()!!
        // Shows the controls so the skip-intro button is among the views.
        fragment.showControlsOverlay(false)
        lateinit var skip: Button
        StandIn.waitUntil {
            StandIn.views(controller.get().window.decorView, Button::class.java)
                .firstOrNull { it.text == controller.get().getString(R.string.skip_intro) }?.also { skip = it } != null
        }
        skip.performClick()
        // to the intro's end (45 s); once the player knows the stand-in's media is 2 s long, it stops at its end
        assertEquals(if (player.duration == C.TIME_UNSET) 45_000L else player.duration - 1, player.currentPosition)
        assertFalse(skip.isShown)
    }

    @Test
    fun anAudioTrackIsChosenInTheTrackDialog() {
        signIn("user@example.com", "secret123")
        val (controller, fragment) = startPlayer(playFromDetails(4))
        val player = fragment.getPlayer()!!
        // The audio button needs known tracks, so the test waits until the player reports any.
        advanceUntil { !player.currentTracks.isEmpty }
        control(controller.get(), fragment, R.string.audio_track).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(controller.get().getString(R.string.audio_track), shadowOf(dialog).title)
        // the stand-in's mono WAV, named by TrackLabelFormatter
        val track = StandIn.views(dialog.window!!.decorView, CheckedTextView::class.java)
            .first { it.text.contains(controller.get().getString(R.string.exo_track_mono)) }
        track.performClick()
        // The index of the audio renderer. Choosing the mono track must set an override on that
        // renderer's track groups.
        val audio = (0 until player.rendererCount).first { player.getRendererType(it) == C.TRACK_TYPE_AUDIO }
        val selector = player.trackSelector as DefaultTrackSelector
        assertTrue(selector.parameters.hasSelectionOverride(audio, selector.currentMappedTrackInfo!!.getTrackGroups(audio)))
    }

    @Test
    fun aSpeedIsChosenInTheSpeedDialog() {
        signIn("user@example.com", "secret123")
        val (controller, fragment) = startPlayer(playFromDetails(4))
        control(controller.get(), fragment, R.string.speed).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = (fragment.childFragmentManager.findFragmentByTag("playback_speed_dialog") as DialogFragment).dialog as AlertDialog
        // The sixth item sets speed 1.5, applied to the player and stored under playback_speed.
        shadowOf(dialog).clickOnItem(5)
        assertEquals(1.5f, fragment.getPlayer()!!.playbackParameters.speed)
        assertEquals(1.5f, AppContainer.sharedPreferences.getFloat("playback_speed", 1f))
    }

    @Test
    fun streamInfoShowsThePlayersAudio() {
        signIn("user@example.com", "secret123")
        val (controller, fragment) = startPlayer(playFromDetails(4))
        val player = fragment.getPlayer()!!
        // Waits for the audio format so the info dialog has something to show.
        advanceUntil { player.audioFormat != null }
        control(controller.get(), fragment, R.string.stream_info).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val info = fragment.childFragmentManager.findFragmentByTag(PlayerInfoDialogFragment::class.java.name) as DialogFragment
        // mono, 8 kHz: the stand-in's WAV
        StandIn.waitUntil { StandIn.texts(info.dialog!!.window!!.decorView).any { it.startsWith("1, 8") } }
    }

    @Test
    fun aRevokedSignInLeadsToLogin() {
        signIn("user@example.com", "secret123")
        // The details are opened while the token is still valid. The token is then dropped from
        // the cache and from the server's tokens, so the player's first request is refused.
        val intent = playFromDetails(12)
        // the token is revoked at the stand-in (e.g. the device was removed elsewhere)
        tokens.remove("user@example.com")
        synchronized(StandIn.server.state()) { StandIn.server.state().getAsJsonArray("tokens").removeAll { it.asJsonObject["api_token"].asString == AppContainer.deviceInfo.api } }
        val (controller, fragment) = startPlayer(intent)
        StandIn.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals(controller.get().getString(R.string.authorization_error), shadowOf(dialog).title)
        // After the authorization error, nothing is loaded; the positive button opens login and
        // finishes the player.
        assertNull(fragment.getPlayer()!!.currentMediaItem)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(LoginActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertTrue(controller.get().isFinishing)
        // the logout's answer clears the stored token when it arrives: it must not clear the next test's sign-in
        StandIn.waitUntil { !AppContainer.deviceInfo.isLoggedIn() && AppContainer.sharedClient.dispatcher.runningCallsCount() == 0 }
    }

    @Test
    fun aMovieForRentAsksToRentOrBuyAndThePinComesFirst() {
        signIn("user@example.com", "secret123")
        // details offer rent and buy for it; the files screen starts the player with its file
        val movie = AppContainer.apiService.getMovie(3).blockingGet().data!!
        // Starts the player directly with file 301 of movie 3 and a position of 0, as the files
        // screen does, then replays that intent.
        PlaybackActivity.launcher.start(app, movie, AppContainer.apiService.getFile(301).blockingGet().data!!.file, 0, null, null)
        val (controller, fragment) = startPlayer(shadowOf(app).nextStartedActivity)
        StandIn.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Горный перевал", shadowOf(dialog).title)
        // The dialog offers rent as the positive button and buying for 45000 as the neutral one.
        assertEquals(controller.get().getString(R.string.buy_movie, 45000), dialog.getButton(DialogInterface.BUTTON_NEUTRAL).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // the user has a PIN: it is asked before the rent dialog, and nothing plays meanwhile
        assertTrue(fragment.childFragmentManager.findFragmentByTag("pin") is PinVerifyDialog)
        assertNull(controller.get().supportFragmentManager.findFragmentByTag("movie_rent"))
        assertNull(fragment.getPlayer()!!.currentMediaItem)
    }

    @Test
    fun aMovieOfAnExpiredSubscriptionLeadsToSubscriptions() {
        signIn("maria@example.com", "maria2024")
        // Movie 2 needs a subscription that this user's has run out.
        val (controller, fragment) = startPlayer(playFromDetails(2))
        StandIn.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("Последний рейс", shadowOf(dialog).title)
        assertNull(fragment.getPlayer()!!.currentMediaItem)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val subscriptions = shadowOf(controller.get()).nextStartedActivity
        assertEquals(SubscriptionsActivity::class.java.name, subscriptions.component!!.className)
        // The subscriptions screen gets the services the movie requires, here [10], and the player
        // finishes.
        assertEquals(arrayListOf(10), subscriptions.getSerializableExtra("required_services"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun aTrailerPlaysFromTheStandIn() {
        signIn("user@example.com", "secret123")
        val movie = AppContainer.apiService.getMovie(1).blockingGet().data!!
        val trailer = AppContainer.apiService.getMovieTrailers(1).execute().body()!!.data!!.first()
        // Trailers are started through startTrailer. The player plays the trailer's own file,
        // requested from the server, until it ends.
        PlaybackActivity.launcher.startTrailer(app, movie, trailer)
        val (_, fragment) = startPlayer(shadowOf(app).nextStartedActivity)
        val player = fragment.getPlayer()!!
        advanceUntil { player.playbackState == Player.STATE_ENDED }
        assertEquals(StandIn.server.baseUrl() + "media/trailer-${trailer.id}.wav", uri(player))
        assertTrue(requested("/media/trailer-${trailer.id}.wav"))
    }
}
