package uz.allplay.apptv.section.go

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import app.fragments.PlayerBaseActivity
import app.live.PlaybackFragment

/**
 * Plays a "go" live stream or event with app.live.PlaybackFragment. The intent extras are the
 * fragment's arguments: channel_id for a stream; category_id and programm_id for an event (no
 * channel_id, which the fragment reads as 0, its event mode).
 */
class PlaybackActivity : PlayerBaseActivity() {

    companion object Launcher {
        fun startForChannel(context: Context?, channelId: Int) {
            if (context == null) return
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("channel_id", channelId)
            context.startActivity(intent)
        }

        fun startForEvent(context: Context?, categoryId: Int, programmId: Int) {
            if (context == null) return
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("category_id", categoryId)
            intent.putExtra("programm_id", programmId)
            context.startActivity(intent)
        }
    }

    private var fragment: PlaybackFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This keeps the display awake for the whole time this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        val playbackFragment = PlaybackFragment().apply { arguments = intent.extras ?: Bundle() }
        fragment = playbackFragment
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, playbackFragment)
            .commit()
    }

    // Channel up/down switch to the next/previous stream or event.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (fragment?.handleKeyCode(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }
}
