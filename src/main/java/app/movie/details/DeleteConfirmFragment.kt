/*
 * Asks the user to confirm an action in a guided step with a confirm action (id 1) and a cancel
 * action (id 0). The factory puts the texts and the deletion flag into the arguments, and onCreate
 * reads them back to build the actions and the guidance; the callback is held only on this
 * instance. Confirming calls the callback with true and then finishes. Cancelling finishes without
 * calling it, so the callback never receives false.
 */
package app.movie.details

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.leanback.widget.GuidanceStylist
import androidx.leanback.widget.GuidedAction
import app.fragments.GuidedStepFragment
import uz.allplay.apptv.R

class DeleteConfirmFragment: GuidedStepFragment() {

    /**
     * create takes an (Any) -> Unit callback and stores it here; a function that accepts Any also
     * accepts Boolean, so the assignment is type-correct.
     */
    private var onResult: ((Boolean)->Unit)? = null
    private var title: String = ""
    private var description: String = ""

    companion object Factory {
        fun create(
            title: String,
            description: String,
            deletion: Boolean,
            onResult: (Any) -> Unit
        ): DeleteConfirmFragment {
            return DeleteConfirmFragment().apply {
                arguments = Bundle().apply {
                    putString("title", title)
                    putString("description", description)
                    putBoolean("deletion", deletion)
                }
                setOnResultListener(onResult)
            }
        }
    }

    fun setOnResultListener(l: (Boolean)->Unit) {
        this.onResult = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without an activity or arguments, no actions are added and the title and description
        // stay empty.
        val ctx = activity ?: return
        val args = arguments ?: return

        title = args.getString("title", "")
        description = args.getString("description", "")

        // A missing flag counts as deletion; false relabels the confirm action with the add
        // string.
        val deletion = args.getBoolean("deletion", true)

        actions.add(
            GuidedAction.Builder(ctx)
                .id(1)
                .title(getString(if (deletion) R.string.delete else R.string.add)).build()
        )

        actions.add(
            GuidedAction.Builder(ctx)
                .id(0)
                .title(getString(R.string.cancel)).build()
        )
    }

    override fun onCreateGuidance(savedInstanceState: Bundle?): GuidanceStylist.Guidance {
        return GuidanceStylist.Guidance(
            title, description,
            "",
            ColorDrawable(Color.TRANSPARENT)
        )
    }

    override fun onGuidedActionClicked(action: GuidedAction) {
        super.onGuidedActionClicked(action)
        when (action.id) {
            0L -> {
                finishGuidedStepSupportFragments()
            }
            1L -> {
                onResult?.invoke(true)
                finishGuidedStepSupportFragments()
            }
        }
    }
}
