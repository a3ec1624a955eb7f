package uz.allplay.apptv

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import uz.allplay.apptv.section.home.HomeActivity

/**
 * The start command (README): the API server stand-in, then HomeActivity launched by Robolectric as
 * the host; prints the texts on screen and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class StartProgram {
    @Test
    fun start() {
        StandIn.pointAppAtServer()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        StandIn.runFor(5_000)
        println(StandIn.texts(activity.window.decorView).joinToString("\n"))
        println("screenshot: " + StandIn.screenshot(activity, File("target/screenshots/start.png")))
    }
}
