/*
 * Hosts the language setting: the activity fills its whole content area with a
 * LanguageChoiceFragment guided step and adds no behavior of its own.
 */
package uz.allplay.apptv.section.profile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.fragments.BaseScreenSaverActivity
import app.fragments.GuidedStepFragment
import app.settings.LanguageChoiceFragment

class LanguageChooserActivity : BaseScreenSaverActivity() {

    companion object Starter {
        /**
         * A null context is ignored, so callers need no null check.
         */
        fun start(context: Context?) {
            if (context == null) return
            context.startActivity(Intent(context, LanguageChooserActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // android.R.id.content is the activity's root container, so the step is shown without a
        // layout file.
        GuidedStepFragment.addGuidedStep(this, LanguageChoiceFragment.newInstance(), android.R.id.content)

    }

}
