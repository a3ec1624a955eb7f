/*
 * Presents a guided-step screen where the user picks the app language from Russian, English or
 * Uzbek. When the actions are built, the saved "language" preference is read and the matching
 * option is disabled. Each action id maps to a language code through toLanguageCode. A click saves
 * that code, applies it through LocaleManager, starts the app's launch intent and ends the
 * process, so the app comes back up in the new locale.
 */
package app.settings

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.core.content.edit
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import app.util.LocaleManager
import uz.allplay.apptv.R
import uz.allplay.apptv.util.AppContainer

class LanguageChoiceFragment : GuidedStepFragment() {

    /**
     * Read in onCreateActions and used only to decide which option is disabled.
     */
    private var selectedLanguage: String? = null

    companion object {
        fun newInstance(): LanguageChoiceFragment = LanguageChoiceFragment()
    }

    /**
     * Must match the action ids below: 0 is "en", 1 is "ru" and 2 is "uz". Any other id falls back
     * to "ru", the same as the preference default.
     */
    private fun toLanguageCode(id: Long): String {
        return when (id) {
            0L -> "en"
            1L -> "ru"
            2L -> "uz"
            else -> "ru"
        }
    }

    override fun onCreateActions(actions: MutableList<GuidedAction>, savedInstanceState: Bundle?) {
        super.onCreateActions(actions, savedInstanceState)
        // Defaults to "ru" when no language is saved yet, so Russian starts out disabled.
        selectedLanguage = AppContainer.instance.sharedPreferences.getString("language", "ru")
        val activity = activity ?: return

        // The current language is shown disabled.
        actions.add(
            GuidedAction.Builder(activity)
                .id(1)
                .enabled(selectedLanguage != "ru")
                .title(getString(R.string.russian))
                .build()
        )

        // Id 0 has to stay paired with "en" in toLanguageCode.
        actions.add(
            GuidedAction.Builder(activity)
                .id(0)
                .enabled(selectedLanguage != "en")
                .title(getString(R.string.english))
                .build()
        )

        actions.add(
            GuidedAction.Builder(activity)
                .id(2)
                .enabled(selectedLanguage != "uz")
                .title(getString(R.string.uzbek))
                .build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        val title = getString(R.string.app_lang)
        val description = ""
        val breadcrumb = ""
        val icon = ColorDrawable(Color.TRANSPARENT)

        return GuidanceStylist.Guidance(title, description, breadcrumb, icon)
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        val activity = activity ?: return
        val prefs = AppContainer.instance.sharedPreferences
        val languageCode = toLanguageCode(action.id)
        // commit = true writes to disk synchronously; the process is killed a few lines later, so
        // a deferred write might never be stored.
        prefs.edit(commit = true) { putString("language", languageCode) }
        LocaleManager.setLanguage(requireContext(), languageCode)
        // Relaunch the app so the new locale takes effect.
        val intent = activity.packageManager.getLaunchIntentForPackage(requireContext().packageName)
        // If the package has no launch intent, nothing is started but the process still exits.
        intent?.apply {
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(this)
        }
        // Ending the process makes everything start again from scratch under the new locale.
        Runtime.getRuntime().exit(0)
    }
}
