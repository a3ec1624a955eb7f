package uz.allplay.apptv.section.home

import android.view.View
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubserver.ApiStandIn
import uz.allplay.apptv.R
import uz.allplay.apptv.StandIn
import uz.allplay.apptv.util.AppContainer

/** The error path: the server is down at the start, then comes up and reconnect loads. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeOfflineTest {
    @Test
    fun withTheServerDownTheErrorShowsAndReconnectLoadsOnceItIsUp() {
        val port = ServerSocket(0).use { it.localPort }
        AppContainer.sharedPreferences.edit().putString("api_host", "http://127.0.0.1:$port").commit()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val reconnect = activity.requireViewById<View>(R.id.reconnectBtn)
        StandIn.waitUntil { activity.requireViewById<View>(R.id.errorLayout).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, reconnect.visibility)

        // A separate server on the port already saved as api_host, so reconnecting needs no change
        // of settings.
        val server = ApiStandIn.start(port)
        try {
            reconnect.performClick()
            StandIn.waitUntil { activity.requireViewById<android.widget.LinearLayout>(R.id.tabs).childCount > 0 }
            assertEquals(View.GONE, activity.requireViewById<View>(R.id.errorLayout).visibility)
        } finally {
            // Stops this server whether or not the assertions pass, which frees the port again.
            server.stop()
        }
    }
}
