/*
 * Shows a CommentFragment as a guided step filling the content view, added through
 * GuidedStepFragment.addGuidedStep. It reads no Intent extras.
 */
package uz.allplay.apptv.section.comments

import android.os.Bundle
import app.comments.CommentFragment
import app.fragments.GuidedStepFragment
import app.fragments.BaseScreenSaverActivity

class SendCommentActivity : BaseScreenSaverActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        GuidedStepFragment.addGuidedStep(
            this,
            CommentFragment(),
            android.R.id.content
        )
    }
}
