package uz.allplay.apptv.section.iptv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import androidx.fragment.app.Fragment
import app.fragments.PlayerBaseActivity
import epg.ChannelListFragment
import epg.PlayerFragment

/**
 * Plays an IPTV channel with epg.PlayerFragment. The side-panel fragments find the player through
 * currentFragment / currentChannelListener().
 */
class PlaybackActivity : PlayerBaseActivity() {

    companion object Launcher {
        /** categoryId and fav choose the channels the player steps through. */
        fun start(context: Context?, channelId: Int, categoryId: Int?, fav: Boolean) {
            if (context == null) return
            val intent = Intent(context, PlaybackActivity::class.java)
            intent.putExtra("channel_id", channelId)
            categoryId?.let { intent.putExtra("category_id", it) }
            intent.putExtra("fav", fav)
            context.startActivity(intent)
        }

        fun startWithCategory(context: Context?, channelId: Int, categoryId: Int) {
            start(context, channelId, categoryId, false)
        }
    }

    /** The player fragment, set before it is attached. */
    var currentFragment: Fragment? = null
        private set

    fun currentChannelListener(): ChannelListFragment.ChannelSelectionListener? =
        currentFragment as? ChannelListFragment.ChannelSelectionListener

    override fun onCreate(savedInstanceState: Bundle?) {
        // A restored player is attached during super.onCreate; note it when it attaches.
        supportFragmentManager.addFragmentOnAttachListener { _, fragment ->
            if (fragment is PlayerFragment) currentFragment = fragment
        }
        super.onCreate(savedInstanceState)
        // This keeps the display awake for the whole time this activity's window is showing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        if (savedInstanceState == null) {
            val fragment = PlayerFragment.newInstance(
                intent.getIntExtra("channel_id", 0),
                if (intent.hasExtra("category_id")) intent.getIntExtra("category_id", 0) else null,
                intent.getBooleanExtra("fav", false)
            )
            currentFragment = fragment
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, fragment)
                .commit()
        }
    }

    // Channel up/down switch to the next/previous channel.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if ((currentFragment as? PlayerFragment)?.handleKeyCode(keyCode) == true) return true
        return super.onKeyDown(keyCode, event)
    }
}
