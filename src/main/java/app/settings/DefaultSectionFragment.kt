/*
 * A guided-step screen for choosing which section the app opens on, stored as a long under
 * "default_screen_id" in shared preferences. Each action's id is the value stored for its section:
 * 0 main, 1 cinema, 3 iptv, 5 go, 4 radio. The section already chosen is shown disabled, and the
 * guidance breadcrumb names it. Clicking an action writes its id and finishes the activity.
 */
package app.settings

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class DefaultSectionFragment : GuidedStepFragment() {
    /**
     * Set in onCreateActions and read by onCreateGuidance; while it is still null the breadcrumb
     * falls back to main.
     */
    private var defaultSectionId: Long? = null

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)

        // A missing key reads as 0, so on first use the main action is the disabled one.
        defaultSectionId = AppContainer.sharedPreferences
            .getLong("default_screen_id", 0)

        val act = activity ?: return

        // Each enabled test disables only the entry whose id matches the stored value; for
        // example, a stored 3 greys out iptv and leaves the rest selectable.
        actions.add(
            GuidedAction.Builder(act)
                .id(0)
                .enabled(defaultSectionId == null || defaultSectionId!! != 0L)
                .title(getString(R.string.main))
                .build()
        )

        actions.add(
            GuidedAction.Builder(act)
                .id(1)
                .enabled(defaultSectionId == null || defaultSectionId != 1L)
                .title(getString(R.string.cinema))
                .build()
        )

        actions.add(
            GuidedAction.Builder(act)
                .id(3)
                .enabled(defaultSectionId == null || defaultSectionId != 3L)
                .title(getString(R.string.iptv))
                .build()
        )

        actions.add(
            GuidedAction.Builder(act)
                .id(5)
                .enabled(defaultSectionId == null || defaultSectionId != 5L)
                .title(getString(R.string.go))
                .build()
        )

        actions.add(
            GuidedAction.Builder(act)
                .id(4)
                .enabled(defaultSectionId == null || defaultSectionId!! != 4L)
                .title(getString(R.string.radio))
                .build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.default_section)

        // Any value other than 1, 3, 5 or 4, including 0 and null, names main.
        val breadcrumb = when (defaultSectionId) {
            1L -> { getString(R.string.default_section_id, getString(R.string.cinema)) }
            3L -> { getString(R.string.default_section_id, getString(R.string.iptv)) }
            5L -> { getString(R.string.default_section_id, getString(R.string.go)) }
            4L -> { getString(R.string.default_section_id, getString(R.string.radio)) }
            else -> { getString(R.string.default_section_id, getString(R.string.main)) }
        }

        val desc = getString(R.string.default_section_desc)
        val icon = ColorDrawable(Color.TRANSPARENT)

        return GuidanceStylist.Guidance(title, desc, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)

        val act = activity ?: return

        val prefs = AppContainer.sharedPreferences

        val editor = prefs.edit()
        // The action id is stored as is, so these ids must stay in step with the values used in
        // onCreateActions and onCreateGuidance; apply writes in the background.
        editor.putLong("default_screen_id", action.id)
        editor.apply()

        act.finish()
    }

    companion object {
        fun newInstance(): DefaultSectionFragment {
            return DefaultSectionFragment()
        }
    }
}
