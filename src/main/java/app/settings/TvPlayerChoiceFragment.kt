/*
 * Presents a guided-step screen that picks which TV player is used by default, stored as a Long
 * under "default_tv_player". Id 0 is the default player and id 1 is the lite player. The option
 * that is currently saved (0 when nothing is saved) is disabled. The guidance breadcrumb names the
 * current player. A click saves the chosen id and closes the hosting activity.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.content.edit
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class TvPlayerChoiceFragment : GuidedStepFragment() {

    /**
     * Stays null until onCreateActions reads the preference.
     */
    private var selectedPlayerId: Long? = null

    companion object {
        fun newInstance(): TvPlayerChoiceFragment = TvPlayerChoiceFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
        // An unset preference reads as 0, so the default player starts out disabled.
        selectedPlayerId = AppContainer.instance.sharedPreferences.getLong("default_tv_player", 0)
        val activity = activity ?: return

        // The currently selected player is shown disabled.
        actions.add(
            GuidedAction.Builder(activity)
                .id(0)
                .enabled(selectedPlayerId != 0L)
                .title(getString(R.string.default_player))
                .build()
        )

        actions.add(
            GuidedAction.Builder(activity)
                .id(1)
                .enabled(selectedPlayerId != 1L)
                .title(getString(R.string.lite_tv_player))
                .build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.tv_player)
        // Only 0 shows the default player's name; 1, null or any other value shows the lite
        // player's name. For example, a stored 1 gives the lite label, and null appears if the
        // guidance is built before the actions.
        val currentPlayer: String = when {
            selectedPlayerId == null -> getString(R.string.lite_tv_player)
            selectedPlayerId == 1L -> getString(R.string.lite_tv_player)
            selectedPlayerId == 0L -> getString(R.string.default_player)
            else -> getString(R.string.lite_tv_player)
        }
        val breadcrumb = getString(R.string.current_tv_player, currentPlayer)
        val description = getString(R.string.choose_tv_player)
        val icon = ColorDrawable(Color.TRANSPARENT)

        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        val activity = activity ?: return
        val prefs = AppContainer.instance.sharedPreferences
        val playerId = action.id
        // The action id is stored directly as the preference value, so the ids 0 and 1 above
        // define what gets saved. commit = true writes synchronously before the activity finishes.
        prefs.edit(commit = true) { putLong("default_tv_player", playerId) }
        // Finishes the whole hosting activity rather than going back just one step.
        activity.finish()
    }
}
